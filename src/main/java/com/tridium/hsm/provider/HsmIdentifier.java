package com.tridium.hsm.provider;

/**
 * This class is the parent class of all identifiers which may be used with the HsmProvider
 * engine.
 *
 */
public abstract class HsmIdentifier
{
  /**
   * Retrieve the serialize String form of the identifier
   */
  public abstract String getIdString();
}
