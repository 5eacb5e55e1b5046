package com.tridium.hsm.provider;

import com.tridium.hsm.provider.ecc508.Ecc508Constants;
import com.tridium.hsm.provider.qnx.Ecc508QnxRmEngine;

import java.security.Provider;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JCA provider of the HSM. It serves the KeyStore "HSM" and the Signature of the HSM engine
 * it is made with; that engine is the one the services use.
 *
 */
public final class TridiumHsmProvider
  extends Provider
{
  private static final long serialVersionUID = 1L;

  /**
   * Provider name
   */
  public static final String NAME = "TridiumHsm";

  /**
   * The engine of the most recently made provider
   */
  private static volatile HsmEngine hsmEngine;

  /**
   * Constructor used by the JDK for a provider named in its java.security list: the device at
   * the default base path.
   */
  public TridiumHsmProvider()
  {
    this(new Ecc508QnxRmEngine());
  }

  /**
   * Make the provider on the given engine.
   */
  public TridiumHsmProvider(HsmEngine engine)
  {
    super(NAME, "1.0", "Tridium HSM provider (KeyStore HSM, Signature " + Ecc508Constants.ECC508_SIGNATURE + ")");
    hsmEngine = engine;
    put("KeyStore.HSM", engine.getKeyStoreClass());
    put("Signature." + Ecc508Constants.ECC508_SIGNATURE, engine.getSignatureClass());
  }

  /**
   * Retrieve the engine the provider's services use.
   */
  public static HsmEngine getHsmEngine()
  {
    return hsmEngine;
  }

  /**
   * Log a message, with an optional cause, to the named logger.
   */
  public static void log(Level level, String logger, String message, Throwable thrown)
  {
    Logger.getLogger(logger).log(level, message, thrown);
  }

  /**
   * Log a fine message to the named logger.
   */
  public static void fine(String logger, String message)
  {
    log(Level.FINE, logger, message, null);
  }

  /**
   * Log a warning to the named logger.
   */
  public static void warning(String logger, String message)
  {
    log(Level.WARNING, logger, message, null);
  }

  /**
   * Log a warning with its cause to the named logger.
   */
  public static void warning(String logger, String message, Throwable thrown)
  {
    log(Level.WARNING, logger, message, thrown);
  }
}
