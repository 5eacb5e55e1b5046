/*
 * Signs a message with every key of the HSM under a base path, through the provider.
 *
 * Usage: java -cp <classes and BouncyCastle> examples/HsmExample.java <base path> <message>
 */

import com.tridium.hsm.provider.TridiumHsmProvider;
import com.tridium.hsm.provider.qnx.Ecc508QnxRmEngine;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

public class HsmExample
{
  public static void main(String[] args)
    throws Exception
  {
    // The engine reads the device files under the base path given as the first argument, and the
    // same provider object is passed to every getInstance call below, so these lookups do not
    // depend on where the provider sits in the installed list.
    Ecc508QnxRmEngine engine = new Ecc508QnxRmEngine(args[0]);
    Provider provider = new TridiumHsmProvider(engine);
    Security.addProvider(provider);
    System.out.println("HSM properties: " + engine.getProperties());

    KeyStore keyStore = KeyStore.getInstance("HSM", provider);
    // The store is loaded with a null stream and password; its entries come from the engine rather
    // than from a stream.
    keyStore.load(null, null);
    List<String> aliases = Collections.list(keyStore.aliases());
    // Sorting gives the same output order on every run; it also puts each private_ alias before
    // every public_ one.
    Collections.sort(aliases);
    for (String alias : aliases)
    {
      System.out.println(alias + " created " + keyStore.getCreationDate(alias));
    }

    byte[] message = args[1].getBytes(StandardCharsets.UTF_8);
    for (String alias : aliases)
    {
      // Only private aliases start a signature, and each one is paired with the public alias of
      // the same slot by swapping the prefix, e.g. private_0 with public_0.
      if (alias.startsWith("private_"))
      {
        Signature signer = Signature.getInstance("SHA256withECDSA", provider);
        signer.initSign((PrivateKey) keyStore.getKey(alias, null));
        signer.update(message);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA256withECDSA", provider);
        verifier.initVerify((PublicKey) keyStore.getKey(alias.replace("private_", "public_"), null));
        verifier.update(message);
        System.out.println(alias + " signed: " + HexFormat.of().formatHex(signature));
        System.out.println(alias + " verifies: " + verifier.verify(signature));
      }
    }
  }
}
