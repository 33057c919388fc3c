package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password-based PKCS #12 key store implementation.  It writes
 * data using version 3 formatting.  Private keys are stored in shrouded
 * key bags, and certificates are stored in an encrypted SafeContents.
 */
public class Pkcs12KeyStore extends KeyStoreSpi {

    /**
     * Salt length in bytes for key, SafeContents and MAC derivation.
     */
    private static final int SALT_LENGTH       = 20;
    
    /**
     * IV length in bytes, one DES block for the DES_EDE CBC cipher used with PBES2.
     */
    private static final int IV_LENGTH         = 8;


    /**  Error adding key to KeyStore */
    private static final String ADD_KEY_ERROR_MSG  = "Error adding key to KeyStore ";

    /**  Could not decrypt key: */
    private static final String DECRYPT_KEY_ERROR_MSG  = "Could not decrypt key: ";
 
    private static final int PFX_VERSION           = 3;
    private static final AlgorithmId SHA1_OID      = AlgorithmId.SHA1;
     /**  SHA1 */
    private static final String SHA1_NAME          = "SHA1";
    /**  HmacPKCS12PBE */
    private static final String HMAC_PBE_PREFIX    = "HmacPKCS12PBE";
    /**  PKCS12PBE */
    private static final String PBE_ALGORITHM      = "PKCS12PBE";
    private static final int CIPHER_ENCRYPT_MODE   = Cipher.ENCRYPT_MODE;
    /**
     * Iteration count used for new keys, the cert SafeContents and the MAC.
     */
    private static final int ITERATION_COUNT       = 1024;
  /**  Invalid password. */
    private static final String INVALID_PASSWORD_MSG =
    "Invalid password.";
    /**  Password required. */
    private static final String PASSWORD_REQUIRED_MSG =
            "Password required.";
    /**  Error decoding PKCS 12 input. */
    private static final String DECODE_ERROR_MSG   =
            "Error decoding PKCS 12 input.";
    /**  Key store does not support public-key protection of data. */
    private static final String PUBLIC_KEY_PROTECTION_MSG =
            "Key store does not support public-key protection of data.";


    private final EntryMap entries;
    /**
     * Shared by all instances and used for aliases generated during load.
     */
    private static int aliasCounter = 0;
   private final FipsContext cryptoContext;
    private final List<DeviceType> providers;
    private final X509CertFactory certFactory;
     /**
      * State for currentTimestamp, which keeps creation dates unique within this instance.
      */
     private Date lastTimestamp;
    private long timestampSequence = 1L;
    /**  Could not decrypt data. */
    private static final String DECRYPT_DATA_ERROR_MSG =
            "Could not decrypt data.";



    
   /**
     * Constructor for this Pkcs12KeyStore instance.
     *
     * @param cryptoContext - The FipsContext.
     * @param providers - The List of DeviceType
     */
    public Pkcs12KeyStore(FipsContext cryptoContext, List<DeviceType> providers) {
        this.entries = new EntryMap();
        this.cryptoContext = cryptoContext;
       this.providers = providers;
        certFactory = new X509CertFactory(cryptoContext, providers);
    }


    /**
     * Appropriately case alias for this keystore type.
     *
     * @param   alias  the alias name
     * @return caseless alias string
     */
    protected String normalizeAlias(String alias) {
        // Aliases are case-insensitive: "Key1" and "key1" name the same entry.
        return alias.toLowerCase();
    }

   /**
     * Returns an enumeration of the aliases in this key store.
     *
     * @return Enumeration of the aliases in this keystore
     */
    public synchronized Enumeration engineAliases() {
        // The copy gives the caller a snapshot that later changes to the store do not affect.
        Hashtable table = new Hashtable(entries);
        return table.keys();
    }


    /**
     * Returns true if the alias exists in the keystore
     *
     * @param alias - the alias to lookup against
     * @return true if the alias exists, false otherwise
     */
    public synchronized boolean engineContainsAlias(String alias) {
        return entries.lookupEntry(alias) != null;
    }


    /**
     * Deletes the entry identified by the given alias from this keystore.
     *
     * @param alias - the alias to support
     * @throws KeyStoreException - if there was a problem deleting the entry
     */
    public synchronized void engineDeleteEntry(String alias)
            throws KeyStoreException {
        entries.removeEntry(alias);
    }


    /**
     * Returns the certificate associated with the given alias
     *
     * @param alias - the alias to support
     * @return the certificate associated with the given alias, null if alias
     * was not found
     */
    public synchronized Certificate engineGetCertificate(String alias) {
        KeyStoreEntry entry = entries.lookupEntry(alias);
        if (entry == null) {
            return null;
        } else if (entry instanceof PrivateKeyEntry) {
            return ((PrivateKeyEntry)entry).getCertificate();
        } else {
            return ((CertificateEntry)entry).getCertificate();
        }
    }


    /**
     * Returns the alias for the provided certificate
     *
     * @param cert - A certificate to match
     * @return the alias if found, null otherwise
     */
    public synchronized String engineGetCertificateAlias(Certificate cert) {

        if (cert == null) {
            return null;
        }

        //For each alias, if alias corresponds to a private-key entry or a
        //certificate entry, compare the entry's certificate to cert.
        //Return when it matches.
        Iterator iter = entries.keySet().iterator();
        while (iter.hasNext()) {
            KeyStoreEntry entry = (KeyStoreEntry)entries.get(iter.next());
            Certificate tempFirst = null;
            if (entry instanceof PrivateKeyEntry) {
                tempFirst = ((PrivateKeyEntry)entry).getCertificate();
            } else if (entry instanceof CertificateEntry) {
                tempFirst = ((CertificateEntry)entry).getCertificate();
            }
           // For entries of neither type tempFirst stays null, and equals(null) is false.
           if (cert.equals(tempFirst))
                return entry.getAlias();
        }
        return null;
    }


    /**
     * Returns a certificate chain for the key identified by the given alias
     *
     * @param alias - the alias to support
     * @return a certificate chain for the given alias, null if alias was not
     * found or if there was no chain
     */
    public synchronized Certificate[] engineGetCertificateChain(String alias) {
        KeyStoreEntry entry = entries.lookupEntry(alias);
        // Trusted-certificate entries and unknown aliases both give null.
        if (entry instanceof PrivateKeyEntry) {
            return ((PrivateKeyEntry)entry).getCertificateChain();
        } else {
            return null;
        }
    }


    /**
     * Returns the creation date of the entry identified by the given alias
     *
     * @param alias - the alias to support
     * @return the creation date of this entry, or null if the alias was
     * not found
     */
    public synchronized Date engineGetCreationDate(String alias) {
        KeyStoreEntry entry = entries.lookupEntry(alias);
        if (entry == null) {
            return null;
        } else {
            return entry.getCreationDate();
        }
    }


