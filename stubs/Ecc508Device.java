/*
 * Stand-in for the ECC508 HSM device and its resource manager, for machines with no chip. It lays
 * out the files the engine reads under a base path and signs on the slots' sign pipes with keys it
 * generates itself.
 *
 * Usage: java stubs/Ecc508Device.java <base path> <number of slots>
 */

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;
import java.util.TimeZone;

public class Ecc508Device
{
  public static void main(String[] args)
    throws Exception
  {
    Path base = Path.of(args[0]);
    int slots = Integer.parseInt(args[1]);
    Files.createDirectories(base);

    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    for (int slot = 0; slot < slots; slot++)
    {
      KeyPair pair = generator.generateKeyPair();
      Path folder = Files.createDirectories(base.resolve("id" + slot));
      ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
      Files.writeString(folder.resolve("pubkey"), "PUBKEY:" + String.format("%064x%064x",
        publicKey.getW().getAffineX(), publicKey.getW().getAffineY()) + "\n");

      Path sign = folder.resolve("sign");
      if (new ProcessBuilder("mkfifo", sign.toString()).inheritIO().start().waitFor() != 0)
      {
        throw new IOException("mkfifo failed for " + sign);
      }
      new Thread(() -> serve(sign, pair.getPrivate()), "slot " + slot).start();
    }

    // props comes last, and whole, so that a reader who finds it finds every slot ready
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    Properties props = new Properties();
    props.setProperty("configuration_version", "1.0");
    props.setProperty("interface_version", "1.0");
    props.setProperty("serial_number", new BigInteger(72, new SecureRandom()).toString(16));
    props.setProperty("configuration_date_time", dateFormat.format(new Date()));
    Path temporary = base.resolve("props.tmp");
    try (Writer writer = Files.newBufferedWriter(temporary))
    {
      props.store(writer, "ECC508 OTP zone");
    }
    Files.move(temporary, base.resolve("props"), StandardCopyOption.ATOMIC_MOVE);
    System.out.println("ECC508 stand-in serving " + slots + " slots under " + base);
  }

  /**
   * Answer the slot's sign pipe: one request line in, one reply line out, for ever.
   */
  private static void serve(Path sign, PrivateKey key)
  {
    while (Files.exists(sign))
    {
      try
      {
        String request;
        try (BufferedReader reader = new BufferedReader(new FileReader(sign.toFile())))
        {
          request = reader.readLine();
        }
        String reply = answer(request, key);
        try (Writer writer = new FileWriter(sign.toFile()))
        {
          writer.write(reply + "\n");
        }
      }
      catch (IOException e)
      {
        System.err.println(sign + ": " + e);
      }
    }
  }

  /**
   * Sign "SIGN:<request id>:<hash hex>" with raw ECDSA, r then s, or say what is wrong with it.
   */
  private static String answer(String request, PrivateKey key)
  {
    String[] parts = (request == null) ? new String[0] : request.split(":");
    if (parts.length != 3 || !parts[0].equals("SIGN"))
    {
      return "ERROR:bad request: " + request;
    }
    try
    {
      byte[] hash = HexFormat.of().parseHex(parts[2]);
      if (hash.length != 32)
      {
        return "ERROR:" + parts[1] + ":hash must be 32 bytes, not " + hash.length;
      }
      Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");
      signature.initSign(key);
      signature.update(hash);
      return "SIGN:" + parts[1] + ":" + HexFormat.of().formatHex(signature.sign());
    }
    catch (Exception e)
    {
      return "ERROR:" + parts[1] + ":" + e;
    }
  }
}
