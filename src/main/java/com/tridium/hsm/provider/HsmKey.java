package com.tridium.hsm.provider;

/**
 * This interface adds knowledge of the key's identifier.
 *
 */
public interface HsmKey
{
  /**
   * Retrieve the identifier of the key. This value is vendor specific since a key may be
   * identified with different mechanisms.
   */
  public HsmIdentifier getId();
}