    /**
     * Returns the key associated with the given alias, decrypting it with the
     * given password
     *
     * @param alias - the alias to support
     * @param password - the password to use to decrypt the private key
     * @return the requested key, or null if the given alias does not exist or
     * is not a key entry
     * @throws NoSuchAlgorithmException - if the algorithm for recovering the
     * key cannot be found
     * @throws UnrecoverableKeyException - if the key cannot be recovered
     */
    public synchronized Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        KeyStoreEntry entry = entries.lookupEntry(alias);
        if (!(entry instanceof PrivateKeyEntry)) {
            return null;
        } else {
            PrivateKeyEntry pkEntry = (PrivateKeyEntry)entry;

            try {
                byte[] pkcs8Bytes = null;

                // Decrypt the key
                if (pkEntry.getAlgorithm().equals(AlgorithmId.PBES2)) {
                    Pbes2Params params = (Pbes2Params)pkEntry.getParameters();
                    // convert a given key length from bytes to bits
                    int keyBits = params.getKeyLength();
                    // The parameters give the key length in bytes, and the cipher needs bits. For
                    // example, 24 becomes 192. A value of 0 or less is passed through; -1 makes
                    // cipherPbes2 use the cipher's default size.
                    if (keyBits > 0) {
                        keyBits *= 8;
                    }
                    pkcs8Bytes = decryptPbes2Key(
                            params.getKdfName(),
                            params.getCipherName(),
                            params.getSalt(),
                            params.getIterationCount(),
                            password,
                            pkEntry.getEncryptedKey(),
                            params.getIv(),
                            keyBits);
                } else {
                    pkcs8Bytes = decryptPbeKey(PBE_ALGORITHM,
                            pkEntry.getAlgorithm().toString(),
                            pkEntry.getParameters().getSalt(),
                            pkEntry.getParameters().getIterationCount(),
                            password,
                            pkEntry.getEncryptedKey());
                }

                // Find the right KeyFactory for the key
                String keyAlg = readKeyAlgorithm(pkcs8Bytes);
                // A PrivateKeyInfo whose algorithm has no known name cannot be turned into a key.
                if (keyAlg == null) {
                    throw new UnrecoverableKeyException("Unsupported key.");
                }

                // Return the PrivateKey
                return EngineFactory.getKeyFactory(keyAlg,
                        cryptoContext, providers, null).engineGeneratePrivate(
                        new PKCS8EncodedKeySpec(pkcs8Bytes));

            } catch (IOException e) {
                throw new UnrecoverableKeyException(DECRYPT_KEY_ERROR_MSG
                        + e.getMessage());

            } catch (InvalidKeySpecException e) {
                throw new UnrecoverableKeyException(DECRYPT_KEY_ERROR_MSG
                        + e.getMessage());
            }
        }
    }


    /**
     * Returns true if the specified entry is a certificate entry. Otherwise,
     * it returns false.
     *
     * @param alias - the alias to support
     * @return true if the given alias exists and corresponds to a certificate
     * entry; false otherwise
     */
    public synchronized boolean engineIsCertificateEntry(String alias) {
        KeyStoreEntry entry = entries.lookupEntry(alias);
        return entry instanceof CertificateEntry;
    }


    /**
     * Returns true if the specified entry is a private-key entry. Otherwise,
     * it returns false.
     *
     * @param alias - the alias to support
     * @return true if the given alias exists and corresponds to a private-key
     * entry; false otherwise
     */
    public synchronized boolean engineIsKeyEntry(String alias) {
        KeyStoreEntry entry = entries.lookupEntry(alias);
        return entry instanceof PrivateKeyEntry;
    }


    /**
     * Assigns the given certificate to the given alias
     *
     * @param alias - the alias to use in the entry
     * @param cert - the trusted certificate to add to the keystore
     * @throws KeyStoreException - if there was a problem loading a certificate
     * or setting the entry
     */
    public synchronized void engineSetCertificateEntry(
                                String alias,
                                Certificate cert)
            throws KeyStoreException {
        KeyStoreEntry entry = entries.lookupEntry(alias);

        // don't allow override of certain entry types
        if (entry != null && !(entry instanceof CertificateEntry)) {
            throw new KeyStoreException("Cannot override an entry which is" +
                    " not a trusted certificate entry.");
        }

        if (cert instanceof X509Certificate) {
            entry = new CertificateEntry(
                    (X509Certificate)cert,
                    normalizeAlias(alias),
                    null);
            entries.storeEntry(alias, entry);

        } else {
            throw new KeyStoreException("Unsupported certificate class." +
                    " Expected java.security.cert.X509Certificate");
        }
    }


    /**
     * Adds the encoded (presumably encrypted) protected key to the keystore
     *
     * @param alias - the alias to use in the entry
     * @param key - the encoded protected key to save
     * @param chain - the certificate chain to associate with the private key
     * @throws KeyStoreException - if there was a problem setting the entry
     */
    public synchronized void engineSetKeyEntry(String alias,
                                               byte[] key,
                                               Certificate[] chain)
            throws KeyStoreException {
        try {
            // Parse the EncryptedPrivateKeyInfo
            ASN1Node encryptedKey = Asn1Builder.decode(
                    "EncryptedPrivateKeyInfo", key, 0);

            AlgorithmIdentifierParser id = new AlgorithmIdentifierParser(
                    encryptedKey.get("encryptionAlgorithm"));

            byte[] encryptedData =
                    ((BerOctetString)encryptedKey.get("encryptedData")).getValue();

            PrivateKeyEntry entry =
                    new PrivateKeyEntry(normalizeAlias(alias),
                    encryptedData,
                    currentTimestamp(),
                    chain);
            entry.setAlgorithmIdentifier(id);
            // Insert to the key store
            entries.storeEntry(alias, entry);

        } catch (AsnParseException e) {
            // throw exception indicating invalid encrypted private key info
            throw new KeyStoreException("Input key bytes do not contain" +
                    " a valid EncryptedPrivateKeyInfo.");

        } catch (Exception e) {
            throw new KeyStoreException(ADD_KEY_ERROR_MSG
                    + e.getMessage());
        }
    }


    /**
     * Adds the key, protected with the given password, to this keystore
     *
     * @param alias - the alias to use in the entry
     * @param key     - the key to save - must be a PrivateKey
     * @param password - the password for protecting the key
     * @param chain - the certificate chain to associate with the private key
     * @throws KeyStoreException - if there was a problem setting the entry
     */
    public synchronized void engineSetKeyEntry(String alias,
                                               Key key,
                                               char[] password,
                                               Certificate[] chain)
            throws KeyStoreException {
        // Only allow storage of PrivateKey objects
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("Only PrivateKey storage is" +
                    " supported.");
        }

        // An empty password is refused because the key must be encrypted under it.
        if (password == null || password.length == 0) {
            throw new KeyStoreException("Password must be non-null and" +
                    " must not be of length 0.");
        }

        try {
             byte[] salt = randomSalt(), iv = randomIv();

            byte[] encryptedKey = encryptKey(
                    getPbeScheme(),
                    salt,
                    ITERATION_COUNT,
                    password,
                    key.getEncoded(),
                    iv);

            // storeEntry normalizes the map key, but the entry's own alias keeps the case given
            // here, and engineGetCertificateAlias returns that alias.
            PrivateKeyEntry entry =
                    new PrivateKeyEntry(alias,
                    encryptedKey,
                    currentTimestamp(),
                    chain);
            // The salt, iteration count and IV are recorded so that the key can be decrypted or
            // converted later.
            entry.setPbeParameters(getPbeScheme(), salt,
                    ITERATION_COUNT, iv);
            // store encrypted key and chain into the key store
            entries.storeEntry(alias, entry);

        } catch (IOException e) {
            throw new KeyStoreException(ADD_KEY_ERROR_MSG
                    + e.getMessage());
         }
    }


    /**
     * Returns the number of entries in the keystore
     *
     * @return the number of entries in the keystore
     */
    public synchronized int engineSize() {
        return entries.size();
    }


    /**
     * Saves this keystore and protects using the given password
     *
     * @param out - the OutputStream to store the data into
     * @param password - the password used to protect the key
     * @throws IOException - if there was a problem writing, or if the
     * given password is null or length 0
     * @throws NoSuchAlgorithmException - if the algorithm for storing the
     * keystore cannot be found
     * @throws CertificateException - if there was a problem processing the
     * certificates associated with this store
     */
    public synchronized void engineStore(OutputStream out,
                                         char[] password)
            throws IOException,
            NoSuchAlgorithmException,
            CertificateException {
        // The stored file is always encrypted and, when enabled, MACed under this password, so an
        // empty one is refused.
        if (password == null || password.length == 0) {
            throw new IOException("Password must be non-null and must not" +
                    " be of length 0.");
        }

        // Split this KeyStore into private keys, stored in shrouded key
        // bags, and certificates, stored in encrypted cert bags.

        List[] splitList = splitEntries();

        // Construct AuthenticatedSafe
        byte[] safeData = Asn1Builder.encode(Asn1Builder.build(
                "AuthenticatedSafe", new Object[]{
                    buildSafeContentsInfo(splitList[0], password),
                    buildCertBagInfo(splitList[1], password),
                }));

        // combine into the ContentInfo
        ASN1Node authSafe = Asn1Builder.build("ContentInfo", new Object[]{
                AlgorithmId.DATA.getOid(),
                Asn1Builder.build(AsnUniversalType.OCTET_STRING, safeData).explicitTag(
                Asn1Builder.contextTag(0))
            });

        ASN1Node macData = null;
        // MacData is left out when MAC output is disabled. The PFX then has no integrity check.
        if (SystemSettings.isMacOutput()) {
            // Each store uses a fresh MAC salt, independent of the encryption salts.
            byte[] macSalt = randomSalt();
            macData = Asn1Builder.build(
                    "MacData",
                    new Object[]{
                        new Object[]{
                            new Object[]{
                                SHA1_OID.getOid(),
                                Asn1Builder.build(AsnUniversalType.NULL, null),
                            },
                            computeMac(
                                safeData,
                                SHA1_NAME,
                                macSalt,
                                ITERATION_COUNT,
                                password),
                        },
                        macSalt,
                        Integer.valueOf(ITERATION_COUNT),
                    });
        }

        byte[] encoding = Asn1Builder.encode(Asn1Builder.build(
                "PFX", new Object[]{
                    Integer.valueOf(PFX_VERSION),
                    authSafe,
                    macData,
                    }
                    ));
        out.write(encoding);
    }


    private ASN1Node buildCertBagInfo(List certBagList, char[] password)
            throws CertificateEncodingException, IOException {

        // Build SafeContents from the cert bag list
        ASN1Node safeContents =
                buildSafeContents(certBagList, AlgorithmId.CERT_BAG, password);

        // The cert SafeContents gets its own salt and IV, separate from those of the keys.
        byte[] salt = randomSalt(), iv = randomIv();
        // Encrypt the SafeContents
        byte[] encryptedSafeContents =
                encryptKey(
                getPbeScheme(),
                salt,
                ITERATION_COUNT,
                password,
                Asn1Builder.encode(safeContents),
                iv);

        // Build the EncryptedData
        ASN1Node encryptedData =
                Asn1Builder.build("EncryptedData",
                new Object[]{
                    Integer.valueOf(0),
                    new Object[]{
                        AlgorithmId.DATA.getOid(),
                        buildEncryptedContentInfo(salt, ITERATION_COUNT, iv),
                        Asn1Builder.build(AsnUniversalType.OCTET_STRING, encryptedSafeContents).implicitTag(
                        Asn1Builder.contextTag(0)),
                    }});

        // Build ContentInfo 
        return Asn1Builder.build(
                "ContentInfo",
                new Object[]{
                    AlgorithmId.ENCRYPTED_DATA.getOid(),
                    encryptedData.explicitTag(Asn1Builder.contextTag(0)),});
    }


    private ASN1Node buildEncryptedContentInfo(byte[] salt,
            int iterationCount,
            byte[] iv)
            throws IOException {
        // A null IV is replaced by a fresh random one, so the encoded PBES2 parameters always
        // carry an IV.
        if (getPbeScheme() == AlgorithmId.PBES2) {
            if (iv == null) {
                iv = randomIv();
            }
            return Pbes2Params.encode(salt, iterationCount, iv);
        } else {
            return Pkcs12Params.encode(salt, iterationCount);
        }
    }

    
   // Split this keystore up so that certs and keys are in separate lists
    private List[] splitEntries() {
        List certBagList = new ArrayList();
        List keyBagList = new ArrayList();

        // We process only those entries found in the EntryMap. 
        Iterator iter = entries.keySet().iterator();
        while (iter.hasNext()) {
            Object entry = entries.get(iter.next());
            if (entry instanceof PrivateKeyEntry) {
                // certBagList collects the private-key entries. It becomes splitList[0] and is
                // written as shrouded key bags; keyBagList (splitList[1]) collects certificates
                // for the encrypted cert SafeContents.
                certBagList.add(entry);

                // Add all certificates of the chain as certificate entries
                PrivateKeyEntry pke = (PrivateKeyEntry)entry;
                Certificate[] chain = ((PrivateKeyEntry)entry).getCertificateChain();
                // A key with no chain is still written. It just contributes no certificates.
                if (chain == null) {
                    // continue if no chain for whatever reason
                    continue;
                }
                for (int i = 0; i < chain.length; i++) {
                    X509Certificate cert = (X509Certificate)chain[i];
                    // Only the first certificate of a chain carries the key's ID. On load,
                    // linkChains uses that ID to reach the chain's first certificate and then
                    // walks up by issuer.
                    byte[] keyid = (i == 0) ? pke.getKeyId().toByteArray() : null;
                    keyBagList.add(
                            new CertificateEntry(cert,
                            normalizeAlias(
                            cert.getSubjectX500Principal().getName()),
                            keyid));
                }
            } else if (entry instanceof CertificateEntry) {
                keyBagList.add(entry);
            }
        }

        return new List[]{certBagList, keyBagList};
    }


    private byte[] computeMac(byte[] data,
            String algName,
            byte[] salt,
            int iterationCount,
            char[] password)
            throws IOException, NoSuchAlgorithmException {
         MacEngine mac = null;SecretKey key = null;
        try {
            PBEParameterSpec spec =
                    new PBEParameterSpec(salt, iterationCount);

            mac = EngineFactory.getMac(
                    HMAC_PBE_PREFIX + algName, cryptoContext,
                    providers);
            PBEKeySpec keySpec = new PBEKeySpec(password);
            key = EngineFactory.getSecretKeyFactory(PBE_ALGORITHM, cryptoContext,
                    providers, null).engineGenerateSecret(keySpec);
            mac.engineInit(key, spec);
            mac.engineUpdate(data, 0, data.length);
            return mac.engineDoFinal();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchanged so that callers can tell a missing algorithm apart from a MAC
            // failure.
            throw e;
        } catch (Exception e) {
            throw new IOException("Error performing Mac: " + e.getMessage());
        } finally {
            // Call all clear's here. 
            SensitiveData.clear(key);
             if (mac != null) {
                mac.clear();
            }
        }
    }


    private ASN1Node buildSafeContentsInfo(List keyBagList, char[] password)
            throws CertificateEncodingException,
            IOException {
        // Build SafeContents from the key bag entry list
        ASN1Node safeContents = buildSafeContents(keyBagList,
                AlgorithmId.PKCS8_SHROUDED_KEY_BAG, password);
        return Asn1Builder.build("ContentInfo",
                new Object[]{
                    AlgorithmId.DATA.getOid(),
                    Asn1Builder.build(
                    AsnUniversalType.OCTET_STRING.withTag(Asn1Builder.contextTag(0)),
                    Asn1Builder.encode(safeContents)),
                });
    }
  
    private ASN1Node buildSafeContents(List safeBagList,
            AlgorithmId safeBagId,
            char[] password)
            throws CertificateEncodingException, IOException {
        List safeBags = new ArrayList();
        for (Iterator iter = safeBagList.iterator(); iter.hasNext();) {
            KeyStoreEntry entry = (KeyStoreEntry)iter.next();
            safeBags.add(Asn1Builder.build("SafeBag", new Object[]{
                        safeBagId.getOid(),
                        buildSafeBag(entry, password).explicitTag(
                        Asn1Builder.contextTag(0)),
                        buildBagAttributes(entry),
                    }));
        }
        return Asn1Builder.build("SafeContents", safeBags);
    }


    private Object[] buildBagAttributes(KeyStoreEntry entry) {
        // First add friendly name -- always required
        ASN1Node friendlyName =
                Asn1Builder.build("PKCS12Attribute", new Object[]{
            AlgorithmId.FRIENDLY_NAME.getOid(),
                    new Object[]{
                        new BmpString(AsnUniversalType.BMP_STRING, entry.getAlias())}});

        // Add keyid (only if it exists)
        if (entry.getKeyId() == null) {
            return new Object[]{friendlyName};
        }

        ASN1Node keyId;
        keyId = Asn1Builder.build(
                "PKCS12Attribute", new Object[]{
            AlgorithmId.LOCAL_KEY_ID.getOid(),
                    new Object[]{
                        new BerOctetString(entry.getKeyId().toByteArray())}});

        return new Object[]{friendlyName, keyId};
    }


    private ASN1Node buildCertBag(CertificateEntry entry)
            throws CertificateEncodingException {
        return Asn1Builder.build("CertBag", new Object[]{
                    AlgorithmId.X509_CERTIFICATE.getOid(),
                    Asn1Builder.build(AsnUniversalType.OCTET_STRING.withTag(
                    Asn1Builder.contextTag(0)),
                    entry.getCertificate().getEncoded()),
                });
    }


    private ASN1Node buildSafeBag(KeyStoreEntry entry, char[] password)
            throws CertificateEncodingException, IOException {
        if (entry instanceof PrivateKeyEntry) {
            return encryptKeyBag((PrivateKeyEntry)entry, password);
        } else {
            return buildCertBag((CertificateEntry)entry);
        }
    }


    private ASN1Node encryptKeyBag(PrivateKeyEntry pke, char[] password)
            throws IOException {
        // Bags are re-encrypted to match the current default PBE scheme, and the stored entry is
        // changed in place. Decryption here uses the store password, so a key protected with a
        // different password fails at this point.
        if (getPbeScheme() == AlgorithmId.PBES2
                && pke.getParameters() instanceof Pkcs12Params) {
            try {
                // translate a PKCS #12 PBE protected key to PBES2
                Pkcs12Params params = (Pkcs12Params)pke.getParameters();

                // Decrypt to the PKCS#8 key
                byte[] keyData = decryptPbeKey(PBE_ALGORITHM,
                        pke.getAlgorithm().toString(),
                        params.getSalt(),
                        params.getIterationCount(),
                        password,
                        pke.getEncryptedKey());

                // Reencrypt to PKCS#5-encrypted Key
                byte[] iv = randomIv();

                pke.setEncryptedKey(encryptPbes2Key(params.getSalt(),
                        params.getIterationCount(),
                        password,
                        keyData,
                        iv));

                // Update the parameters to reflect the new setting
                pke.setParameters(new Pbes2Params(params.getSalt(),
                        params.getIterationCount(),
                        iv));
                // The plaintext PKCS #8 bytes are wiped once they have been re-encrypted.
                SensitiveData.clear(keyData);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage());
            }
        }

        if (getPbeScheme() == AlgorithmId.PKCS12_PBE
                && pke.getParameters() instanceof Pbes2Params) {
            try {
                Pbes2Params params = (Pbes2Params)pke.getParameters();

                // Convert to old style for use in key bag
                byte[] pkcs8Der =
                        decryptPbes2Key(params.getKdfName(),
                        params.getCipherName(),
                        params.getSalt(),
                        params.getIterationCount(),
                        password,
                        pke.getEncryptedKey(),
                        params.getIv(),
                        params.getKeyLength() > 0 ? params.getKeyLength() * 8 : params.getKeyLength());

                // Set up PKCS #12-protected key
                pke.setEncryptedKey(encryptPbeKey(AlgorithmId.PKCS12_PBE,
                        params.getSalt(),
                        params.getIterationCount(),
                        password,
                        pkcs8Der));

                // The salt and iteration count are kept across the conversion. Only the cipher,
                // and the IV for PBES2, change.
                pke.setParameters(new Pkcs12Params(params.getSalt(),
                        params.getIterationCount()));
                SensitiveData.clear(pkcs8Der);

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage());
            }
        }

        // Build the bag with our contents
        return Asn1Builder.build("EncryptedPrivateKeyInfo",
                new Object[]{
                    buildEncryptedContentInfo(
                    pke.getParameters().getSalt(),
                    pke.getParameters().getIterationCount(),
                    pke.getParameters().getIv()),
                    pke.getEncryptedKey()});
    }


    /**
     * Loads the key store from the given InputStream, decrypting it with
     * the given password
     *
     * @param in - the InputStream to load the data from
     * @param password - the password used to protect the key in the keystore
     * @throws IOException - if there was a problem reading or decoding
     * the key store
     * @throws NoSuchAlgorithmException - if the algorithm for recovering the
     * keystore cannot be found
     * @throws CertificateException - if there was a problem processing the
     * certificates associated with this store
     */
    public synchronized void engineLoad(InputStream in, char[] password)
            throws IOException,
            NoSuchAlgorithmException,
            CertificateException {
        // If input stream is null, just return
        if (in == null) {
            // A null stream returns without clearing, so any entries already present stay.
            return;
        } else {
            // Clear the entry map
            entries.clear();
        }

        try {
            ASN1Node pfx = Asn1Builder.decode("PFX", Asn1Builder.read(in));
            // Only version 3 PFX structures are accepted, the same version engineStore writes.
            if (((AsnInteger)pfx.get("version")).intValue() != PFX_VERSION) {
                throw new IOException("PKCS #12 keystore must be in V3"
                        + " format.");
            }

            // The returned bytes are the inner AuthenticatedSafe octets. These are the same bytes
            // that engineStore puts through the MAC, so verification matches what was written.
            byte[] authSafeData =
                    unwrapAuthSafeContent(pfx.get("authSafe"),
                    password);

            // The MAC is checked only when a password is given and the file has MacData. Otherwise
            // the store loads without an integrity check.
            if (password != null) {
                ASN1Node macData = pfx.get("macData");
                if (macData != null) {

                    // verifyMacData enforces the fact that a password must be
                    // present when it is called.
                    verifyMacData(authSafeData, macData, password);
                }
            }
        } catch (AsnParseException e) {
            throw new IOException(DECODE_ERROR_MSG);
        }
    }


    private byte[] randomBytes(int length) {
        byte[] output = new byte[length];
        SecureRandomHolder.getRandom(cryptoContext)
                .nextBytes(output);
        return output;
    }


    private byte[] randomIv()
            throws IOException {
        if (getPbeScheme() == AlgorithmId.PBES2) {
            return randomBytes(IV_LENGTH);
        } else {
            return null;
        }
    }


    private byte[] randomSalt() {
        return randomBytes(SALT_LENGTH);
    }


    /**
     * Returns the next timestamp value, which is guaranteed to be later than
     * timestamp values previously returned by this method.
     *
     * @return the next timestamp value
     */
    private Date currentTimestamp() {
         // Initialize the lastTimestamp for the stream

        if (lastTimestamp == null) {
            lastTimestamp = new Date();
            // The first call returns the stored Date object itself. Later calls always return a
            // new Date.
            return lastTimestamp;
        }

        // Update the lastTimestamp for the stream
        long timestamp = System.currentTimeMillis();

        // Keeps returned times strictly increasing within this instance. For example, with
        // lastTimestamp at 1000 ms and sequence 1, two calls at clock 1000 return 1001 and then
        // 1002. A call at clock 1001 is then raised to 1000 + 3 = 1003, which becomes the new
        // lastTimestamp, and the sequence resets to 1.
        if (timestamp == lastTimestamp.getTime()) {
            timestamp += timestampSequence++;
        } else {
            if (timestamp < (lastTimestamp.getTime() + timestampSequence)) {
                timestamp = (lastTimestamp.getTime() + timestampSequence);
            }
            lastTimestamp = new Date(timestamp);
            timestampSequence = 1;
        }

        return new Date(timestamp);
    }


    private String readKeyAlgorithm(byte[] key)
            throws UnrecoverableKeyException{
        try {
            ASN1Node pkcs8Key = Asn1Builder.decode("PrivateKeyInfo",
                    key, 0);

            AlgorithmIdentifierParser keyAlg = new AlgorithmIdentifierParser(
                    pkcs8Key.get("privateKeyAlgorithm"));
             return keyAlg.getName();

        } catch (AsnParseException e) {
            throw new UnrecoverableKeyException("Key was not a valid" +
                    " PrivateKey.");
        }
    }


    private byte[] encryptKey(AlgorithmId algID,
            byte[] salt,
            int iterationCount,
            char[] password,
            byte[] keyData,
            byte[] iv)
            throws IOException {
        // encrypt with appropriate format
        if (getPbeScheme() == AlgorithmId.PBES2) {
            return encryptPbes2Key(salt,
                    iterationCount,
                    password,
                    keyData,
                    iv);
        } else {
            return encryptPbeKey(algID,
                    salt,
                    iterationCount,
                    password,
                    keyData);
        }
    }


    private byte[] encryptPbes2Key(byte[] salt,
            int iterationCount,
            char[] password,
            byte[] encryptedKey,
            byte[] iv)
            throws IOException {
        try {
            return cipherPbes2(CIPHER_ENCRYPT_MODE,
                    "PBKDF2WithSHA1", "DES_EDE/CBC/PKCS5PADDING",
                    salt,
                    iterationCount,
                    password,
                    encryptedKey,
                    iv,
                    192);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }


    private byte[] encryptPbeKey(AlgorithmId algID,
            byte[] salt,
            int iterationCount,
            char[] password,
            byte[] encryptedKey)
            throws IOException {
        SymmetricCipherEngine cipher = null;
        SecretKey key = null;

        try {
            // create keyspec, key and set up the parameters
            PBEKeySpec keySpec = new PBEKeySpec(password);
            key = EngineFactory.getSecretKeyFactory(PBE_ALGORITHM, cryptoContext,
                    providers, null).engineGenerateSecret(keySpec);
            PBEParameterSpec spec =
                    new PBEParameterSpec(salt, iterationCount);

            // get cipher from factory
            cipher = (SymmetricCipherEngine)
                    EngineFactory.getCipher(
                    algID.toString(), cryptoContext, providers);
            cipher.engineInit(CIPHER_ENCRYPT_MODE, key, spec, null);

            return cipher.engineDoFinal(encryptedKey,
                        0,
                    encryptedKey.length);
         } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            if (cipher != null) {
                cipher.clear();
            }
            SensitiveData.clear(key);
        }
    }


    private byte[] decryptPbeKey(String pbeOid,
            String pbeDecryptOid,
            byte[] salt,
            int iterationCount,
            char[] password,
            byte[] encryptedKey)
            throws IOException, NoSuchAlgorithmException {
        SymmetricCipherEngine cipher = null;
        SecretKey key = null;

        try {
            // create spec and key and set up the parameters
            PBEKeySpec keySpec = new PBEKeySpec(password);
            key = EngineFactory.getSecretKeyFactory(pbeOid, cryptoContext,
                    providers, null).engineGenerateSecret(keySpec);
            PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);

            // get the cipher from the factory
            cipher = (SymmetricCipherEngine)
                    EngineFactory.getCipher(
                    pbeDecryptOid, cryptoContext, providers);
            cipher.engineInit(Cipher.DECRYPT_MODE, key, spec, null);

            return cipher.engineDoFinal(encryptedKey,
                        0,
                    encryptedKey.length);
         } catch (BadPaddingException e) {
            // data was decoded with an invalid padding
            IOException e2 = new IOException(DECRYPT_DATA_ERROR_MSG);
            // A padding failure is reported as IOException, with the cause marked as an invalid
            // password.
            e2.initCause(new UnrecoverableKeyException(INVALID_PASSWORD_MSG));
            throw e2;
        } catch (NoSuchAlgorithmException e) {
            // data was encrypted with an unsupported algorithm
            throw e;
         } catch (SecurityException e) {
             // SecurityException is rethrown unwrapped, unlike other failures, which become a
             // generic IOException.
             throw e;
        } catch (Exception e) {
            // any other failure
            throw new IOException(DECRYPT_DATA_ERROR_MSG);
        } finally {
            if (cipher != null) {
                cipher.clear();
            }
 
            // Call all clear's here. 
            SensitiveData.clear(key);

        }
    }


    private byte[] decryptPbes2Key(String kdfName,
            String cryptoJAlgName,
            byte[] salt,
            int iterationCount,
            char[] password,
            byte[] encryptedKey,
            byte[] iv,
            int keySize)
            throws IOException, NoSuchAlgorithmException {
        return cipherPbes2(Cipher.DECRYPT_MODE,
                kdfName,
                cryptoJAlgName,
                salt,
                iterationCount,
                password,
                encryptedKey,
                iv,
                keySize);
    }


    private byte[] cipherPbes2(int method,
            String kdfName,
            String cryptName,
            byte[] salt,
            int iterationCount,
            char[] password,
            byte[] encryptedKey,
            byte[] iv,
            int keySize)
            throws IOException, NoSuchAlgorithmException {
        SymmetricCipherEngine cipher = null;
        SecretKey 
                 pbeKey = null, cipherKey = null;
        byte[] targetKey = null;

        try {
            

            // look up the cipher algorithm name
            String realCipherName = CipherModeTable.getAlgorithm(cryptName);

            // use the default key size when none is given
            if (keySize == -1) {
                keySize = CipherModeTable.getDefaultKeySize(cryptName);
            }

            // create keyspec, key and set up the parameters
            PBEKeySpec keySpec = new PBEKeySpec(
                    password,
                    salt,
                    iterationCount,
                    keySize);
            
              pbeKey = EngineFactory.getSecretKeyFactory(kdfName, cryptoContext, providers,
                 null).engineGenerateSecret(keySpec);

           KeySpiBase spi = EngineFactory.getSecretKeyFactory(realCipherName, cryptoContext,
                    providers, null);
            // The PBKDF2 output is rebuilt as a key of the real cipher algorithm. The raw bytes
            // are wiped in finally.
            targetKey = pbeKey.getEncoded();
            cipherKey = spi.engineGenerateSecret(new SecretKeySpec(targetKey,
                    realCipherName));

            IvParameterSpec spec =
                    new IvParameterSpec(iv);
 
            // get the cipher from the factory and set the mode and padding
            cipher = (SymmetricCipherEngine)
                        EngineFactory.getCipher(
                        realCipherName, cryptoContext, providers);
            // Mode and padding come from the full name, for example CBC and PKCS5PADDING out of
            // "DES_EDE/CBC/PKCS5PADDING", because the cipher is looked up by base algorithm only.
            cipher.engineSetMode(CipherModeTable.getMode(
                    cryptName));
            cipher.engineSetPadding(CipherModeTable.getPadding(
                    cryptName));
            cipher.engineInit(method, cipherKey, spec, null);
            
            return cipher.engineDoFinal(encryptedKey,
                        0,
                    encryptedKey.length);
        } catch (BadPaddingException e) {
            // data was decoded with an invalid padding
            IOException e2 = new IOException(DECRYPT_DATA_ERROR_MSG);
            e2.initCause(new UnrecoverableKeyException(INVALID_PASSWORD_MSG));
            throw e2;
        } catch (NoSuchAlgorithmException e) {
            // data was encrypted with an unsupported algorithm
            throw e;
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            // any other failure
            throw new IOException(DECRYPT_DATA_ERROR_MSG);
        } finally {
            if (cipher != null) {
                cipher.clear();
            }
 
            // Call all clear's here. 
            SensitiveData.clear(pbeKey);
             SensitiveData.clear(targetKey);
              SensitiveData.clear(cipherKey);
        }
    }


    private void verifyMacData(byte[] data,
            ASN1Node macData,
            char[] password)
            throws IOException, NoSuchAlgorithmException {
        if (password == null) {
            throw new IOException(PASSWORD_REQUIRED_MSG);
        }

        AlgorithmIdentifierParser alg = new AlgorithmIdentifierParser(
                macData.get("mac").get("digestAlgorithm"));
        String digAlg = alg.getName();

        byte[] digest = ((BerOctetString)macData.get("mac").get("digest"))
                .getValue();
        byte[] macSalt = ((BerOctetString)macData.get("macSalt"))
                .getValue();
        AsnInteger iterCountInteger = (AsnInteger)macData.get("iterations");
        // An absent iterations field means 1 iteration.
        int iterationCount = (iterCountInteger == null) ? 1
                : iterCountInteger.intValue();

        // The whole stored digest must equal the recomputed MAC. Any mismatch, including a wrong
        // password, fails the load.
        if (!ByteArrayUtil.arraysEqual(digest,
                computeMac(data,
                digAlg,
                macSalt,
                iterationCount,
                password))) {
            IOException e2 = new IOException("Failed PKCS12 integrity" +
                    " checking.");
            e2.initCause(new UnrecoverableKeyException());
            throw e2;
        }
    }


    private byte[] unwrapAuthSafeContent(ASN1Node contentInfo,
            char[] password)
            throws IOException, CertificateException, NoSuchAlgorithmException {

        ObjectIdentifier contentType =
                (ObjectIdentifier)contentInfo.get("contentType");
        // Only password-protected (Data) authenticated safes are read. Any other content type is
        // rejected.
        if (!contentType.equals(AlgorithmId.DATA.getOid())) {
            throw new IOException(PUBLIC_KEY_PROTECTION_MSG);
        }

        byte[] data = ((ASN1Certificate)contentInfo.get("content"))
                .getEncoded();
        // The content is an explicit [0] around an OCTET STRING; its octets are the encoded
        // AuthenticatedSafe.
        data = ((BerOctetString)Asn1Builder.decode(AsnUniversalType.OCTET_STRING,
                data,
                0)).getValue();

        // Structure to hold aliasing of certbags with keybags
        CertChainLinker chainLinker = new CertChainLinker();

        // Parse through the authsafe to process individual elements
        ASN1Node authSafe =
                Asn1Builder.decode("AuthenticatedSafe", data, 0);
        for (int i = 0; i < authSafe.size(); i++) {
            ASN1Node contentInfoElement = authSafe.get(i);
            processSafeContentInfo(contentInfoElement, password, chainLinker);
        }

        // Add named keys with chains and named certs into the entrymap
        applyCertChains(chainLinker);

        return data;
    }


    private void processSafeContentInfo(ASN1Node contentInfo,
            char[] password,
            CertChainLinker linker)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        ObjectIdentifier contentType =
                (ObjectIdentifier)contentInfo.get("contentType");
        byte[] content =
                ((ASN1Certificate)contentInfo.get("content")).getEncoded();

        if (contentType.equals(AlgorithmId.DATA.getOid())) {
            // unwrap and parse through the SafeContents
            content = ((BerOctetString)Asn1Builder.decode("Data",
                    content,
                    0)).getValue();

            // process as unencrypted safecontents
            processSafeContents(content, linker, password, false);
        } else if (contentType.equals(AlgorithmId.ENCRYPTED_DATA.getOid())) {
            // unwrap and parse through the EncryptedData
            if (password != null) {
                loadEncryptedContents(content, password, linker);
            }
        } else {
            // SafeContents wrapped in anything other than Data or EncryptedData are rejected.
            throw new IOException(PUBLIC_KEY_PROTECTION_MSG);
        }
    }


    // Decrypts an EncryptedData and processes the SafeContents it holds.
    protected void loadEncryptedContents(
            byte[] encrypted, char[] password, CertChainLinker linker)
                throws IOException, NoSuchAlgorithmException, CertificateException{

        // Decrypted content may hold plain key bags, so the key-bag flag is true.
        byte[] data = decryptContentInfo(encrypted, password);
        processSafeContents(data, linker, password, true);
    }

    // Attaches the collected certificates to the key entries.
    protected void applyCertChains(
            CertChainLinker chainLinker){

        chainLinker.linkChains(entries);
    }


    // Decrypts the content of an encoded EncryptedData.
    protected byte[] decryptContentInfo(
            byte[] encrypted, char[] password)
                throws IOException, NoSuchAlgorithmException{

        // Decode the EncryptedData
        ASN1Node encData =
                ((ASN1Node)(Asn1Builder.decode("EncryptedData",
                encrypted,
                0)).get("encryptedContentInfo"));

        ObjectIdentifier contentType =
                (ObjectIdentifier)encData.get("contentType");
        if (!contentType.equals(AlgorithmId.DATA.getOid())) {
            throw new IOException("Only Data is supported as" +
                    " encrypted content.");
        }

        AlgorithmIdentifierParser contentEncAlg =
                new AlgorithmIdentifierParser(
                    encData.get("contentEncryptionAlgorithm"));

        byte[] data = null;
                    // The content cipher is chosen from the algorithm identifier in the file, not
                    // from the current default scheme.
                    if (contentEncAlg.getAlgorithm().equals(AlgorithmId.PBES2)) {
                        data = decryptPbes2Content(password,
                                encData,
                                contentEncAlg);
                    } else {
                        data = decryptPbeContent(password,
                                encData,
                                contentEncAlg);
                    }
        return data;
    }

    private byte[] decryptPbes2Content(char[] password,
            ASN1Node encryptedData,
            AlgorithmIdentifierParser contentEncAlg)
            throws IOException, NoSuchAlgorithmException {
        // Decrypt the encrypted content
        Pbes2Params params =
                new Pbes2Params(contentEncAlg.getParameters());

        BerOctetString encryptedOctetString =
                (BerOctetString)encryptedData.get("encryptedContent");
        // A missing encryptedContent field is reported here instead of failing later on null.
        if (encryptedOctetString == null) {
            throw new IOException("No encrypted content is present.");
        }
        byte[] encryptedContent =
                encryptedOctetString.getValue();

        // convert a given key length from bytes to bits
        int keyBits = params.getKeyLength();
        // Same bytes-to-bits conversion as in engineGetKey. A non-positive length is left as is so
        // that -1 still selects the default size.
        if (keyBits > 0) {
            keyBits *= 8;
        }

        return decryptPbes2Key(
                params.getKdfName(),
                params.getCipherName(),
                params.getSalt(),
                params.getIterationCount(),
                password,
                encryptedContent,
                params.getIv(),
                keyBits);
    }


    private byte[] decryptPbeContent(char[] password,
            ASN1Node encryptedData,
            AlgorithmIdentifierParser contentEncAlg)
            throws IOException, NoSuchAlgorithmException {
        ASN1Node params =
                Asn1Builder.decode("pkcs-12PbeParams",
                contentEncAlg.getParameters(), 0);
        Pkcs12Params pkcsParams =
                new Pkcs12Params(params);

        BerOctetString encryptedOctetString =
                (BerOctetString)encryptedData.get("encryptedContent");
        if (encryptedOctetString == null) {
            throw new IOException("No encrypted content is present.");
        }
        byte[] encryptedContent =
                encryptedOctetString.getValue();

        return decryptPbeKey(PBE_ALGORITHM,
                contentEncAlg.getAlgorithm().toString(),
                pkcsParams.getSalt(),
                pkcsParams.getIterationCount(),
                password,
                encryptedContent);
    }


    // Processes each SafeBag of an encoded SafeContents. Plain key bags are
    // only accepted when mayContainPrivateKeys is set.
    protected void processSafeContents(
            byte[] data,
            CertChainLinker chainLinker,
            char[] password,
            boolean mayContainPrivateKeys)
                throws CertificateException, IOException{

        // Iterate through the SafeContents
        ASN1Node safeContents = null;
        ASN1Certificate content = null;
        ObjectIdentifier bagId = null;
        ASN1Node attrs = null;

        // Parse through the SafeContents to process each individual SafeBag
        try {
            safeContents = Asn1Builder.decode(
                    "SafeContents", data,
                    0);
        } catch (AsnParseException ape) {
            // A SafeContents that cannot be parsed is reported as a wrong password. Decrypting
            // with a wrong password can still give correctly padded output, and then the failure
            // only shows up here.
            IOException nested = new IOException(INVALID_PASSWORD_MSG);
            nested.initCause(new UnrecoverableKeyException());
            throw nested;
        }

        for (int i = 0; i < safeContents.size(); i++) {
            ASN1Node safeBag = safeContents.get(i);

            // Get the SafeBag id and value
            bagId = (ObjectIdentifier)safeBag.get("bagId");
            content = (ASN1Certificate)safeBag.get("bagValue");
            attrs = ((ASN1Node)safeBag.get("bagAttributes"));

            // Process the SafeBag
            if (bagId.equals(AlgorithmId.CERT_BAG.getOid())) {
                // New CertBag with possible alias
                loadCertBag(content, attrs, chainLinker);
            } else if (bagId.equals(AlgorithmId.PKCS8_SHROUDED_KEY_BAG.getOid())) {
                // Shrouded keybag
                loadShroudedKeyBag(content, attrs);
            } else if (mayContainPrivateKeys
                        && bagId.equals(AlgorithmId.KEY_BAG.getOid())) {
                // Plain key bags are accepted only from encrypted SafeContents. A KeyBag found in
                // unencrypted Data is silently ignored.
                loadKeyBag(content, attrs, password);
            } else if (bagId.equals(AlgorithmId.SAFE_CONTENTS_BAG.getOid())) {
                // Nested SafeContents
                processSafeContents(content.getEncoded(),
                        chainLinker,
                        password,
                        mayContainPrivateKeys);
            }
        }
    }

    
    private void loadKeyBag(ASN1Certificate content, ASN1Node attrs, char[] password)
            throws IOException {
        try {
            // A plain key bag is encrypted under the store password at load, so every key entry in
            // the map holds ciphertext. randomIv gives null under PKCS #12 PBE.
            byte[] salt = randomSalt(), iv = randomIv(); 
            PrivateKeyEntry entry = buildPrivateKeyEntry(
                encryptKey(
                getPbeScheme(),
                salt,
                ITERATION_COUNT,
                password,
                content.getEncoded(),
                iv), attrs);
            // Keys without a local key ID are dropped because no chain could be linked to them.
            if (entry.getKeyId() != null) {
                // Set up the pbe params for key bag entries
                entry.setPbeParameters(
                    getPbeScheme(),
                    salt,
                    ITERATION_COUNT,
                    iv);

                // Store in the entry map
                entries.storeEntry(entry.getAlias(), entry);
            }
        } catch (Exception e) {
            throw new IOException("Error loading key into keystore.");
        }
    }


    private PrivateKeyEntry buildPrivateKeyEntry(byte[] content,
            ASN1Node attrs){

        // Iterate through any attributes of the SafeBag
        Object[] friendAndId = readBagAttributes(attrs);
        String alias = (String)friendAndId[0];

        alias = normalizeOrGenerateAlias(alias);
        byte[] keyId = (byte[])friendAndId[1];

        // Add an entry to the key store
        return new PrivateKeyEntry(alias, content, keyId);
    }


    private void loadShroudedKeyBag(ASN1Certificate content, ASN1Node attrs)
            throws IOException {
        try {
            ASN1Node shroudedKeyBag =
                    Asn1Builder.decode(
                    "PKCS8ShroudedKeyBag", content.getEncoded(), 0);

            AlgorithmIdentifierParser keyBagAlg =
                    new AlgorithmIdentifierParser(
                    shroudedKeyBag.get("encryptionAlgorithm"));

            PrivateKeyEntry entry = buildPrivateKeyEntry(
                    ((BerOctetString)shroudedKeyBag.get("encryptedData"))
                    .getValue(), attrs);
             // Same rule as for plain key bags: a shrouded key with no local key ID is not stored.
             if (entry.getKeyId() != null) {
                // Set up the pbe params for key bag entries
                entry.setAlgorithmIdentifier(keyBagAlg);

                // Store in the entry map
                entries.storeEntry(entry.getAlias(), entry);
            }

        } catch (Exception e) {
            throw new IOException("Error loading key into keystore.");
        }
    }


    private void loadCertBag(ASN1Certificate content,
            ASN1Node attrs,
            CertChainLinker linker)
            throws CertificateException {
        // Parse out the CertBag structures
        ASN1Node certBag = Asn1Builder.decode("CertBag",
                content.getEncoded(),
                0);
        ObjectIdentifier certId =
                (ObjectIdentifier)certBag.get("certId");

        // Skip this safebag if it is not an X509 certificate
        if (!certId.equals(AlgorithmId.X509_CERTIFICATE.getOid())) {
            // Non-X.509 certificate bags are skipped without error.
            return;
        }

        // DER-decode the certificates
        ASN1Certificate encodedCert =
                (ASN1Certificate)certBag.get("certValue");
        ByteBuffer certBuf = encodedCert.getValueBuffer();
        Asn1Builder.skipHeader(certBuf);
        byte[] rawCert = new byte[certBuf.remaining()];
        certBuf.get(rawCert);

        // Generate the Certificate objects from the data
        X509Certificate trustedCert =
                (X509Certificate)certFactory.engineGenerateCertificate(
                new ByteArrayInputStream(rawCert));

        // Iterate through any attributes of the SafeBag and create
        // a CertificateEntry 
         Object[] friendAndIds = readBagAttributes(attrs);
        String alias = (String)friendAndIds[0];

        alias = normalizeOrGenerateAlias(alias);
        byte[] keyId = (byte[])friendAndIds[1];

        // Hand over to the chain linker
        linker.addCertificate(new CertificateEntry(trustedCert, alias, keyId));
    }


    // Given the name, return the normalized name of the given name
    private String normalizeOrGenerateAlias(String name) {
        // Create an alias if one was not given
        if (name == null) {
            // The counter is static, so generated aliases ("0", "1", ...) keep rising across loads
            // and across all instances.
            name = String.valueOf(aliasCounter++);
        } else {
            name = normalizeAlias(name);
        }
        return name;
    }


    private Object[] readBagAttributes(ASN1Node attrs) {
        if (attrs == null) {
            // With no attributes, both the alias and the key ID are null.
            return new Object[2];
        }
        String alias = null;
        byte[] keyid = null;

        ObjectIdentifier currentType = null;
        for (int j = 0; j < attrs.size(); j++) {
            ASN1Node attr = attrs.get(j);
            currentType = (ObjectIdentifier)attr.get("type");
            ASN1Node value = (ASN1Node)attr.get("values");
            if (currentType.equals(AlgorithmId.FRIENDLY_NAME.getOid())) {
                // Only the first value of a multi-valued attribute is used.
                if (value.size() != 0) {
                    byte[] friendlyNameBytes =
                            ((ASN1Certificate)value.
                            get(0)).getEncoded();
                    BmpString decodedName = (BmpString)Asn1Builder.decode(
                            AsnUniversalType.BMP_STRING, friendlyNameBytes, 0);
                    alias = decodedName.toString();
                }
            } else if (currentType.equals(AlgorithmId.LOCAL_KEY_ID.getOid())) {
                if (value.size() != 0) {
                    byte[] localKeyIdBytes =
                            ((ASN1Certificate)value.
                            get(0)).getEncoded();
                    BerOctetString decodedKeyId = (BerOctetString)
                            Asn1Builder.decode(AsnUniversalType.OCTET_STRING,
                            localKeyIdBytes, 0);
                    keyid = decodedKeyId.getValue();
                }
            }
        }
        return new Object[]{alias, keyid};
    }


    private AlgorithmId getPbeScheme()
            throws IOException {
        // The setting is read on every call and compared ignoring case. Any other value fails with
        // IOException. Callers compare the result with ==, which relies on these constants being
        // returned.
        if (SystemSettings.getDefaultPbe().equalsIgnoreCase("PBES2")) {
            return AlgorithmId.PBES2;
        } else if (SystemSettings.getDefaultPbe().equalsIgnoreCase(PBE_ALGORITHM)) {
            return AlgorithmId.PKCS12_PBE;
        } else {
            throw new IOException("Unsupported PBE format");
        }
    }


    /**
     * Indicates whether the InputStream contains data that can be
     * successfully processed by this keystore engine.
     * 
     * @param input - a valid InputStream
     * @return true if this input stream is compatible with this keystore 
     * @throws IOException - if reading the input fails
     */
    public boolean engineProbe(InputStream input) throws IOException {
        if (input == null) {
            throw new NullPointerException("input stream must not be null");
        }

        DataInputStream dis;
        // An existing DataInputStream is reused.
        if (input instanceof DataInputStream) {
            dis = (DataInputStream)input;
        } else {
            dis = new DataInputStream(input);
        }

        if (ProbeSupport.matches(dis)) {
            return true;
        }

        try {
            // A full decode consumes the stream; success means the bytes form a PFX structure.
            Asn1Builder.decode("PFX",Asn1Builder.read(dis));
            return true;
        } catch (AsnParseException ape) {
           return false;
        }
    }

    /**
     * Map of key store entries keyed by normalized alias.
     */
    class EntryMap extends HashMap {
        /**
         * Retrieve an entry in the entry map
         * 
         * @param key Name of entry to retrieve
         * @return KeyStoreEntry for the name
         */
        @SuppressWarnings("unchecked")
        public KeyStoreEntry lookupEntry(String key) {
            return (KeyStoreEntry)super.get(
                    normalizeAlias(key));
        }


        /**
         * Adds an entry to the entry map.
         * @param key Name of entry to add
         * @param content Entry to store
         * @return Previous entry for this key, null if none.
         */
        @SuppressWarnings("unchecked")
        public KeyStoreEntry storeEntry(String key,
                KeyStoreEntry content) {
            // Every key is normalized on the way in, and put is routed here as well, so lookups by
            // any case find the entry.
            return (KeyStoreEntry)super.put(
                    normalizeAlias(key),
                    content);
        }


        /**
         * Removes the entry with the given key in the map
         * @param key Name of entry to remove
         * @return entry found, null if none
         */
        @SuppressWarnings("unchecked")
        public KeyStoreEntry removeEntry(String key) {
            return (KeyStoreEntry)super.remove(
                    normalizeAlias(key));
        }


        /**
         * Adds an entry to the entrymap
         * 
         * @param key Name of entry to add
         * @param content Entry to add
         * @return Previous entry for this alias, null if none
         */
        @Override
        public Object put(Object key,
                Object content) {
            return storeEntry((String)key,
                    (KeyStoreEntry)content);
        }

    }

    /**
     * Collects certificate entries while loading and links them to the
     * chains of the key entries.
     */
    class CertChainLinker {

        private Map keyIdIndex;
        private Map aliasIndex;
        private Map subjectIndex;

        public CertChainLinker() {
            keyIdIndex = new HashMap();
            aliasIndex = new HashMap();
            subjectIndex = new HashMap();
        }

        protected void addCertificate(
                CertificateEntry entry) {

            // Place CertificateEntries into various intermediate maps for later
            // processing of the chains. 

            if (entry.getAlias() != null) {
                // Alias index: a later certificate with the same alias replaces the earlier one,
                // and only the last one can become an entry.
                aliasIndex.put(entry.getAlias(), entry);
            }

            // Certificates with a local key ID are indexed only by that ID. All others are indexed
            // by subject, and a later certificate with the same subject replaces the earlier one.
            if (entry.getKeyId() != null) {
                keyIdIndex.put(entry.getKeyId(), entry);
            } else {
                subjectIndex.put(entry.getCertificate().
                        getSubjectX500Principal(),
                        entry);
            }
        }


        /**
         * Runs only after a load has cleared the map and stored nothing but key entries, so every
         * value here is a PrivateKeyEntry. A CertificateEntry left in the map at this point would
         * fail the cast below.
         */
        protected void linkChains(
                EntryMap entries){
            // For each PrivateKeyEntry, find its associated cert chain
            // and add the certificates to the key entry.
            for (Iterator kIter = entries.values().iterator(); kIter.hasNext();) {
                PrivateKeyEntry key = (PrivateKeyEntry)kIter.next();
                CertificateEntry current =
                        (CertificateEntry)keyIdIndex.get(
                        key.getKeyId());
                // The key's certificate is taken out of the key-ID index once it has been found. A
                // second key with the same local key ID therefore gets no chain.
                keyIdIndex.remove(key.getKeyId());

                // Follows issuer to subject through certificates that carry no local key ID. A
                // certificate with a key ID sits only in keyIdIndex, so it can start a chain but
                // never appear later in one.
                List seen = new ArrayList();
                while (current != null && !seen.contains(current)) {
                    seen.add(current);
                    key.addChainCertificate(current.getCertificate());
                    current.markLinked();
                    // Remove any references to this CertificateEntry
                    aliasIndex.remove(current.getAlias());

                    // Stop at a self-signed certificate
                    if (current.getCertificate().
                            getIssuerX500Principal().
                            equals(current.getCertificate().
                            getSubjectX500Principal())) {
                        break;
                    }
                    //Lookup the next X509Certificate in the chain
                    current =
                            (CertificateEntry)subjectIndex.get(
                            current.getCertificate().
                            getIssuerX500Principal());
                }
            }

            // Put all remaining certificates into the entry map
            entries.putAll(aliasIndex);
        }
    }
}
