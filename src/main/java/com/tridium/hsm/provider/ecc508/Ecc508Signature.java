package com.tridium.hsm.provider.ecc508;

import com.tridium.hsm.provider.HsmPrivateKey;
import com.tridium.hsm.provider.HsmSignature;
import com.tridium.hsm.provider.HsmSigningPermission;
import com.tridium.hsm.provider.TridiumHsmProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPublicKey;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;

/**
 * This class provides a signature implementation which is specific to the Atmel Ecc508 hsm.
 *
 */
public class Ecc508Signature
  extends SignatureSpi
  implements HsmSignature
{
  /**
   * Primary constructor.
   */
  public Ecc508Signature()
  {
    TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508", "created new Ecc508Signature instance", null);
  }

  /**
   * Initialize the signer to use the provided public key to verify the
   * signature. Any previous digest state is discarded.
   */
  protected final synchronized void engineInitVerify(PublicKey key)
    throws InvalidKeyException
  {
    // Any ECPublicKey is accepted for verification, not only keys that come from this HSM.
    if (!(key instanceof ECPublicKey))
    {
      throw new InvalidKeyException("invalid public key, must be ECPublicKey");
    }
    else
    {
      try
      {
        publicKey = (ECPublicKey) key;
        // A new digest replaces any previous one, so data passed before a re-init is dropped.
        digest = MessageDigest.getInstance(Ecc508Constants.ECC508_DIGEST);
        state = VERIFY;
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new SecurityException("unable to create " + Ecc508Constants.ECC508_DIGEST + " digest", e);
      }
    }
  }

  /**
   * Initialize the signer to sign data using the specified private key.
   * Any previous digest state is discarded.
   */
  protected final synchronized void engineInitSign(PrivateKey key)
    throws InvalidKeyException
  {
    // Only Ecc508PrivateKey is accepted, because signing needs its HSM id.
    if (key == null || !(key instanceof Ecc508PrivateKey))
    {
      throw new InvalidKeyException("invalid private key, must be Ecc508PrivateKey and not null");
    }
    else
    {
      SecurityManager security = System.getSecurityManager();
      if (security != null)
      {
        // If this check throws, nothing has been changed yet, so the earlier state and digest
        // remain in place.
        security.checkPermission(new HsmSigningPermission(((HsmPrivateKey) key).getId().getIdString()));
      }

      try
      {
        digest = MessageDigest.getInstance(Ecc508Constants.ECC508_DIGEST);
        state = SIGN;
        privateKey = (Ecc508PrivateKey) key;
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new SecurityException("unable to create " + Ecc508Constants.ECC508_DIGEST + " digest", e);
      }

      TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508", "initialized signature for signing", null);
    }
  }

  /**
   * Update a field within the digest context. This is required when the
   * message data is arriving a single byte at a time.
   */
  protected final synchronized void engineUpdate(byte in)
    throws SignatureException
  {
    // An update before either init is rejected.
    if (state == UNINITIALIZED)
    {
      throw new SecurityException("signature not initialized");
    }
    else
    {
      digest.update(in);
      TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508", "updated signature (single byte)", null);
    }
  }

  /**
   * Update a range of data within the digest context.
   */
  protected final synchronized void engineUpdate(byte[] data, int off, int len)
    throws SignatureException
  {
    if (state == UNINITIALIZED)
    {
      throw new SecurityException("signature not initialized");
    }
    else
    {
      digest.update(data, off, len);
      TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508", "updated signature (byte[])", null);
    }
  }

  /**
   * Sign the digest data.
   */
  protected synchronized byte[] engineSign()
    throws SignatureException
  {
    if (state != SIGN)
    {
      throw new SignatureException("signature not initialized for signing");
    }
    else
    {
      // digest() resets the digest, so a second sign with no new updates signs the hash of empty
      // data. The state stays SIGN.
      return TridiumHsmProvider.getHsmEngine().signHash(privateKey, digest.digest());
    }
  }

  /**
   * Verify in software, using a raw ECDSA signature over the computed digest, that the
   * provided signature was made with the given public key.
   */
  protected final synchronized boolean engineVerify(byte[] data)
    throws SignatureException
  {
    if (state != VERIFY)
    {
      throw new SignatureException("signature not initialized for verification");
    }
    else
    {
      try
      {
        // NONEwithECDSA is given the SHA-256 hash computed here. Taken together, this checks the
        // same thing as SHA256withECDSA over the original message.
        Signature signature = Signature.getInstance(Ecc508Constants.ECC508_RAW_SIGNATURE);
        signature.initVerify(publicKey);
        // digest() resets the digest here too, so every verify call consumes the data collected so
        // far.
        signature.update(digest.digest());
        return signature.verify(data);
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new SignatureException(e);
      }
      catch (InvalidKeyException e)
      {
        throw new SignatureException(e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Deprecated
  protected final void engineSetParameter(String name, Object value)
    throws InvalidParameterException
  {
    throw new InvalidParameterException("unsupported parameter: " + name);
  }

  /**
   * {@inheritDoc}
   */
  @Deprecated
  protected final Object engineGetParameter(String name)
    throws InvalidParameterException
  {
    // Every parameter name returns null, because no parameters are supported.
    return null;
  }

  /**
   * This method takes the raw 64 byte signatures returned from the Ecc508 and converts
   * it to the DER encoding for ECDSA signatures which is something like;
   * <p>0  69: SEQUENCE {
   * <br>2  33:   INTEGER
   * <br>: 00 B2 BB 4C 2D 8E 36 66 24 04 3E D0 42 1C 82 6B
   * <br>: 4B 36 14 ED 1A EB 23 95 84 9C 86 C2 27 78 56 C5 C0
   * <br>37  32:   INTEGER
   * <br>: 68 37 B7 9D EC EC EA 7A 17 8A C2 5F D1 91 17 6F
   * <br>: 98 CC 51 F5 19 77 C4 76 A3 1A B2 06 5D 97 39 50
   * <p>The conversion is effectively expanding the raw 64 bytes into two ASN.1
   * INTEGER structures and place into a single ASN.1 SEQUENCE structure. BouncyCastle
   * libraries are used to do the actual conversion in this method.
   */
  public static byte[] convertEcc508Signature(byte[] sig)
    throws java.io.IOException
  {
    // Only the raw 64-byte form is accepted: 32 bytes of r followed by 32 bytes of s.
    if (sig.length != Ecc508Constants.RAW_SIGNATURE_SIZE)
    {
      throw new IllegalArgumentException("Ecc508 signature must be " + Ecc508Constants.RAW_SIGNATURE_SIZE + " bytes");
    }

    byte[] r = new byte[Ecc508Constants.RAW_SIGNATURE_R_SIZE];
    byte[] s = new byte[Ecc508Constants.RAW_SIGNATURE_S_SIZE];

    System.arraycopy(sig, 0, r, 0, Ecc508Constants.RAW_SIGNATURE_R_SIZE);
    System.arraycopy(sig, Ecc508Constants.RAW_SIGNATURE_R_SIZE, s, 0, Ecc508Constants.RAW_SIGNATURE_S_SIZE);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DEROutputStream os = new DEROutputStream(bos);

    ASN1EncodableVector v = new ASN1EncodableVector();
    // Signum 1 reads the bytes as unsigned. DER then adds a 0x00 pad when the high bit is set, as
    // in the 33-byte INTEGER above. It drops leading zero bytes, so an INTEGER can be shorter than
    // 32 bytes.
    v.add(new ASN1Integer(new BigInteger(1, r)));
    v.add(new ASN1Integer(new BigInteger(1, s)));

    // In the example, the sequence content is (2+33) + (2+32) = 69 bytes.
    DERSequence seq = new DERSequence(v);
    os.writeObject(seq);
    os.close();
    bos.close();

    return bos.toByteArray();
  }

  /**
   * state moves from UNINITIALIZED to VERIFY or SIGN only through the init methods. Only the key
   * that matches that state is used.
   */
  private int state = UNINITIALIZED;
  private MessageDigest digest = null;
  private Ecc508PrivateKey privateKey = null;
  private ECPublicKey publicKey = null;
  private static final int UNINITIALIZED = 0;
  private static final int VERIFY = 1;
  private static final int SIGN = 2;

}
