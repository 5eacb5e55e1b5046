package com.tridium.hsm.provider;

/**
 * Marks the KeyStore service implementation of an HSM.
 *
 */
public interface HsmKeyStore
{
}
