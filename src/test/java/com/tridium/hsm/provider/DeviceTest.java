/*
 * Runs the stub device program in a separate JVM with two slots over a temporary base path, waits
 * for its props file, then registers the provider on an engine over that path and loads one key
 * store that every test shares. The tests check the alias listing and creation date, that keys
 * sign on the device and verify with SunEC, that the store refuses writes, that an error reply
 * becomes a SignatureException, and that a SecurityManager denying HsmSigningPermission "1" blocks
 * slot 1 alone. After all tests the provider is removed and the process is stopped.
 */
package com.tridium.hsm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.hsm.provider.qnx.Ecc508QnxRmEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessControlException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Permission;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key store and signature through the provider, installed as a host installs it, on the
 * device stand-in of stubs/ started as the README starts it.
 */
class DeviceTest
{
  private static final byte[] DATA = "data".getBytes(StandardCharsets.UTF_8);

  /**
   * Static, so one directory serves the whole class, matching the single device process started
   * before all tests.
   */
  @TempDir
  static Path base;

  private static Process device;
  private static HsmEngine engine;
  private static KeyStore keyStore;

  @BeforeAll
  static void startDevice()
    throws Exception
  {
    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // Runs the stub as a source-file program on this test run's own JVM; the argument 2 makes
    // slots id0 and id1, and its output goes to target/device.log.
    device = new ProcessBuilder(java, "stubs/Ecc508Device.java", base.toString(), "2")
      .redirectErrorStream(true).redirectOutput(Path.of("target", "device.log").toFile()).start();
    // The stub moves props into place whole and only after every slot is ready, so its appearance
    // means the slots can be used; the loop fails the test if the process dies or 60 seconds pass
    // first.
    long deadline = System.currentTimeMillis() + 60_000;
    while (!Files.exists(base.resolve("props")))
    {
      assertTrue(device.isAlive() && System.currentTimeMillis() < deadline, "the stand-in did not start");
      Thread.sleep(100);
    }
    // a slot folder with no sign file holds no key
    Files.copy(base.resolve("id0/pubkey"), Files.createDirectories(base.resolve("id7")).resolve("pubkey"));

    // The engine reads props when it is built, so it has to come after the wait above.
    engine = new Ecc508QnxRmEngine(base.toString());
    Security.addProvider(new TridiumHsmProvider(engine));
    // Looked up by type alone; the first test checks that the store really came from TridiumHsm.
    keyStore = KeyStore.getInstance("HSM");
    keyStore.load(null, null);
  }

  @AfterAll
  static void stopDevice()
    throws Exception
  {
    // Removing by name undoes the addProvider above, so later classes in the same JVM do not find
    // a provider whose device has stopped.
    Security.removeProvider("TridiumHsm");
    device.destroy();
    // waitFor makes sure the process has exited before this method returns.
    device.waitFor();
  }

  private static byte[] sign(PrivateKey key)
    throws Exception
  {
    // Names the provider, so signing goes to the HSM even when another provider offers
    // SHA256withECDSA.
    Signature signature = Signature.getInstance("SHA256withECDSA", "TridiumHsm");
    signature.initSign(key);
    signature.update(DATA);
    return signature.sign();
  }

  /**
   * The caller picks the verifier's provider, SunEC or TridiumHsm, while the public key always
   * comes from the HSM store.
   */
  private static boolean verify(Signature verifier, String alias, byte[] signature)
    throws Exception
  {
    verifier.initVerify((PublicKey) keyStore.getKey(alias, null));
    verifier.update(DATA);
    return verifier.verify(signature);
  }

  @Test
  void loadListsTwoKeysForEachSlotWithASignFile()
    throws Exception
  {
    assertEquals("TridiumHsm", keyStore.getProvider().getName());
    // Only id0 and id1 have a sign file, so id7 yields no alias even though it has a pubkey; each
    // listed slot gives a public_ and a private_ entry, four in all.
    assertEquals(Set.of("public_0", "private_0", "public_1", "private_1"), new HashSet<>(Collections.list(keyStore.aliases())));
    assertEquals(4, keyStore.size());
    assertTrue(keyStore.containsAlias("private_1") && keyStore.isKeyEntry("private_1"));
    // The expected date is the props value, e.g. 2020/01/02-03:04:05, read as UTC.
    String date = engine.getProperties().get("configuration_date_time");
    LocalDateTime utc = LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy/MM/dd-HH:mm:ss"));
    assertEquals(Date.from(utc.toInstant(ZoneOffset.UTC)), keyStore.getCreationDate("public_1"));
  }

