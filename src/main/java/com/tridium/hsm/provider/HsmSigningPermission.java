package com.tridium.hsm.provider;

import java.security.BasicPermission;

/**
 * Permission to sign with an HSM key. It is named by the key identifier's string, e.g. "3" for
 * slot 3, or "*" for all keys.
 *
 */
public final class HsmSigningPermission
  extends BasicPermission
{
  private static final long serialVersionUID = 1L;

  /**
   * Primary constructor.
   *
   * @param name the key identifier's string
   */
  public HsmSigningPermission(String name)
  {
    super(name);
  }
}
