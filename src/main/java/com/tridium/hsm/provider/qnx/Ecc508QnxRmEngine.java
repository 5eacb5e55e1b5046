/*
 * Implements an HSM engine that reaches an ECC508 device through a file tree under a base
 * directory, by default /dev/hsm. Construction loads the base directory's props file once and
 * rejects any configuration or interface version other than the supported ones. Signing writes a
 * one-line request tagged with a random id to a slot's sign file, then reads one line back from
 * the same file and converts its hex signature when the reply carries that id. Public keys come
 * from one hex line in the slot's pubkey file, and slots are found as id<number> directories that
 * hold a sign file. File access runs inside doPrivileged blocks, and signing first checks the
 * caller's permission for the key.
 */
package com.tridium.hsm.provider.qnx;

import com.tridium.hsm.provider.HsmEngine;
import com.tridium.hsm.provider.HsmIdentifier;
import com.tridium.hsm.provider.HsmSigningPermission;
import com.tridium.hsm.provider.HsmUtils;
import com.tridium.hsm.provider.TridiumHsmProvider;
import com.tridium.hsm.provider.ecc508.Ecc508Constants;
import com.tridium.hsm.provider.ecc508.Ecc508Identifier;
import com.tridium.hsm.provider.ecc508.Ecc508PrivateKey;
import com.tridium.hsm.provider.ecc508.Ecc508PublicKey;
import com.tridium.hsm.provider.ecc508.Ecc508Signature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.AccessController;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