  @Test
  void privateKeySignsOnTheDeviceAndOnlyItsPublicKeyVerifies()
    throws Exception
  {
    ECPublicKey publicKey = (ECPublicKey) keyStore.getKey("public_0", null);
    // The pubkey file holds PUBKEY: then X and Y as 64 hex digits each, and %064x pads a
    // coordinate with leading zero bytes back to that width.
    assertEquals(Files.readString(base.resolve("id0/pubkey")).trim(),
      String.format("PUBKEY:%064x%064x", publicKey.getW().getAffineX(), publicKey.getW().getAffineY()));
    PrivateKey privateKey = (PrivateKey) keyStore.getKey("private_0", null);
    // The private key has no encoding because it only names a device slot.
    assertNull(privateKey.getEncoded());

    byte[] signature = sign(privateKey);
    // SunEC accepting the device's signature shows that the provider hands back a DER signature
    // the JDK can read.
    assertTrue(verify(Signature.getInstance("SHA256withECDSA", "SunEC"), "public_0", signature));
    // The same signature fails against slot 1's key, so it is tied to slot 0.
    assertFalse(verify(Signature.getInstance("SHA256withECDSA", "TridiumHsm"), "public_1", signature));
  }

  @Test
  void keyStoreIsReadOnly()
    throws Exception
  {
    PublicKey publicKey = (PublicKey) keyStore.getKey("public_0", null);
    // Every write path of the store is refused, and the size is still 4 afterwards.
    assertThrows(KeyStoreException.class, () -> keyStore.setKeyEntry("public_9", publicKey, null, null));
    assertThrows(KeyStoreException.class, () -> keyStore.setCertificateEntry("public_9", null));
    assertThrows(KeyStoreException.class, () -> keyStore.deleteEntry("public_0"));
    assertThrows(IOException.class, () -> keyStore.store(new ByteArrayOutputStream(), null));
    assertEquals(4, keyStore.size());
  }

  @Test
  void errorReplyIsASignatureException()
    throws Exception
  {
    PrivateKey privateKey = (PrivateKey) keyStore.getKey("private_0", null);
    // A 31-byte hash makes the stub reply ERROR with a hash-length message, and the engine reports
    // that reply as a SignatureException.
    SignatureException e = assertThrows(SignatureException.class, () -> engine.signHash(privateKey, new byte[31]));
    assertTrue(e.getMessage().startsWith("error response: ERROR"), e.getMessage());
  }

  @Test
  void signingIsRefusedForASlotTheCallerIsNotGranted()
    throws Exception
  {
    // Fetched before the manager is installed, because getKey for private_1 is refused afterwards.
    PrivateKey slot1 = (PrivateKey) keyStore.getKey("private_1", null);
    // The manager refuses HsmSigningPermission "1" and allows every other check, including the
    // later call that sets the manager back to null.
    System.setSecurityManager(new SecurityManager()
    {
      @Override
      public void checkPermission(Permission permission)
      {
        if (new HsmSigningPermission("1").equals(permission))
        {
          throw new AccessControlException("slot 1 refused", permission);
        }
      }
    });
    try
    {
      assertThrows(SecurityException.class, () -> keyStore.getKey("private_1", null));
      assertThrows(SecurityException.class, () -> sign(slot1));
      // Called on the engine directly, the refusal comes back as a SignatureException with the
      // SecurityException as its cause, whereas through getKey and Signature it arrives as a
      // SecurityException.
      SignatureException e = assertThrows(SignatureException.class, () -> engine.signHash(slot1, new byte[32]));
      assertInstanceOf(SecurityException.class, e.getCause());
      // Slot 0 is not refused, so it still signs and verifies under the same manager.
      byte[] signature = sign((PrivateKey) keyStore.getKey("private_0", null));
      assertTrue(verify(Signature.getInstance("SHA256withECDSA", "SunEC"), "public_0", signature));
    }
    finally
    {
      // Reset in finally, so the manager is removed even when an assertion fails.
      System.setSecurityManager(null);
    }
  }
}
