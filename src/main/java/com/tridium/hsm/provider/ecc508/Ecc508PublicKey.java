package com.tridium.hsm.provider.ecc508;

import com.tridium.hsm.provider.HsmIdentifier;
import com.tridium.hsm.provider.HsmKey;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.nist.NISTNamedCurves;

/**
 * This class is used to represent a public key held in an Ecc508 HSM slot.
 *
 */
public class Ecc508PublicKey
  implements ECPublicKey, HsmKey
{
  private static final long serialVersionUID = 1L;

  /**
   * Slot identifier of the key.
   */
  private final HsmIdentifier id;

  /**
   * The same point as a key of the JDK's EC provider, which gives the encoding.
   */
  private final ECPublicKey key;

  /**
   * Primary constructor.
   *
   * @param id the slot identifier
   * @param x the raw unsigned X coordinate
   * @param y the raw unsigned Y coordinate
   */
  public Ecc508PublicKey(HsmIdentifier id, byte[] x, byte[] y)
    throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    this.id = id;
    ECParameterSpec params;
    try
    {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec(NISTNamedCurves.getOID(Ecc508Constants.ECC508_KEY_CURVE).getId()));
      params = parameters.getParameterSpec(ECParameterSpec.class);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidParameterException("unsupported curve: " + Ecc508Constants.ECC508_KEY_CURVE);
    }
    ECPoint w = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
    key = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
  }

  /**
   * {@inheritDoc}
   */
  public HsmIdentifier getId()
  {
    return id;
  }

  /**
   * {@inheritDoc}
   */
  public ECPoint getW()
  {
    return key.getW();
  }

  /**
   * {@inheritDoc}
   */
  public ECParameterSpec getParams()
  {
    return key.getParams();
  }

  /**
   * Return "EC", the name under which the JDK's EC provider accepts this key.
   */
  public String getAlgorithm()
  {
    return key.getAlgorithm();
  }

  /**
   * {@inheritDoc}
   */
  public String getFormat()
  {
    return key.getFormat();
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getEncoded()
  {
    return key.getEncoded();
  }
}
