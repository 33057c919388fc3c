/*
 * Keeps a PKCS #15 soft token as an insertion-ordered map from alias to either a KeyEntry, whose
 * private key stays encrypted as DER bytes, or a CertEntry. engineSetKeyEntry encrypts the PKCS #8
 * key at once, and engineGetKey reverses this through open, derive and crypt with the password
 * given then, so no plaintext key is kept. engineStore builds the token from the map and links
 * each key's envelope to its PBKDF2 parameters through the key's iD. engineLoad parses a token
 * back, matches keys to certificates by iD and rebuilds chains by issuer. The map is the only
 * state, and a load replaces it.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.CertificateCache;
import com.rsa.cryptoj.cmp.SymmetricCipherEngine;
import com.rsa.cryptoj.cmp.EngineFactory;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.SecureRandomHolder;
import com.rsa.jsafe.provider.PBEKeySpecWithEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Hex;

/**
 * KeyStore "PKCS15": a PKCS #15 soft token (PKCS15Token). Each private key is a direct-protected
 * EnvelopedData with a KEK recipient; the KEK is derived from the key's password by PBKDF2 as the
 * token's keyManagementInfo (passwordInfo) says, and the protected value is the key's PKCS #8
 * encoding. A key's certificate carries the key's iD and its CA certificates follow by issuer;
 * trusted certificate entries are trustedCertificates. The token has no integrity check, so the
 * store password is not used.
 */
public final class Pkcs15KeyStore extends KeyStoreSpi {
    /**
     * PBKDF2 iteration count for every key set in this store; loaded keys keep the count from
     * their own parameters.
     */
    private static final int ITERATIONS = 2048;
    /** The PrivateKeyType alternatives: privateRSAKey untagged, then [0] EC, [1] DH, [2] DSA. */
    private static final List<String> TYPES = Arrays.asList("RSA", "EC", "DH", "DSA");
    /** KeyUsageFlags decrypt, sign and unwrap. */
    private static final DERBitString USAGE = new DERBitString(new byte[] {0x64}, 2);

    private final FipsContext fipsContext;
    private final List<DeviceType> deviceTypes;
    /**
     * Maps an alias to a KeyEntry or a CertEntry and nothing else. Insertion order decides the
     * alias order and the object order written by engineStore.
     */
    private final Map<String, Object> entries = new LinkedHashMap<>();

    /** A private key: its type, iD, start date, PBKDF2 AlgorithmIdentifier and EnvelopedData (DER). */
    private static final class KeyEntry {
        String type;
        byte[] id;
        /**
         * Set time for new keys; for loaded keys, the last GeneralizedTime in the common key
         * attributes, or else the load time.
         */
        Date date;
        byte[] kdf;
        byte[] envelope;
        /**
         * Bit length of an RSA modulus, written as the RSA type attribute. It is 0 for other types
         * and for loaded keys that carry none.
         */
        int modulusLength;
        /**
         * The key's certificate first, then its issuers; null when none was given or none was
         * found on load.
         */
        Certificate[] chain;
    }

    /**
     * A certificate entry and its date. Loaded entries are dated at load time, because the token
     * holds no date for them.
     */
    private static final class CertEntry {
        final Certificate cert;
        final Date date;

        CertEntry(Certificate cert, Date date) {
            this.cert = cert;
            this.date = date;
        }
    }

