package com.tridium.hsm.provider.ecc508;

/**
 * These constants apply only to the Ecc508 hsm implementation of the provider service.
 *
 */
public interface Ecc508Constants
{
  /**
   * Key type used for this keystore
   */
  static final String ECC508_KEY_TYPE = "ECDSA";

  /**
   * Key curve used for this keystore
   */
  static final String ECC508_KEY_CURVE = "P-256";

  /**
   * Digest used for this keystore
   */
  static final String ECC508_DIGEST = "SHA256";

  /**
   * ECC508_SIGNATURE mechanism used with this keystore
   */
  static final String ECC508_SIGNATURE = ECC508_DIGEST + "WITH" + "ECDSA";

  /**
   * An ECC508 compatible ECDSA raw signature
   */
  static final String ECC508_RAW_SIGNATURE = "NONE" + "WITH" + "ECDSA";

  /**
   * OTP configuration date key
   */
  final static String OTP_KEY_CONFIGURATION_DATE_TIME = "configuration_date_time";

  /**
   * OTP configuration version key
   */
  final static String OTP_KEY_CONFIGURATION_VERSION = "configuration_version";

  /**
   * OTP serial number key
   */
  final static String OTP_KEY_SERIAL_NUMBER = "serial_number";

  /**
   * OTP hsm_engine interface version key
   */
  final static String OTP_KEY_INTERFACE_VERSION = "interface_version";

  /**
   * OTP supported Ecc508 configuration version
   */
  final static String OTP_SUPPORTED_CONFIGURATION_VERSION = "1.0";

  /**
   * OTP supported Ecc508 interface version
   */
  final static String OTP_SUPPORTED_INTERFACE_VERSION = "1.0";

  /**
   * Raw X component key size
   */
  final static int RAW_X_COMPONENT_KEY_SIZE = 32;

  /**
   * Raw Y component key size
   */
  final static int RAW_Y_COMPONENT_KEY_SIZE = 32;

  /**
   * Raw public key size in bytes
   */
  final static int RAW_KEY_SIZE = RAW_X_COMPONENT_KEY_SIZE + RAW_Y_COMPONENT_KEY_SIZE;

  /**
   * Raw signature R component signature size
   */
  final static int RAW_SIGNATURE_R_SIZE = 32;

  /**
   * Raw signature S component signature size
   */
  final static int RAW_SIGNATURE_S_SIZE = 32;

  /**
   * Size of signature returned from HSM
   */
  final static int RAW_SIGNATURE_SIZE = RAW_SIGNATURE_R_SIZE + RAW_SIGNATURE_S_SIZE;

  /**
   * Ecc508 signature service class
   */
  static final String ECC508_SIGNATURE_CLASS = "com.tridium.hsm.provider.ecc508.Ecc508Signature";

  /**
   * Ecc508 key store class
   */
  static final String ECC508_KEYSTORE_CLASS = "com.tridium.hsm.provider.ecc508.Ecc508KeyStore";
}
