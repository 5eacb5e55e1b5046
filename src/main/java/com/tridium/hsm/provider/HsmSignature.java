package com.tridium.hsm.provider;

/**
 * Marks the Signature service implementation of an HSM.
 *
 */
public interface HsmSignature
{
}
