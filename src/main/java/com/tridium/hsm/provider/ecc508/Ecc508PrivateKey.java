package com.tridium.hsm.provider.ecc508;

import com.tridium.hsm.provider.HsmIdentifier;
import com.tridium.hsm.provider.HsmPrivateKey;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * This class is used to represent a private key against an Ecc508 HSM.
 *
 */

public class Ecc508PrivateKey
  implements ECPrivateKey, HsmPrivateKey
{

  /**
   * Notes: the serialVersionUID is changed when the serialized
   * form of the class changes.
   */
  private static final long serialVersionUID = 5142253892655245784L;

  /**
   * All identity, parameters and algorithm are delegated to this public key.
   */
  private final Ecc508PublicKey publicKey;

  /**
   * Primary constructor.
   */
  public Ecc508PrivateKey(Ecc508PublicKey publicKey)
  {
    this.publicKey = publicKey;
  }

  /**
   * {@inheritDoc}
   */
  public BigInteger getS()
  {
    // This object carries no private value. S is zero and getEncoded is null, so nothing can be
    // exported. Signing instead goes through the HSM engine, which finds the key by getId.
    return BigInteger.ZERO;
  }

  /**
   * {@inheritDoc}
   */
  public String getFormat()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getEncoded()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ECParameterSpec getParams()
  {
    return publicKey.getParams();
  }

  /**
   * {@inheritDoc}
   */
  public String getAlgorithm()
  {
    return publicKey.getAlgorithm();
  }

  /**
   * {@inheritDoc}
   */
  public HsmIdentifier getId()
  {
    return publicKey.getId();
  }
}
