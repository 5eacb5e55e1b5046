/*
 * Tests the provider and engine with no running device: each test writes a props file, and where
 * needed a slot folder, under a fresh temporary directory, then builds an Ecc508QnxRmEngine over
 * it. They cover software verification of a SunEC signature through the provider, the engine's
 * version and props checks, creation dates taken from the props date in UTC or else the epoch, and
 * conversion of a raw 64-byte signature to DER.
 */
package com.tridium.hsm.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.hsm.provider.ecc508.Ecc508Signature;
import com.tridium.hsm.provider.qnx.Ecc508QnxRmEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The provider on an engine over a props file and slot files that the tests write, no device.
 */
class ProviderTest
{
  private static final byte[] DATA = "data".getBytes(StandardCharsets.UTF_8);

  @TempDir
  Path base;

  /**
   * The engine reads props as soon as it is built, so a refused version throws from this helper; a
   * null date leaves the configuration_date_time line out.
   */
  private Ecc508QnxRmEngine engine(String configurationVersion, String interfaceVersion, String date)
    throws IOException
  {
    String props = "configuration_version=" + configurationVersion + "\ninterface_version=" + interfaceVersion + "\n"
      + (date == null ? "" : "configuration_date_time=" + date + "\n");
    Files.writeString(base.resolve("props"), props);
    return new Ecc508QnxRmEngine(base.toString());
  }

  private static KeyPair p256()
    throws Exception
  {
    // With size 256, the JDK's EC generator gives a P-256 key, the curve the slot files hold.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  @Test
  void verifiesInSoftwareASignatureOfTheJdk()
    throws Exception
  {
    Provider provider = new TridiumHsmProvider(engine("1.0", "1.0", null));
    KeyPair pair = p256();
    Signature jdk = Signature.getInstance("SHA256withECDSA", "SunEC");
    jdk.initSign(pair.getPrivate());
    jdk.update(DATA);
    byte[] signature = jdk.sign();

    // The provider's signature verifies in software here, with a public key that never came from
    // the HSM.
    Signature hsm = Signature.getInstance("SHA256withECDSA", provider);
    hsm.initVerify(pair.getPublic());
    hsm.update(DATA);
    assertTrue(hsm.verify(signature));
    // verify resets the Signature, so only the other data is hashed and the check fails.
    hsm.update("other data".getBytes(StandardCharsets.UTF_8));
    assertFalse(hsm.verify(signature));
    hsm.initVerify(p256().getPublic());
    hsm.update(DATA);
    assertFalse(hsm.verify(signature));
  }

  @Test
  void engineRefusesOtherVersionsAndMissingProps()
    throws Exception
  {
    // Both versions must be 1.0: 1.1 or 2.0 throws UnsupportedOperationException, and a missing
    // props file throws SecurityException.
    assertEquals("2020/01/02-03:04:05", engine("1.0", "1.0", "2020/01/02-03:04:05").getProperties().get("configuration_date_time"));
    assertThrows(UnsupportedOperationException.class, () -> engine("1.1", "1.0", null));
    assertThrows(UnsupportedOperationException.class, () -> engine("1.0", "2.0", null));
    Files.delete(base.resolve("props"));
    assertThrows(SecurityException.class, () -> new Ecc508QnxRmEngine(base.toString()));
  }

  @Test
  void keysAreDatedWithTheUtcConfigurationDateOrTheEpoch()
    throws Exception
  {
    ECPublicKey publicKey = (ECPublicKey) p256().getPublic();
    Path slot = Files.createDirectories(base.resolve("id3"));
    // Written in the device's format, PUBKEY: then X and Y as 64 hex digits each; an empty sign
    // file is enough for the slot to be listed.
    Files.writeString(slot.resolve("pubkey"), String.format("PUBKEY:%064x%064x\n", publicKey.getW().getAffineX(), publicKey.getW().getAffineY()));
    Files.createFile(slot.resolve("sign"));

    // Each case pairs a props date with the expected instant: a valid date is read as UTC, and a
    // missing or unparsable one gives the epoch.
    String[][] cases = {{"2020/01/02-03:04:05", "2020-01-02T03:04:05Z"}, {null, "1970-01-01T00:00:00Z"}, {"yesterday", "1970-01-01T00:00:00Z"}};
    for (String[] c : cases)
    {
      // A new provider and engine for each case, because props is rewritten each time and the
      // engine reads it only when built.
      KeyStore keyStore = KeyStore.getInstance("HSM", new TridiumHsmProvider(engine("1.0", "1.0", c[0])));
      keyStore.load(null, null);
      assertEquals(Date.from(Instant.parse(c[1])), keyStore.getCreationDate("private_3"), c[0]);
      assertEquals(publicKey.getW(), ((ECPublicKey) keyStore.getKey("public_3", null)).getW());
    }
  }

  @Test
  void convertsARawSignatureToDer()
    throws Exception
  {
    // r has its high bit set and gets a 0x00 pad; s starts with two zero bytes, which are dropped
    String r = "80" + "01".repeat(31);
    String s = "0000" + "7f".repeat(30);
    byte[] der = Ecc508Signature.convertEcc508Signature(HexFormat.of().parseHex(r + s));
    // DER here is a SEQUENCE of 0x43 = 67 bytes: INTEGER r of 0x21 = 33 bytes (pad plus 32) and
    // INTEGER s of 0x1e = 30 bytes, so 2+33+2+30 = 67.
    assertArrayEquals(HexFormat.of().parseHex("3043" + "0221" + "00" + r + "021e" + "7f".repeat(30)), der);
    // The raw input must be exactly 64 bytes, 32 each for r and s, so 63 and 65 are both refused.
    assertThrows(IllegalArgumentException.class, () -> Ecc508Signature.convertEcc508Signature(new byte[63]));
    assertThrows(IllegalArgumentException.class, () -> Ecc508Signature.convertEcc508Signature(new byte[65]));
  }
}