    Pkcs15KeyStore(FipsContext fipsContext, List<DeviceType> deviceTypes) {
        this.fipsContext = fipsContext;
        this.deviceTypes = deviceTypes;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Absent aliases and certificate entries both give null.
        Object e = entries.get(alias);
        if (!(e instanceof KeyEntry)) {
            return null;
        }
        KeyEntry k = (KeyEntry) e;
        try {
            // open yields the PKCS #8 bytes, which the module key factory for the stored type
            // turns into a private key.
            return EngineFactory.getKeyFactory(k.type, fipsContext, deviceTypes, null)
                    .engineGeneratePrivate(new PKCS8EncodedKeySpec(open(k, password)));
        } catch (BadPaddingException ex) {
            throw new UnrecoverableKeyException("Invalid password.");
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException("Could not recover key: " + ex.getMessage()).initCause(ex);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Object e = entries.get(alias);
        // The array is copied so that callers cannot change the stored chain, and a key without a
        // chain gives null.
        return e instanceof KeyEntry && ((KeyEntry) e).chain != null ? ((KeyEntry) e).chain.clone() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Object e = entries.get(alias);
        if (e instanceof CertEntry) {
            return ((CertEntry) e).cert;
        }
        Certificate[] chain = engineGetCertificateChain(alias);
        // For a key entry the certificate is the chain's first, and an empty or missing chain
        // gives null.
        return chain == null || chain.length == 0 ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Object e = entries.get(alias);
        // Only two entry types are ever stored, so any entry that is not a KeyEntry is a
        // CertEntry. The date is copied because Date is mutable.
        return e == null ? null : new Date((e instanceof KeyEntry ? ((KeyEntry) e).date : ((CertEntry) e).date).getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // DiffieHellman keys are stored under the short name DH, so they pass the TYPES check and
        // get the DH tag.
        String type = "DiffieHellman".equals(key.getAlgorithm()) ? "DH" : key.getAlgorithm();
        // A key without an encoding cannot be enveloped, so it is refused along with the
        // unsupported types.
        if (!(key instanceof PrivateKey) || !TYPES.contains(type) || key.getEncoded() == null) {
            throw new KeyStoreException("Only RSA, EC, DH and DSA private keys can be stored.");
        }
        if (password == null || password.length == 0) {
            throw new KeyStoreException("Password must be non-null and must not be of length 0.");
        }
        KeyEntry k = new KeyEntry();
        k.type = type;
        // A fresh random 20-byte iD later links the key to its certificate and to its password
        // information in the token.
        k.id = random(20);
        k.date = new Date();
        // Only RSA keys record a modulus length, for example 2048 for a 2048-bit modulus; other
        // types keep 0.
        k.modulusLength = key instanceof RSAKey ? ((RSAKey) key).getModulus().bitLength() : 0;
        k.chain = chain == null ? null : chain.clone();
        // Each call makes a fresh 16-byte salt, a 32-byte AES-256 content key and a one-block
        // 16-byte IV.
        byte[] salt = random(16);
        byte[] cek = random(32);
        byte[] iv = random(16);
        try {
            // The PBKDF2 parameters fix a 32-byte output with HMAC-SHA256, so derive yields a
            // 256-bit KEK for the aes256 key wrap.
            k.kdf = der(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, ITERATIONS, 32,
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))));
            // Builds EnvelopedData version 2 with one KEKRecipientInfo ([2], version 4). Its
            // identifier is the key's iD, and its encrypted key is the content key wrapped under
            // the password KEK. The content, of type data, is encrypted with AES-256-CBC under
            // that content key and IV.
            k.envelope = der(new DERSequence(new ASN1Encodable[] {new ASN1Integer(2),
                new DERSet(new DERTaggedObject(false, 2, new DERSequence(new ASN1Encodable[] {new ASN1Integer(4),
                    new DERSequence(new DEROctetString(k.id)), new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes256_wrap),
                    new DEROctetString(crypt(true, derive(k.kdf, password), null, cek))}))),
                new DERSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.data,
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)),
                    new DERTaggedObject(false, 0, new DEROctetString(crypt(true, cek, iv, key.getEncoded())))})}));
        } catch (GeneralSecurityException | IOException e) {
            throw new KeyStoreException(e);
        }
        // Replaces whatever the alias held, a certificate entry included.
        entries.put(alias, k);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Already protected key bytes are refused, because building the envelope needs the key and
        // its password.
        throw new KeyStoreException("Protected keys can only be set with their password.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // A certificate may replace a certificate entry but never a key entry.
        if (entries.get(alias) instanceof KeyEntry) {
            throw new KeyStoreException("Cannot override a key entry with a certificate.");
        }
        entries.put(alias, new CertEntry(cert, new Date()));
    }

    @Override
    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        // Copies the aliases so that the enumeration is not affected by later changes to the map.
        return Collections.enumeration(new ArrayList<>(entries.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return entries.get(alias) instanceof KeyEntry;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return entries.get(alias) instanceof CertEntry;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Checks aliases in insertion order against each entry's certificate, which for a key is
        // its chain's first. Returns the first equal one, or null.
        for (String alias : entries.keySet()) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream out, char[] password) throws IOException {
        // One pass over the entries fills four lists: password information per key, key objects,
        // certificates of key chains and certificate entries. written records the chain
        // certificates already emitted, so that each CA certificate is written once.
        ASN1EncodableVector kmi = new ASN1EncodableVector();
        ASN1EncodableVector keys = new ASN1EncodableVector();
        ASN1EncodableVector certs = new ASN1EncodableVector();
        ASN1EncodableVector trusted = new ASN1EncodableVector();
        List<Certificate> written = new ArrayList<>();
        try {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                if (e.getValue() instanceof CertEntry) {
                    // Certificate entries get a new random iD on every store, and load does not
                    // read it back.
                    trusted.add(certObject(e.getKey(), random(20), false, ((CertEntry) e.getValue()).cert));
                    continue;
                }
                KeyEntry k = (KeyEntry) e.getValue();
                // Password information pairs the key's iD with a [0] passwordInfo that holds the
                // PBKDF2 AlgorithmIdentifier; readKey finds it by the same iD.
                kmi.add(new DERSequence(new ASN1Encodable[] {new DEROctetString(k.id),
                    new DERTaggedObject(false, 0, new DERSequence(ASN1Sequence.getInstance(k.kdf)))}));
                ASN1EncodableVector typeAttrs = new ASN1EncodableVector();
                // The type attributes hold the envelope as the [2] direct-protected value, plus
                // the modulus length for RSA.
                typeAttrs.add(new DERTaggedObject(false, 2, ASN1Sequence.getInstance(k.envelope)));
                if ("RSA".equals(k.type)) {
                    typeAttrs.add(new ASN1Integer(k.modulusLength));
                }
                // The key object is its label, then CommonKeyAttributes of iD, usage flags and
                // start date, then the [1] type attributes.
                DERSequence key = new DERSequence(new ASN1Encodable[] {label(e.getKey()),
                    new DERSequence(new ASN1Encodable[] {new DEROctetString(k.id), USAGE, new DERGeneralizedTime(k.date)}),
                    new DERTaggedObject(false, 1, new DERSequence(typeAttrs))});
                // RSA stays untagged and the others take their TYPES index minus one as tag: EC
                // [0], DH [1], DSA [2].
                int type = TYPES.indexOf(k.type);
                keys.add(type == 0 ? key : new DERTaggedObject(false, type - 1, key));
                // The chain's first certificate is always written with the alias and the key's iD,
                // so load can pair it. Later ones are CA certificates written once across all
                // keys, unlabelled, with a fresh iD and the authority flag.
                for (int i = 0; k.chain != null && i < k.chain.length; i++) {
                    if (i == 0 || !written.contains(k.chain[i])) {
                        certs.add(certObject(i == 0 ? e.getKey() : null, i == 0 ? k.id : random(20), i > 0, k.chain[i]));
                        written.add(k.chain[i]);
                    }
                }
            }
            // Groups use tag 0 for private keys, 4 for certificates and 5 for trustedCertificates,
            // and empty groups are left out.
            ASN1EncodableVector objects = new ASN1EncodableVector();
            addGroup(objects, 0, keys);
            addGroup(objects, 4, certs);
            addGroup(objects, 5, trusted);
            ASN1EncodableVector token = new ASN1EncodableVector();
            // Token version 0, then keyManagementInfo [0] only when there are keys, then the
            // objects.
            token.add(new ASN1Integer(0));
            if (kmi.size() > 0) {
                token.add(new DERTaggedObject(false, 0, new DERSequence(kmi)));
            }
            token.add(new DERSequence(objects));
            out.write(der(new DERSequence(token)));
        } catch (GeneralSecurityException e) {
            // Encoding and certificate errors surface as the IOException that this method
            // declares.
            throw new IOException(e);
        }
    }

    @Override
    public void engineLoad(InputStream in, char[] password) throws IOException {
        // Entries are dropped before parsing, so a null stream leaves an empty store; the password
        // is not used.
        entries.clear();
        if (in == null) {
            return;
        }
        try {
            ASN1Sequence token = ASN1Sequence.getInstance(in.readAllBytes());
            Map<String, byte[]> kdfs = new HashMap<>();
            // Index 0 is the version. A tagged element at index 1 is keyManagementInfo, after
            // which the objects sit at index 2 instead of 1.
            int next = 1;
            if (token.getObjectAt(1) instanceof ASN1TaggedObject) {
                for (ASN1Encodable info : ASN1Sequence.getInstance((ASN1TaggedObject) token.getObjectAt(next++), false)) {
                    ASN1Sequence s = ASN1Sequence.getInstance(info);
                    // Only a [0] passwordInfo is kept, keyed by the hex of the iD because byte
                    // arrays have no value equality in a HashMap. The value is the DER of its last
                    // element, the PBKDF2 AlgorithmIdentifier that derive reads.
                    if (s.getObjectAt(1) instanceof ASN1TaggedObject && ((ASN1TaggedObject) s.getObjectAt(1)).getTagNo() == 0) {
                        ASN1Sequence pw = ASN1Sequence.getInstance((ASN1TaggedObject) s.getObjectAt(1), false);
                        kdfs.put(Hex.toHexString(ASN1OctetString.getInstance(s.getObjectAt(0)).getOctets()),
                                der(pw.getObjectAt(pw.size() - 1)));
                    }
                }
            }
            List<KeyEntry> keys = new ArrayList<>();
            List<Object[]> certs = new ArrayList<>();
            for (ASN1Encodable group : ASN1Sequence.getInstance(token.getObjectAt(next))) {
                ASN1TaggedObject g = ASN1TaggedObject.getInstance(group);
                // Each group is an explicit tag over a choice that must be [0], objects held
                // inline; any other form is refused.
                ASN1TaggedObject objects = ASN1TaggedObject.getInstance(g.getExplicitBaseObject());
                if (objects.getTagNo() != 0) {
                    throw new IOException("Only PKCS #15 objects held in the token are supported.");
                }
                for (ASN1Encodable o : ASN1Sequence.getInstance(objects, false)) {
                    // Tag 0 objects are private keys and tags 4 and 5 are certificates; objects in
                    // groups with other tags are skipped.
                    if (g.getTagNo() == 0) {
                        keys.add(readKey(o, kdfs));
                    } else if (g.getTagNo() == 4 || g.getTagNo() == 5) {
                        ASN1Sequence c = ASN1Sequence.getInstance(o);
                        ASN1Sequence attrs = ASN1Sequence.getInstance(c.getObjectAt(1));
                        // The certificate sits as [0] inside the [1] type attributes, and its DER
                        // goes through the module's certificate cache.
                        ASN1TaggedObject value = ASN1TaggedObject.getInstance(
                                ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(c.getObjectAt(2)), false).getObjectAt(0));
                        Certificate cert = CertificateCache.getCached(fipsContext, deviceTypes,
                                ByteBuffer.wrap(der(ASN1Sequence.getInstance(value, false))));
                        String alias = label(ASN1Sequence.getInstance(c.getObjectAt(0)));
                        // trustedCertificates become entries under their label. Tag 4 certificates
                        // only feed chain building, keyed by their iD, and their labels are not
                        // used.
                        if (g.getTagNo() == 5) {
                            entries.put(alias, new CertEntry(cert, new Date()));
                        } else {
                            certs.add(new Object[] {ASN1OctetString.getInstance(attrs.getObjectAt(0)).getOctets(), cert});
                        }
                    }
                }
            }
            // Chains are attached only after all groups are read, since the certificates follow
            // the keys.
            for (KeyEntry k : keys) {
                k.chain = chain(k.id, certs);
            }
        } catch (GeneralSecurityException | ParseException | RuntimeException e) {
            // Malformed ASN.1 shows up as unchecked cast or getInstance failures, so these are
            // wrapped with the parse and crypto errors into an IOException.
            throw new IOException("Invalid PKCS #15 token: " + e.getMessage(), e);
        }
    }

    private KeyEntry readKey(ASN1Encodable o, Map<String, byte[]> kdfs) throws IOException, ParseException {
        KeyEntry k = new KeyEntry();
        ASN1Sequence key;
        if (o instanceof ASN1TaggedObject) {
            // A tagged key maps tag n to TYPES index n + 1, so [2] gives DSA; a tag above 2 throws
            // and fails the load.
            k.type = TYPES.get(((ASN1TaggedObject) o).getTagNo() + 1);
            key = ASN1Sequence.getInstance((ASN1TaggedObject) o, false);
        } else {
            k.type = "RSA";
            key = ASN1Sequence.getInstance(o);
        }
        String alias = label(ASN1Sequence.getInstance(key.getObjectAt(0)));
        ASN1Sequence common = ASN1Sequence.getInstance(key.getObjectAt(1));
        k.id = ASN1OctetString.getInstance(common.getObjectAt(0)).getOctets();
        // Defaults to the load time and is replaced by the last GeneralizedTime found among the
        // common key attributes.
        k.date = new Date();
        for (ASN1Encodable a : common) {
            if (a instanceof ASN1GeneralizedTime) {
                k.date = ((ASN1GeneralizedTime) a).getDate();
            }
        }
        // The type attributes are the key object's last element, and their first entry must be
        // [2], the direct-protected envelope.
        ASN1Sequence typeAttrs = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(key.getObjectAt(key.size() - 1)), false);
        ASN1TaggedObject value = ASN1TaggedObject.getInstance(typeAttrs.getObjectAt(0));
        if (value.getTagNo() != 2) {
            throw new IOException("Only direct-protected private keys are supported.");
        }
        k.envelope = der(ASN1Sequence.getInstance(value, false));
        // An optional second integer gives the RSA modulus length; a value beyond int range throws
        // and fails the load.
        if (typeAttrs.size() > 1 && typeAttrs.getObjectAt(1) instanceof ASN1Integer) {
            k.modulusLength = ((ASN1Integer) typeAttrs.getObjectAt(1)).intValueExact();
        }
        // The password information is found through the KEK identifier of the envelope's first
        // recipient, which engineStore sets to the key's iD.
        k.kdf = kdfs.get(Hex.toHexString(ASN1OctetString.getInstance(
                ASN1Sequence.getInstance(kekRecipient(k.envelope).getObjectAt(1)).getObjectAt(0)).getOctets()));
        if (k.kdf == null) {
            throw new IOException("No password information for key " + alias);
        }
        // Entries are added here as keys are read, and engineLoad attaches their chains
        // afterwards.
        entries.put(alias, k);
        return k;
    }

    /** The certificate with the key's iD, then its issuers among the token's certificates. */
    private static Certificate[] chain(byte[] id, List<Object[]> certs) {
        List<Certificate> chain = new ArrayList<>();
        // Only the first certificate with a matching iD is taken.
        for (Object[] c : certs) {
            if (Arrays.equals((byte[]) c[0], id)) {
                chain.add((Certificate) c[1]);
                break;
            }
        }
        // Issuers are followed until a self-issued certificate, a missing issuer, or a chain
        // longer than the certificate list. With 3 certificates the chain stops at 4 entries at
        // most, which bounds loops such as two certificates issuing each other.
        while (!chain.isEmpty() && chain.size() <= certs.size()) {
            X509Certificate last = (X509Certificate) chain.get(chain.size() - 1);
            if (last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) {
                break;
            }
            Certificate issuer = null;
            for (Object[] c : certs) {
                // There is no break, so when several certificates have the issuer's subject, the
                // last one in token order is used.
                if (((X509Certificate) c[1]).getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                    issuer = (Certificate) c[1];
                }
            }
            if (issuer == null) {
                break;
            }
            chain.add(issuer);
        }
        return chain.isEmpty() ? null : chain.toArray(new Certificate[0]);
    }

    /** Unwraps the content key with the password's KEK and decrypts the PKCS #8 key. */
    private byte[] open(KeyEntry k, char[] password) throws GeneralSecurityException {
        // Only the first recipient is read. The content key is unwrapped with the password KEK,
        // and it then decrypts the [0] content with the IV from the content algorithm's
        // parameters.
        ASN1Sequence kekri = kekRecipient(k.envelope);
        // Element 2 of EnvelopedData is EncryptedContentInfo: content type, algorithm with IV,
        // then the [0] ciphertext.
        ASN1Sequence eci = ASN1Sequence.getInstance(ASN1Sequence.getInstance(k.envelope).getObjectAt(2));
        byte[] iv = ASN1OctetString.getInstance(AlgorithmIdentifier.getInstance(eci.getObjectAt(1)).getParameters()).getOctets();
        byte[] wrapped = ASN1OctetString.getInstance(kekri.getObjectAt(3)).getOctets();
        return crypt(false, crypt(false, derive(k.kdf, password), null, wrapped), iv,
                ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(eci.getObjectAt(2)), false).getOctets());
    }

    private static ASN1Sequence kekRecipient(byte[] envelope) {
        // Element 1 is the recipient set, and the first recipient's tagged content is read as an
        // implicit sequence without checking its tag number.
        ASN1Set recipients = ASN1Set.getInstance(ASN1Sequence.getInstance(envelope).getObjectAt(1));
        return ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(recipients.getObjectAt(0)), false);
    }

    /** PBKDF2 as the AlgorithmIdentifier gives it; HMAC-SHA256 or the default HMAC-SHA1, 32 bytes unless given. */
    private byte[] derive(byte[] kdf, char[] password) throws GeneralSecurityException {
        PBKDF2Params p = PBKDF2Params.getInstance(AlgorithmIdentifier.getInstance(kdf).getParameters());
        // Any PRF other than HMAC-SHA256 is run as HMAC-SHA1, the PBKDF2 default when the
        // parameters omit the PRF.
        String name = PKCSObjectIdentifiers.id_hmacWithSHA256.equals(p.getPrf().getAlgorithm()) ? "PBKDF2WithSHA256" : "PBKDF2WithSHA1";
        // The length is in bytes, so 32 asks the factory for 256 bits, and the password is encoded
        // as UTF-8.
        int len = p.getKeyLength() == null ? 32 : p.getKeyLength().intValueExact();
        return EngineFactory.getSecretKeyFactory(name, fipsContext, deviceTypes, null).engineGenerateSecret(new PBEKeySpecWithEncoding(
                password, p.getSalt(), p.getIterationCount().intValueExact(), len * 8, "UTF-8")).getEncoded();
    }

    /** AES key wrap (RFC 3394) without an IV, AES/CBC/PKCS5Padding with one, through the module. */
    private byte[] crypt(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // A null IV selects key wrap, used for the content key, and an IV selects CBC with
        // padding, used for the PKCS #8 bytes.
        SymmetricCipherEngine c = (SymmetricCipherEngine) EngineFactory.getCipher(iv == null ? "AESKeyWrapRFC3394" : "AES", fipsContext, deviceTypes);
        if (iv != null) {
            c.engineSetMode("CBC");
            c.engineSetPadding("PKCS5Padding");
        }
        // Mode 1 encrypts and 2 decrypts, the values of Cipher.ENCRYPT_MODE and DECRYPT_MODE.
        c.engineInit(encrypt ? 1 : 2, new SecretKeySpec(key, "AES"), iv == null ? null : new IvParameterSpec(iv), null);
        return c.engineDoFinal(data, 0, data.length);
    }

    private static DERSequence certObject(String alias, byte[] id, boolean authority, Certificate cert)
            throws GeneralSecurityException {
        // CommonCertificateAttributes hold the iD, then authority only when true, since DER omits
        // a BOOLEAN equal to its default FALSE.
        ASN1EncodableVector common = new ASN1EncodableVector();
        common.add(new DEROctetString(id));
        if (authority) {
            common.add(ASN1Boolean.TRUE);
        }
        // The certificate goes as [0] inside the [1] type attributes, the layout that engineLoad
        // reads back.
        return new DERSequence(new ASN1Encodable[] {label(alias), new DERSequence(common), new DERTaggedObject(false, 1,
            new DERSequence(new DERTaggedObject(false, 0, ASN1Sequence.getInstance(cert.getEncoded()))))});
    }

    private static void addGroup(ASN1EncodableVector objects, int tag, ASN1EncodableVector list) {
        if (list.size() > 0) {
            // The outer tag is explicit around the [0] objects choice, and an empty list adds
            // nothing.
            objects.add(new DERTaggedObject(true, tag, new DERTaggedObject(false, 0, new DERSequence(list))));
        }
    }

    /** CommonObjectAttributes with the label, if any. */
    private static DERSequence label(String alias) {
        return alias == null ? new DERSequence() : new DERSequence(new DERUTF8String(alias));
    }

    private static String label(ASN1Sequence common) {
        // The label is the first element only when it is a string; otherwise the result is null.
        return common.size() > 0 && common.getObjectAt(0) instanceof ASN1String
                ? ((ASN1String) common.getObjectAt(0)).getString() : null;
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        // Bytes come from the random generator of this configuration.
        SecureRandomHolder.getRandom(fipsContext).nextBytes(b);
        return b;
    }

    private static byte[] der(ASN1Encodable value) throws IOException {
        return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }
}