public final class Ecc508QnxRmEngine
        implements HsmEngine
{
    /**
     * Prefix of each slot directory name; the slot number follows it directly, so slot 2 lives in
     * basePath/id2.
     */
    public static final String ID_NAME = "id";
    /**
     * Name of the file inside a slot directory that takes a signing request on write and returns
     * the response on read.
     */
    public static final String SIGN_FILE_PATH = "sign";
    /**
     * Name of the file inside a slot directory whose first line holds the public key response.
     */
    public static final String PUBKEY_FILE_PATH = "pubkey";

    /**
     * The HSM base path
     */
    private final String basePath;

    /**
     * The HSM properties as a Map
     */
    private Map<String, String> propsMap = null;

    /**
     * Request and response lines start with one of these prefixes; an ERROR line is turned into an
     * exception by signHash and getPublicKey.
     */
    public static final String SIGN_CMD = "SIGN";
    public static final String PUBKEY_CMD = "PUBKEY";
    public static final String ERROR_CMD = "ERROR";

    public static final String DEFAULT_BASE_PATH = "/dev/hsm";

    public Ecc508QnxRmEngine()
    {
        this(DEFAULT_BASE_PATH);
    }

    /**
     * basePath must be assigned before getProperties runs, because the props path is built from
     * it; with the default this reads /dev/hsm/props.
     */
    public Ecc508QnxRmEngine(String basePath)
    {
        this.basePath = basePath;

        String configVersion = getProperties().get(Ecc508Constants.OTP_KEY_CONFIGURATION_VERSION);
        String interfaceVersion = getProperties().get(Ecc508Constants.OTP_KEY_INTERFACE_VERSION);

        // A missing version key fails the same way as a mismatched one, so no engine is built for
        // a device whose props lack either entry.
        if (configVersion == null || !Ecc508Constants.OTP_SUPPORTED_CONFIGURATION_VERSION.equals(configVersion))
        {
            throw new UnsupportedOperationException("ecc508 hsm unsupported configuration version: " +
                    (configVersion != null ? configVersion : "null"));
        }
        if (interfaceVersion == null || !Ecc508Constants.OTP_SUPPORTED_INTERFACE_VERSION.equals(interfaceVersion))
        {
            throw new UnsupportedOperationException("ecc508 hsm unsupported interface version: " +
                    (interfaceVersion != null ? interfaceVersion : "null"));
        }

        TridiumHsmProvider.fine("hsm.ecc508", "Ecc508 serial number = " + getProperties().get(Ecc508Constants.OTP_KEY_SERIAL_NUMBER));
        TridiumHsmProvider.fine("hsm.ecc508", "Ecc508 configuration date time = " + getProperties().get(Ecc508Constants.OTP_KEY_CONFIGURATION_DATE_TIME));
        TridiumHsmProvider.fine("hsm.ecc508", "Ecc508 configuration version = " + configVersion);
        TridiumHsmProvider.fine("hsm.ecc508", "Ecc508 interface version = " + interfaceVersion);
    }

    @Override
    public byte[] signHash(PrivateKey key, byte[] hash)
            throws SignatureException
    {
        try
        {
            // Checked before any file access, so a foreign key type never reaches the cast in
            // writeSignHash or readSignHash.
            if (!(key instanceof Ecc508PrivateKey))
            {
                throw new SignatureException("invalid private key, expecting Ecc508PrivateKey");
            }

            // random request id, used to match the response to this request
            String id = SIGN_CMD + ":" + Long.toHexString(SEQ_GEN.nextLong());

            // write the hash to the HSM
            String request = id + ":" +
                    HsmUtils.bytesToHex(hash) +
                    "\n";

            TridiumHsmProvider.fine("hsm.ecc508", "signing req : " + request);

            // attempt to write to the HSM
            writeSignHash((Ecc508PrivateKey) key, request);

            // attempt to read the signed hash
            String signedHash = readSignHash((Ecc508PrivateKey) key);

            // if not null, determine if the read signed hash is for the correct request
            if (signedHash != null)
            {
                // if error, throw exception
                if (signedHash.startsWith(ERROR_CMD))
                {
                    throw new SignatureException("error response: " + signedHash);
                }

                TridiumHsmProvider.fine("hsm.ecc508", "signing resp : " + signedHash);

                // if starts with request id, then return it
                if (signedHash.startsWith(id))
                {
                    // Skips the id and the colon after it, so "SIGN:ff:ABCD" leaves "ABCD" for hex
                    // decoding and conversion.
                    String sigStr = signedHash.substring(id.length() + 1);
                    try
                    {
                        return Ecc508Signature.convertEcc508Signature(HsmUtils.hexToBytes(sigStr));
                    }
                    catch (IOException e)
                    {
                        throw new SignatureException(e);
                    }
                }
            }
            else
            {
                TridiumHsmProvider.warning("hsm.ecc508", "signing resp was null for req : " + request);
            }

            // if doesnt return exit with error
            throw new SignatureException("failed multiple attempts to sign");

        }
        catch (Exception e)
        {
            // Keeps every failure, including casts and hex decoding, within the SignatureException
            // the method declares, wrapping anything else.
            throw e instanceof SignatureException
                    ? (SignatureException) e : new SignatureException("error signing hash", e);
        }
    }

    @Override
    public PublicKey getPublicKey(HsmIdentifier id)
            throws SecurityException
    {
        try
        {
            // A null result, such as from an empty file, falls through to the unknown-response
            // branch below.
            String pubKeyHex = readPublicKey(id);
            TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "pubkey resp : " + (pubKeyHex != null ? pubKeyHex : "null"), null);

            // if error, throw exception
            if (pubKeyHex != null && pubKeyHex.startsWith(ERROR_CMD))
            {
                throw new SecurityException("error response: " + pubKeyHex);
            }

            // if doesnt start with the pubkey command, then error out
            if (pubKeyHex != null && pubKeyHex.startsWith(PUBKEY_CMD))
            {
                // Drops the prefix and one separator character, so "PUBKEY:" followed by 128 hex
                // digits leaves just the digits.
                String trimmed = pubKeyHex.substring(PUBKEY_CMD.length() + 1);

                try
                {
                    // public keys will be X+Y concatenated, 64 hex characters each
                    if (trimmed.length() != 128)
                    {
                        throw new SecurityException("invalid response (length): " + trimmed);
                    }

                    return new Ecc508PublicKey(id,
                                               HsmUtils.hexToBytes(trimmed.substring(0, 64)),
                                               HsmUtils.hexToBytes(trimmed.substring(64, 128)));
                }
                catch (NoSuchAlgorithmException | InvalidParameterException | InvalidKeySpecException e)
                {
                    throw new SecurityException(e);
                }
            }
            else
            {
                throw new SecurityException("unknown response: " + pubKeyHex);
            }
        }
        catch (Exception e)
        {
            // Like signHash, folds any other failure into the declared exception type, so callers
            // only need to handle SecurityException.
            throw e instanceof SecurityException ? (SecurityException) e : new SecurityException("error getting public key", e);
        }
    }

    @Override
    public String getSignatureClass()
    {
        // These class names are strings in Ecc508Constants, so renaming or moving those classes
        // requires updating them there.
        return Ecc508Constants.ECC508_SIGNATURE_CLASS;
    }

    @Override
    public String getKeyStoreClass()
    {
        return Ecc508Constants.ECC508_KEYSTORE_CLASS;
    }

    /**
     * Query the HSM for the associated properties
     *
     * @return  a map of the property name/values
     */
    @Override
    public Map<String, String> getProperties()
    {
        synchronized (this)
        {
            if (propsMap == null)
            {
                try
                {
                    AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
                        Map<String, String> map = new HashMap<>();
                        // The file is parsed in java.util.Properties format, and each name/value
                        // pair is copied into a plain String map.
                        final String filename = String.format("%s/props", basePath);
                        try (final FileInputStream stream = new FileInputStream(filename))
                        {
                            Properties props = new Properties();
                            props.load(stream);
                            for (String name : props.stringPropertyNames())
                            {
                                map.put(name, props.getProperty(name));
                            }
                            propsMap = Collections.unmodifiableMap(map);

                        }
                        catch (Exception e)
                        {
                            throw new SecurityException("error reading hsm properties", e);
                        }
                        return null;
                    });
                }
                catch (PrivilegedActionException e)
                {
                    // Unwraps the exception carried by the privileged action; a read failure
                    // reaches the caller as a SecurityException.
                    throw (SecurityException) e.getException();
                }
            }

            return propsMap;
        }
    }

    @Override
    public List<HsmIdentifier> getKeyIdentifiers()
    {
        // Directory listing runs privileged so the caller needs no file permissions to enumerate
        // slots.
        final List<HsmIdentifier> ids =AccessController.doPrivileged((PrivilegedAction<List<HsmIdentifier>>) () -> {
            List<HsmIdentifier> identifiers = new ArrayList<>();
            // open the root base directory for the HSM
            File baseFile = new File(basePath);
            // If the base path is not a directory, no slots are reported and the list is empty.
            if (baseFile.isDirectory())
            {
                // find all directories that start with id<number>  e.g. id0, id1 id2, etc
                for (File slotFolder : Objects.requireNonNull(baseFile.listFiles((dir, name) -> name.startsWith(Ecc508QnxRmEngine.ID_NAME))))
                {
                    if (slotFolder.isDirectory())
                    {
                        // find the required signature file to make sure that the slot is valid as well
                        try
                        {
                            // A slot counts only if its directory contains a sign file; a null
                            // listing here throws inside the try and that slot is skipped.
                            if (Objects.requireNonNull(slotFolder.listFiles((dir, name) -> name.equals(SIGN_FILE_PATH))).length > 0)
                            {
                                // typically we would want the whole name of the folder as the "key" but in this implementation we just want the id i.e. id<number> so we just drop the first 2 characters
                                identifiers.add(new Ecc508Identifier(Integer.parseInt(slotFolder.getName().substring(ID_NAME.length()))));
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }
            }
            return identifiers;
        });

        TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "returning ids: " + ids.toString(), null);


        // The caller gets a read-only view of the freshly built list.
        return Collections.unmodifiableList(ids);
    }

    /**
     * Shared by all engines to make unpredictable request ids for matching responses.
     */
    private static final SecureRandom SEQ_GEN = new SecureRandom();

    /**
     * Writes one request line to basePath/id<slot>/sign after the caller passes the signing
     * permission check for this key's id.
     */
    public void writeSignHash(Ecc508PrivateKey key, String request)
            throws SignatureException
    {
        // Security check
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
            // Checked outside doPrivileged so the caller's own permissions decide; the privileged
            // block then opens the file using this class's permissions.
            sm.checkPermission(new HsmSigningPermission(key.getId().getIdString()));
        }

        try
        {
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
                // determine the file to write the request to
                final String filename = String.format("%s/%s%d/%s", basePath, ID_NAME, ((Ecc508Identifier) key.getId()).getSlotId(), SIGN_FILE_PATH);
                TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "opening for signing (write): " + filename, null);

                // send the request to the HSM
                try (final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"))
                {
                    TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "sending sign request: " + request, null);
                    writer.write(request);
                    // flush the written data
                    writer.flush();
                }
                catch (Exception e)
                {
                    throw new SignatureException("error writing to slot: " + key.getId(), e);
                }
                return null;
            });
        }
        catch (PrivilegedActionException e)
        {
            // The SignatureException thrown in the block is checked, so doPrivileged wraps it and
            // this unwraps it for the caller.
            throw (SignatureException) e.getException();
        }
    }

    /**
     * Reads the reply to a request sent by writeSignHash, applying the same permission check and
     * building the same file path.
     */
    public String readSignHash(Ecc508PrivateKey key)
            throws SignatureException
    {
        // Security check
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
            sm.checkPermission(new HsmSigningPermission(key.getId().getIdString()));
        }
        try
        {
            return AccessController.doPrivileged((PrivilegedExceptionAction<String>) () -> {
                // determine the file to read from
                final String filename = String.format("%s/%s%d/%s", basePath, ID_NAME, ((Ecc508Identifier) key.getId()).getSlotId(), SIGN_FILE_PATH);
                TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "opening for signing (read): " + filename, null);

                // read the signature back
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8")))
                {
                    // Only the first line is returned; an empty file gives null, which signHash
                    // logs as a warning before failing.
                    String signature = reader.readLine();
                    TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "reading sign response : " + signature, null);
                    return signature;
                }
                catch (Exception e)
                {
                    throw new SignatureException("error reading from slot: " + ((Ecc508Identifier) key.getId()).getSlotId(), e);
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            throw (SignatureException) e.getException();
        }
    }

    /**
     * Reads the first line of basePath/id<slot>/pubkey without a signing permission check, and
     * returns null if the file is empty.
     */
    public String readPublicKey(HsmIdentifier id)
    {
        try
        {
            return AccessController.doPrivileged((PrivilegedExceptionAction<String>) () -> {
                // determine the file to read from
                final String filename = String.format("%s/%s%d/%s", basePath, ID_NAME, ((Ecc508Identifier) id).getSlotId(), PUBKEY_FILE_PATH);
                TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "opening for pubkey (read): " + filename, null);

                // read the public key back
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8")))
                {
                    String pubKey = reader.readLine();
                    TridiumHsmProvider.log(Level.FINEST, "hsm.ecc508.qnx", "reading pubkey response : " + pubKey, null);
                    return pubKey;
                }
                catch (Exception e)
                {
                    // An unreadable file surfaces as a SecurityException naming the slot, which
                    // getPublicKey passes through unchanged.
                    throw new SecurityException("error reading from slot: " + ((Ecc508Identifier) id).getSlotId(), e);
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            throw (SecurityException) e.getException();
        }
    }

}
