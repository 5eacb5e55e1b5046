package com.tridium.hsm.provider;

import java.util.HexFormat;

/**
 * Helpers shared by the HSM engines.
 *
 */
public final class HsmUtils
{
  private HsmUtils()
  {
  }

  /**
   * Convert bytes to lower case hex digits.
   */
  public static String bytesToHex(byte[] bytes)
  {
    return HexFormat.of().formatHex(bytes);
  }

  /**
   * Convert hex digits, in either case, to bytes.
   *
   * @throws IllegalArgumentException if the string is not an even number of hex digits
   */
  public static byte[] hexToBytes(String hex)
  {
    return HexFormat.of().parseHex(hex);
  }
}
