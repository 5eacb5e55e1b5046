package com.tridium.hsm.provider;

import java.security.PrivateKey;

/**
 * A private key held by the HSM, known by its identifier.
 *
 */
public interface HsmPrivateKey
  extends PrivateKey, HsmKey
{
}
