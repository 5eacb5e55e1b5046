package com.tridium.hsm.provider.ecc508;

import com.tridium.hsm.provider.HsmIdentifier;

import java.io.Serializable;

/**
 * Class used to uniquely identify an Ecc508 HSM.
 *
 */
public class Ecc508Identifier
  extends HsmIdentifier
  implements Serializable
{

  /**
   * Notes: the serialVersionUID is changed when the serialized
   * form of the class changes.
   */
  private static final long serialVersionUID = 316542997665427944L;

  /**
   * Slot number on the device; it is the whole identity of this identifier.
   */
  private final int slotId;

  /**
   * Primary constructor.
   */
  public Ecc508Identifier(int slotId)
  {
    this.slotId = slotId;
  }

  /**
   * Retrieve the Ecc508 slot ID.
   */
  public int getSlotId()
  {
    return slotId;
  }

  /**
   * Retrieve the serialize String form of the identifier
   */
  public String getIdString()
  {
    return toString();
  }

  /**
   * Return the equality of one Ecc508 Identifier to another
   */
  @Override
  public boolean equals(Object other)
  {
    if (other == null)
    {
      return false;
    }
    else if (!(other instanceof Ecc508Identifier))
    {
      return false;
    }
    else
    {
      // Equality uses only the slot number, matching hashCode below, so two identifiers for the
      // same slot are interchangeable as map keys.
      return ((Ecc508Identifier) other).slotId == slotId;
    }
  }

  @Override
  public int hashCode()
  {
    return slotId;
  }

  /**
   * Return a human readable form of the identifier
   */
  @Override
  public String toString()
  {
    // Plain decimal slot number, e.g. slot 3 gives "3". This string feeds key store aliases and
    // signing permission names.
    return Integer.toString(slotId);
  }
}
