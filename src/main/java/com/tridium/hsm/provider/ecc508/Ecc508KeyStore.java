package com.tridium.hsm.provider.ecc508;

import com.tridium.hsm.provider.HsmEngine;
import com.tridium.hsm.provider.HsmIdentifier;
import com.tridium.hsm.provider.HsmKeyStore;
import com.tridium.hsm.provider.HsmPrivateKey;
import com.tridium.hsm.provider.HsmSigningPermission;
import com.tridium.hsm.provider.TridiumHsmProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * This class provides a key store implementation which is specific to the Atmel Ecc508
 * device.
 *
 */
public final class Ecc508KeyStore
  extends KeyStoreSpi
  implements HsmKeyStore
{
  ///////////////////////////////////////////////////////////////////////////////////////////

  private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

  /**
   * Configuration dates from the OTP zone are parsed as UTC, so the parsed creation date does not
   * shift with the host's default time zone.
   */
  static
  {
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Public and private key entries by alias, populated by engineLoad.
   */
  private ConcurrentHashMap<String, KeyEntry> keys;

  ///////////////////////////////////////////////////////////////////////////////////////////
  // KeyStoreSpi

  /**
   * Retrieve the key stored under the given alias. For private keys the SecurityManager,
   * if present, must permit signing with the key.
   */
  public synchronized Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    KeyEntry e = keys.get(alias);
    if (e != null)
    {
      // Only private keys are guarded by the signing permission. Public keys are returned to any
      // caller, and the password is never consulted.
      if (e.key instanceof HsmPrivateKey)
      {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
          // The permission is named by the key identifier's string, e.g. "3" for slot 3, so
          // policies grant signing per slot.
          sm.checkPermission(new HsmSigningPermission(((HsmPrivateKey) e.key).getId().getIdString()));
        }
      }
      return e.key;
    }
    else
    {
      return null;
    }
  }

  /**
   * This method is not supported. The keystore cannot be loaded with a certificate.
   */
  public Certificate[] engineGetCertificateChain(String alias)
  {
    return null;
  }

  /**
   * This method is not supported. The keystore cannot be loaded with a certificate.
   */
  public Certificate engineGetCertificate(String alias)
  {
    return null;
  }

  /**
   * Return the creation date for the specific entry. Note, that this method does not require
   * the keystore password and also does not require the SecurityManager to permit signing with
   * the private key entry.
   *
   * @param alias key alias
   * @return date the entry was instantiated or null of none present
   */
  public synchronized Date engineGetCreationDate(String alias)
  {
    KeyEntry e = keys.get(alias);
    // All entries from one load share this date. It is the epoch (time 0) when the OTP date was
    // missing or unparsable.
    return (e != null) ? e.creationDate : null;
  }

  /**
   * Adding entries to the keystore is not supported. The keystore is loaded during
   * engine load.
   */
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException
  {
    throw new KeyStoreException("ecc508 key store is readonly");
  }

  /**
   * Adding entries to the keystore is not supported. The keystore is loaded during
   * engine load.
   */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException
  {
    throw new KeyStoreException("ecc508 key store is readonly");
  }

  /**
   * This method is not supported. The keystore cannot be loaded with a certificate.
   */
  public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException
  {
    throw new KeyStoreException("ecc508 key store is readonly");
  }

  /**
   * Deleting entries from the keystore is not supported. The keystore is loaded during
   * engine load.
   */
  public void engineDeleteEntry(String alias)
    throws KeyStoreException
  {
    throw new KeyStoreException("ecc508 key store is readonly");
  }

  /**
   * Get an enumerator of the entrys' aliases. All keys stored in the hsm are returned.
   *
   * @return the enumerator
   */
  public synchronized Enumeration<String> engineAliases()
  {
    // Returns null, not an empty enumeration, until engineLoad has run.
    return (keys == null)
      ? null
      : new Vector<>(keys.keySet()).elements();
  }

  /**
   * Determine if the keystore has an entry with the given name.
   *
   * @param alias the containment to check
   * @return true if the keystore has the alias
   */
  public synchronized boolean engineContainsAlias(String alias)
  {
    return (keys != null) && keys.containsKey(alias);
  }

  /**
   * Return the number of keys stored within the keystore.
   *
   * @return the number of keys stored, or zero if not loaded
   */
  public synchronized int engineSize()
  {
    // A key store that has not been loaded reports zero entries.
    return (keys == null)
      ? 0
      : keys.size();
  }

  /**
   * Determine the entry is a key entry.
   *
   * @param alias the alias to check
   * @return true if the entry is a key entry, false otherwise
   */
  public synchronized boolean engineIsKeyEntry(String alias)
  {
    return keys.containsKey(alias);
  }

  /**
   * Determine the entry is a certificate entry. Certificate entries are not supported.
   *
   * @param alias the alias to check
   * @return true if the entry is a certificate entry, false otherwise
   */
  public boolean engineIsCertificateEntry(String alias)
  {
    return false;
  }

  /**
   * Retrieve the alias for the specific containment certificate. Certificate entries are not
   * supported.
   *
   * @param certificate the certificate to check
   * @return the alias pointer to the certificate
   */
  public String engineGetCertificateAlias(Certificate certificate)
  {
    return null;
  }

  /**
   * This method is not supported. The keystore cannot be re-persisted.
   */
  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    throw new IOException("ecc508 key store is readonly");
  }

  /**
   * Loading the keystore. A public and a private key entry is created for each key
   * identifier reported by the hsm engine, dated with the configuration date from the
   * OTP zone. This method is thread-safe.
   */
  public synchronized void engineLoad(InputStream stream, char[] password)
    throws java.io.IOException,
    NoSuchAlgorithmException,
    CertificateException
  {
    HsmEngine engine = TridiumHsmProvider.getHsmEngine();
    // The OTP zone properties come from the engine. The configuration date is stored there as text
    // in the dateFormat pattern.
    String configurationDateTime = engine.getProperties().get(Ecc508Constants.OTP_KEY_CONFIGURATION_DATE_TIME);

    // The epoch is the fallback when the OTP date cannot be used. Both failures below are logged
    // and never stop the load.
    Date date = new Date(0L);
    if (configurationDateTime != null)
    {
      try
      {
        // The formatter is shared by every key store and is not thread-safe.
        synchronized (dateFormat)
        {
          date = dateFormat.parse(configurationDateTime);
        }
      }
      catch (ParseException e)
      {
        TridiumHsmProvider.log(Level.SEVERE, "hsm.ecc508", "error parsing configuration date value from OTP zone", e);
      }
    }
    else
    {
      TridiumHsmProvider.log(Level.SEVERE, "hsm.ecc508", "configuration date value missing from OTP zone", null);
    }

    // Each load builds a new map, so reloading discards every earlier entry rather than merging.
    keys = new ConcurrentHashMap<>();
    // Every identifier yields two aliases, e.g. slot 3 gives "public_3" and "private_3".
    for (HsmIdentifier id : engine.getKeyIdentifiers())
    {
      try
      {
        // The engine must return an Ecc508PublicKey for these identifiers. Any failure for one
        // identifier is logged below and skips only that identifier.
        Ecc508PublicKey publicKey = (Ecc508PublicKey) TridiumHsmProvider.getHsmEngine().getPublicKey(id);
        keys.put("public_" + id, new KeyEntry(publicKey, date));

        // The private key is built from the public key, so both entries report the same id,
        // parameters and algorithm.
        Ecc508PrivateKey privateKey = new Ecc508PrivateKey(publicKey);
        keys.put("private_" + id, new KeyEntry(privateKey, date));

        TridiumHsmProvider.fine("hsm.ecc508", "loading keys: public_" + id + ", " + "private_" + id);
      }
      catch (Exception e)
      {
        TridiumHsmProvider.warning("hsm.ecc508", "error creating key", e);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Simple holder object to pair a Key with a Date as a single object
   */
  private static class KeyEntry
  {
    /**
     * Entries are fixed once engineLoad fills the map, because every mutating method throws.
     */
    public Key key;
    public Date creationDate;

    public KeyEntry(Key key, Date creationDate)
    {
      this.key = key;
      this.creationDate = creationDate;
    }
  }
}
