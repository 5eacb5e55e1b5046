package com.tridium.hsm.provider;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;

/**
 * The engine through which the provider's services reach one HSM device.
 *
 */
public interface HsmEngine
{
  /**
   * Sign a message hash on the HSM with the given private key.
   *
   * @return the DER encoded signature
   */
  public byte[] signHash(PrivateKey key, byte[] hash)
    throws SignatureException;

  /**
   * Retrieve the public key held by the HSM under the given identifier.
   */
  public PublicKey getPublicKey(HsmIdentifier id)
    throws SecurityException;

  /**
   * Retrieve the class name of the Signature service for this HSM.
   */
  public String getSignatureClass();

  /**
   * Retrieve the class name of the KeyStore service for this HSM.
   */
  public String getKeyStoreClass();

  /**
   * Retrieve the HSM's properties as name/value pairs.
   */
  public Map<String, String> getProperties();

  /**
   * Retrieve the identifiers of all keys held by the HSM.
   */
  public List<HsmIdentifier> getKeyIdentifiers();
}
