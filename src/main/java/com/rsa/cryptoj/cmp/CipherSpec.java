/*
 * Turns transformation strings and DER AlgorithmIdentifiers into a fixed cipher, mode and padding,
 * plus an optional PBE standard and digest. It also holds a mutable IV, salt, key size, feedback
 * size and integer parameter arrays. fromTransformation splits the text. fromBer first tries the
 * PBE OIDs, recursing into a PBES2 encryption scheme, then the AES arc and the fixed OID table.
 * The setters fill in what encoding needs, and encodeAlgorithmId turns the spec back into DER,
 * choosing the cipher or PBE identifier by whether a standard is set.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RC2CBCParameter;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Arrays;
import java.util.Locale;

/**
 * A JSAFE symmetric cipher transformation: "cipher/mode/padding" (e.g. "AES/CBC/PKCS5Padding",
 * "3DES_EDE/CBC/NoPadding"), a stream cipher alone ("RC4"), or the password-based
 * "PBE/standard/digest/cipher/mode/padding" (standard PBKDF2, PKCS12, PBES1 or OpenSSL). Gives the
 * module's cipher name and the DER AlgorithmIdentifier of AES, DES, 3DES_EDE, DESX, RC2, RC5 and RC4
 * ciphers and of PBE ciphers (PBES2 for PBKDF2, the PKCS #12 and PBES1 OIDs). Algorithm parameters:
 * RC2 {effective key bits}, RC5 {rounds}, PBE {key bits}; PBE parameters: {iteration count}.
 */
public final class CipherSpec {
    /**
     * Prefix of the AES OIDs; the last arc encodes both key size and mode, as decoded in fromBer
     * and built in cipherId.
     */
    private static final String AES_OID = "2.16.840.1.101.3.4.1.";
    /**
     * Indexed by the last arc modulo 20; an arc that lands on a null slot has no mode and is
     * rejected as unsupported.
     */
    private static final String[] AES_MODES = {null, "ECB", "CBC", "OFB", "CFB", null, "GCM", "CCM"};
    // OID, cipher, mode[, padding]
    private static final String[][] OIDS = {{"1.3.14.3.2.6", "DES", "ECB"}, {"1.3.14.3.2.7", "DES", "CBC"},
        {"1.2.840.113549.3.7", "3DES_EDE", "CBC"}, {"1.2.840.113549.3.6", "DESX", "CBC"},
        {"1.2.840.113549.3.4", "RC4", ""}, {"1.2.840.113549.3.2", "RC2", "CBC"},
        {"1.2.840.113549.3.9", "RC5", "CBC", "PKCS5Padding"}, {"1.2.840.113549.3.8", "RC5", "CBC", "NoPadding"}};
    // OID, standard, digest, cipher, mode, key bits (PBES1 always derives a 64-bit key)
    private static final String[][] PBE_OIDS = {{"1.2.840.113549.1.12.1.3", "PKCS12", "SHA1", "3DES_EDE", "CBC", "192"},
        {"1.2.840.113549.1.12.1.4", "PKCS12", "SHA1", "3DES_EDE", "CBC", "128"},
        {"1.2.840.113549.1.12.1.5", "PKCS12", "SHA1", "RC2", "CBC", "128"},
        {"1.2.840.113549.1.12.1.6", "PKCS12", "SHA1", "RC2", "CBC", "40"},
        {"1.2.840.113549.1.5.1", "PBES1", "MD2", "DES", "CBC", "64"}, {"1.2.840.113549.1.5.3", "PBES1", "MD5", "DES", "CBC", "64"},
        {"1.2.840.113549.1.5.4", "PBES1", "MD2", "RC2", "CBC", "64"}, {"1.2.840.113549.1.5.6", "PBES1", "MD5", "RC2", "CBC", "64"},
        {"1.2.840.113549.1.5.10", "PBES1", "SHA1", "DES", "CBC", "64"},
        {"1.2.840.113549.1.5.11", "PBES1", "SHA1", "RC2", "CBC", "64"}};
    /** The PBKDF2 PRFs: HMAC with these digests has the OID 1.2.840.113549.2.(7 + index). */
    private static final String[] PRF_DIGESTS = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SHA512-224",
        "SHA512-256"};
    /**
     * The only cipher names the constructor accepts, compared case-sensitively, so
     * "aes/CBC/PKCS5Padding" is rejected.
     */
    private static final String[] CIPHERS = {"AES", "DES", "3DES_EDE", "DESX", "RC2", "RC5", "RC4"};

    private final CryptoModule module;
    private final String cipher;
    private final String mode;
    private final String padding;
    private final String standard;
    private final String digest;
    /**
     * Token count of the form the spec came from: 6 for PBE, 3 for cipher/mode/padding, 1 for a
     * stream cipher; fromBer uses the same counts.
     */
    private final int deviceCount;
    /**
     * At most one value: PBE key bits, RC2 effective key bits or RC5 rounds, under the key that
     * getDefaultParams chooses.
     */
    private int[] algParams = new int[0];
    /**
     * Null exactly when no password standard is set; PBE specs start with one iteration count of
     * 2048.
     */
    private int[] pbeParams;
    /**
     * In the GCM and CCM layout that fromBer builds and cipherId reads, byte 0 holds the
     * parameters' integer and the nonce starts at byte 9, with bytes 1 to 8 left zero.
     */
    private byte[] iv;
    private byte[] salt;
    /**
     * Key size in bytes, 0 when unknown; fromBer sets it from the AES OID, and encoding uses it
     * for the AES OID and the RC2 default.
     */
    private int keyBytes;
    /**
     * AES CFB feedback size in bits; 0 makes the encoding write 128.
     */
    private int feedbackBits;

    private CipherSpec(CryptoModule module, String cipher, String mode, String padding, String standard,
            String digest, int deviceCount) {
        this.module = module;
        this.cipher = cipher;
        // Mode is upper-cased here, so later checks against "CBC", "GCM" and the rest ignore the
        // caller's case; cipher and padding keep theirs.
        this.mode = mode.toUpperCase(Locale.ROOT);
        this.padding = padding;
        this.standard = standard;
        this.digest = digest;
        this.deviceCount = deviceCount;
        if (standard != null) {
            pbeParams = new int[] {2048};
        }
        // Rejects unknown ciphers and paddings that modulePadding cannot map; RC4 must have an
        // empty mode and every other cipher a non-empty one.
        if (!Arrays.asList(CIPHERS).contains(cipher) || modulePadding() == null
                || cipher.equals("RC4") != this.mode.isEmpty()) {
            throw new NoSuchAlgorithmException("Unsupported cipher: " + cipher + "/" + mode + "/" + padding);
        }
    }

    public static CipherSpec fromTransformation(CryptoModule module, String transformation)
            throws JSAFE_UnimplementedException {
        String[] s = TokenParser.splitPath(transformation);
        // Six tokens starting with PBE are PBE/standard/digest/cipher/mode/padding: tokens 3 to 5
        // fill the cipher fields, tokens 1 and 2 the password fields.
        if (s.length == 6 && s[0].equalsIgnoreCase("PBE")) {
            return new CipherSpec(module, s[3], s[4], s[5], s[1], s[2], 6);
        } else if (s.length == 3) {
            return new CipherSpec(module, s[0], s[1], s[2], null, null, 3);
        } else if (s.length == 1) {
            // A single name gets an empty mode, which the constructor accepts only for RC4.
            return new CipherSpec(module, s[0], "", "NoPadding", null, null, 1);
        }
        throw new JSAFE_UnimplementedException("Invalid transformation: " + transformation);
    }

    /** The spec of the DER AlgorithmIdentifier at offset, with its IV. */
    public static CipherSpec fromBer(CryptoModule module, byte[] ber, int offset) throws JSAFE_InvalidParameterException {
        try {
            AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(BerHelper.read(ber, offset));
            String oid = id.getAlgorithm().getId();
            ASN1Encodable p = id.getParameters();
            // PBE OIDs are tried first; null means the OID is not password-based.
            CipherSpec pbe = fromPbeBer(module, oid, p);
            if (pbe != null) {
                return pbe;
            }
            String cipher = null;
            String padding = null;
            String mode = null;
            int keyBytes = 0;
            if (oid.startsWith(AES_OID)) {
                // Example: a last arc of 22 gives mode index 22 % 20 = 2 (CBC) and key bytes 16 +
                // 22 / 20 * 8 = 24.
                int n = Integer.parseInt(oid.substring(AES_OID.length()));
                cipher = "AES";
                mode = n % 20 < AES_MODES.length ? AES_MODES[n % 20] : null;
                keyBytes = 16 + n / 20 * 8;
            }
            // A matching table row overrides anything set above, and a four-column row also fixes
            // the padding.
            for (String[] o : OIDS) {
                if (o[0].equals(oid)) {
                    cipher = o[1];
                    mode = o[2];
                    padding = o.length > 3 ? o[3] : null;
                }
            }
            // A null mode covers both an unknown OID and an AES arc that lands on a null or
            // out-of-range slot; RC4's empty mode passes this check.
            if (mode == null) {
                throw new JSAFE_InvalidParameterException("Unsupported cipher OID " + oid);
            }
            // Without a table padding, ECB and CBC default to PKCS5Padding and every other mode to
            // NoPadding.
            boolean padded = mode.equals("ECB") || mode.equals("CBC");
            CipherSpec spec = new CipherSpec(module, cipher, mode, padding != null ? padding : padded ? "PKCS5Padding"
                    : "NoPadding", null, null, mode.isEmpty() ? 1 : 3);
            spec.keyBytes = keyBytes;
            if (mode.equals("GCM") || mode.equals("CCM")) {
                ASN1Sequence s = ASN1Sequence.getInstance(p);
                byte[] nonce = ASN1OctetString.getInstance(s.getObjectAt(0)).getOctets();
                // Stores the nonce from offset 9, with the sequence's integer in byte 0 (12 when
                // only the nonce is present); cipherId reverses this layout.
                spec.iv = new byte[9 + nonce.length];
                spec.iv[0] = (byte) (s.size() > 1 ? ASN1Integer.getInstance(s.getObjectAt(1)).intValueExact() : 12);
                System.arraycopy(nonce, 0, spec.iv, 9, nonce.length);
            } else if (cipher.equals("RC2") && p instanceof ASN1Sequence) {
                RC2CBCParameter r = RC2CBCParameter.getInstance(p);
                spec.iv = r.getIV();
                // A missing version means 32 effective bits; otherwise Rc2VersionCodes maps the
                // version number to bits.
                spec.algParams = new int[] {r.getRC2ParameterVersion() == null ? 32
                    : Rc2VersionCodes.toEffectiveKeyBits(r.getRC2ParameterVersion().intValueExact())};
            } else if (cipher.equals("RC2") && p instanceof ASN1OctetString) {
                // A bare octet string is the RC2 IV alone and counts as 32 effective bits;
                // cipherId writes 32 bits back in this same form.
                spec.iv = ((ASN1OctetString) p).getOctets();
                spec.algParams = new int[] {32};
            } else if (cipher.equals("RC5")) {
                // RC5 parameters are read by position: element 1 is the round count, element 2 the
                // block size, element 3 the optional IV.
                ASN1Sequence s = ASN1Sequence.getInstance(p);
                if (ASN1Integer.getInstance(s.getObjectAt(2)).intValueExact() != 64) {
                    throw new JSAFE_InvalidParameterException("Only RC5 with 64-bit blocks is supported.");
                }
                spec.algParams = new int[] {ASN1Integer.getInstance(s.getObjectAt(1)).intValueExact()};
                spec.iv = s.size() > 3 ? ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets() : null;
            } else if (mode.equals("CFB") && p instanceof ASN1Sequence) {
                // AES CFB may carry a sequence of IV and feedback size instead of a bare IV.
                spec.iv = ASN1OctetString.getInstance(((ASN1Sequence) p).getObjectAt(0)).getOctets();
                spec.feedbackBits = ASN1Integer.getInstance(((ASN1Sequence) p).getObjectAt(1)).intValueExact();
            } else if (p instanceof ASN1OctetString) {
                spec.iv = ((ASN1OctetString) p).getOctets();
            }
            return spec;
        } catch (InvalidAlgorithmParameterException | IllegalArgumentException | ArithmeticException
                | AsnParseException | NullPointerException e) {
            // Structural and numeric decoding errors all surface as
            // JSAFE_InvalidParameterException, carrying the cause's message.
            throw new JSAFE_InvalidParameterException("Invalid cipher BER: " + e.getMessage());
        }
    }

    /** The PBE spec of a PBES2, PKCS #12 or PBES1 AlgorithmIdentifier with its salt; null for other OIDs. */
    private static CipherSpec fromPbeBer(CryptoModule module, String oid, ASN1Encodable p)
            throws JSAFE_InvalidParameterException {
        CipherSpec spec = null;
        if (oid.equals(PKCSObjectIdentifiers.id_PBES2.getId())) {
            PBES2Parameters p2 = PBES2Parameters.getInstance(p);
            PBKDF2Params kdf = PBKDF2Params.getInstance(p2.getKeyDerivationFunc().getParameters());
            int prf = -1;
            // Compares the PRF OID with each OID built by prfOid; for example 1.2.840.113549.2.9
            // matches index 2, SHA256.
            for (int i = 0; i < PRF_DIGESTS.length; i++) {
                prf = kdf.getPrf().getAlgorithm().equals(prfOid(i)) ? i : prf;
            }
            if (prf < 0) {
                throw new JSAFE_InvalidParameterException("Unsupported PBKDF2 PRF " + kdf.getPrf().getAlgorithm());
            }
            // The encryption scheme is re-encoded and decoded through fromBer, so its cipher,
            // mode, padding, IV and AES key bytes follow the plain cipher rules.
            CipherSpec base = fromBer(module, BerHelper.der(p2.getEncryptionScheme().toASN1Primitive()), 0);
            spec = new CipherSpec(module, base.cipher, base.mode, base.padding, "PBKDF2", PRF_DIGESTS[prf], 6);
            spec.iv = base.iv;
            // An explicit PBKDF2 key length wins over the OID's size. Without one, AES arc 42
            // gives 16 + 2 * 8 = 32 bytes, so algParams becomes {256}; zero bytes leave algParams
            // empty.
            int bytes = kdf.getKeyLength() != null ? kdf.getKeyLength().intValueExact() : base.keyBytes;
            spec.algParams = bytes > 0 ? new int[] {bytes * 8} : new int[0];
            spec.pbeParams = new int[] {kdf.getIterationCount().intValueExact()};
            spec.salt = kdf.getSalt();
        }
        for (String[] o : PBE_OIDS) {
            if (o[0].equals(oid)) {
                // PBEParameter of PBES1 has the same fields as pkcs-12PbeParams: salt, iteration count.
                PKCS12PBEParams pp = PKCS12PBEParams.getInstance(p);
                // PKCS #12 and PBES1 schemes always use PKCS5Padding; the key bits come from the
                // table row.
                spec = new CipherSpec(module, o[3], o[4], "PKCS5Padding", o[1], o[2], 6);
                spec.algParams = new int[] {Integer.parseInt(o[5])};
                spec.pbeParams = new int[] {pp.getIterations().intValueExact()};
                spec.salt = pp.getIV();
            }
        }
        return spec;
    }

    public static int nextBerOffset(byte[] ber, int offset) throws JSAFE_UnimplementedException {
        try {
            // The offset just past the element at offset, where the next element starts.
            return offset + BerHelper.elementLength(ber, offset);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException("Could not read BER data.");
        }
    }

    /**
     * Maps the JSAFE padding name, in any case, to the module's name; null marks an unsupported
     * padding and makes the constructor throw.
     */
    private String modulePadding() {
        switch (padding.toUpperCase(Locale.ROOT)) {
            case "PKCS5PADDING": return "PKCS5Pad";
            case "NOPADDING": case "NOPAD": return "NoPad";
            case "ISO10126PADDING": return "ISO10126Pad";
            default: return null;
        }
    }

    /** The module's cipher name, e.g. "DESede/CBC/PKCS5Pad". */
    public String getAlgorithmName() {
        // Example: 3DES_EDE/CBC/PKCS5Padding resolves to "DESede/CBC/PKCS5Pad", and a
        // PBKDF2/SHA256 spec adds "PBE/PBKDF2/SHA256/" in front.
        String base = CipherNameResolver.resolve(cipher);
        // Only RC4 has an empty mode, so it never gets a mode, padding or PBE prefix.
        if (mode.isEmpty()) {
            return base;
        }
        base += "/" + mode + "/" + modulePadding();
        return standard == null ? base : "PBE/" + standard + "/" + digest + "/" + base;
    }

    public String getEncryptionAlgorithm() {
        return cipher;
    }

    /** The feedback mode; empty for a stream cipher. */
    public String getFeedbackMode() {
        return mode;
    }

    public String getPaddingScheme() {
        return padding;
    }

    public String getDigestAlgorithm() {
        return digest;
    }

    public String getPasswordStandard() {
        return standard;
    }

    /** The algorithm of the keys: "PBE" for password-based ciphers. */
    public String getKeyAlgorithm() {
        return standard == null ? cipher : "PBE";
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public boolean isLegacy() {
        return standard != null;
    }

    /** ECB and stream ciphers take no IV. */
    public boolean isIvNotUsed() {
        return mode.isEmpty() || mode.equals("ECB");
    }

    /** The chaining and counter modes need an IV of one block. */
    public boolean isIvLengthValid(int length, int blockSize) {
        // Only CBC, OFB, CTR and modes starting with CFB need the IV to equal the block size; ECB,
        // GCM, CCM and stream ciphers accept any length.
        return !mode.matches("CBC|CFB.*|OFB|CTR") || length == blockSize;
    }

    /** Fresh module parameters holding this spec's IV and algorithm and PBE parameters. */
    public AlgInputParams getDefaultParams() {
        AlgInputParams p = module.newAlgInputParams();
        if (iv != null) {
            // Cloned so that changes to the returned parameters do not reach this spec.
            p.set("iv", iv.clone());
        }
        if (algParams.length > 0) {
            p.set(standard != null ? "keyBits" : cipher.equals("RC2") ? "effectiveKeyBits" : "rounds", algParams[0]);
        }
        if (pbeParams != null) {
            p.set("iterCount", pbeParams[0]);
        }
        return p;
    }

    public int[] getAlgorithmParameters() {
        return algParams.clone();
    }

    public void setAlgorithmParameters(int[] parameters) throws JSAFE_InvalidParameterException {
        int[] p = parameters == null ? new int[0] : parameters;
        // PBE, RC2 and RC5 specs take at most one value and every other cipher none; null clears
        // the parameters.
        if (p.length > (standard != null || cipher.equals("RC2") || cipher.equals("RC5") ? 1 : 0)) {
            throw new JSAFE_InvalidParameterException("Invalid algorithm parameters for " + cipher);
        }
        algParams = p.clone();
    }

    public int[] getPBEParameters() {
        return pbeParams == null ? new int[0] : pbeParams.clone();
    }

    public void setPBEParameters(int[] parameters) throws JSAFE_InvalidParameterException {
        // Only specs with a password standard hold an iteration count, and the count must be at
        // least 1.
        if (pbeParams == null || parameters == null || parameters.length != 1 || parameters[0] < 1) {
            throw new JSAFE_InvalidParameterException("Expected one positive iteration count for a PBE cipher.");
        }
        pbeParams = parameters.clone();
    }

    void setIv(byte[] value) {
        iv = value == null ? null : value.clone();
    }

    void setKeySize(int bytes) {
        keyBytes = bytes;
    }

    void setFeedbackSize(int bits) {
        feedbackBits = bits;
    }

    byte[] getSalt() {
        return salt == null ? null : salt.clone();
    }

    void setSalt(byte[] value) {
        salt = value == null ? null : value.clone();
    }

    /** The DER AlgorithmIdentifier of the cipher with the IV, key and feedback sizes (and a PBE cipher's salt) set. */
    byte[] encodeAlgorithmId() throws JSAFE_UnimplementedException {
        // PBE specs need a salt; plain ciphers pass the stored key bytes, which pick the AES OID
        // and the RC2 default.
        return BerHelper.der((standard == null ? cipherId(keyBytes) : pbeId()).toASN1Primitive());
    }

    private static ASN1ObjectIdentifier prfOid(int index) {
        return new ASN1ObjectIdentifier("1.2.840.113549.2." + (7 + index));
    }

    private AlgorithmIdentifier pbeId() throws JSAFE_UnimplementedException {
        if (salt == null) {
            throw new JSAFE_UnimplementedException("Salt not set.");
        }
        // Key bits come from algParams, else 64 for DES, 192 for 3DES_EDE and DESX, and 128 for
        // the rest.
        int bits = algParams.length > 0 ? algParams[0] : cipher.equals("DES") ? 64 : cipher.matches("3DES_EDE|DESX") ? 192 : 128;
        int prf = Arrays.asList(PRF_DIGESTS).indexOf(digest.toUpperCase(Locale.ROOT));
        // PBKDF2 with a listed digest becomes PBES2: the key length written is bits / 8, and the
        // inner cipher identifier is built for that length.
        if (standard.equals("PBKDF2") && prf >= 0) {
            AlgorithmIdentifier enc = cipherId(bits / 8);
            return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, pbeParams[0], bits / 8,
                    new AlgorithmIdentifier(prfOid(prf), DERNull.INSTANCE))),
                new EncryptionScheme(enc.getAlgorithm(), enc.getParameters())));
        }
        // Otherwise a row must match standard, digest in any case, cipher and mode. PBES1 rows
        // ignore the key bits while PKCS12 rows need them equal, so 40-bit RC2 picks the row
        // marked 40.
        for (String[] o : PBE_OIDS) {
            if (o[1].equals(standard) && o[2].equalsIgnoreCase(digest) && o[3].equals(cipher) && o[4].equals(mode)
                    && (standard.equals("PBES1") || Integer.parseInt(o[5]) == bits)) {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier(o[0]), standard.equals("PBES1")
                        ? new PBEParameter(salt, pbeParams[0]) : new PKCS12PBEParams(salt, pbeParams[0]));
            }
        }
        throw new JSAFE_UnimplementedException("No DER AlgorithmID for " + getAlgorithmName());
    }

    private AlgorithmIdentifier cipherId(int keyLen) throws JSAFE_UnimplementedException {
        String oid = null;
        if (cipher.equals("AES") && Arrays.asList(AES_MODES).contains(mode)) {
            // Example: 32 key bytes in CBC give (32 - 16) / 8 * 20 + 2 = 42 as the last arc, the
            // inverse of fromBer's decoding; a key length of 0 uses offset 0.
            oid = AES_OID + ((keyLen == 0 ? 0 : (keyLen - 16) / 8 * 20) + Arrays.asList(AES_MODES).indexOf(mode));
        }
        // Table rows override the AES result; a row with a padding column matches only that
        // padding, which picks between the two RC5 rows.
        for (String[] o : OIDS) {
            if (o[1].equals(cipher) && o[2].equals(mode) && (o.length < 4 || o[3].equalsIgnoreCase(padding))) {
                oid = o[0];
            }
        }
        if (oid == null) {
            throw new JSAFE_UnimplementedException("No DER AlgorithmID for " + getAlgorithmName());
        }
        ASN1Encodable params = null;
        if (mode.equals("GCM") || mode.equals("CCM")) {
            // GCM and CCM need the IV in fromBer's layout, with at least byte 0 and the 8 bytes
            // before the nonce.
            if (iv == null || iv.length < 9) {
                throw new JSAFE_UnimplementedException("IV not set.");
            }
            params = new DERSequence(new ASN1Encodable[] {new DEROctetString(Arrays.copyOfRange(iv, 9, iv.length)),
                new ASN1Integer(iv[0])});
        } else if (mode.equals("CFB") && cipher.equals("AES") && iv != null) {
            params = new DERSequence(new ASN1Encodable[] {new DEROctetString(iv),
                new ASN1Integer(feedbackBits == 0 ? 128 : feedbackBits)});
        } else if (cipher.equals("RC2") && iv != null) {
            // Without explicit effective bits, the key bits are used, capped at 1024; 16 key bytes
            // give 128.
            int bits = algParams.length > 0 ? algParams[0] : Math.min(keyLen * 8, 1024);
            // 32 bits are written as the bare IV, matching how fromBer reads a bare octet string.
            params = bits == 32 ? new DEROctetString(iv) : new RC2CBCParameter(Rc2VersionCodes.toVersion(bits), iv);
        } else if (cipher.equals("RC5")) {
            // Fields are version 16, rounds, 64-bit blocks and the optional IV; PBE specs always
            // write 12 rounds because their algParams hold key bits.
            ASN1Encodable[] f = {new ASN1Integer(16), new ASN1Integer(standard == null && algParams.length > 0
                ? algParams[0] : 12), new ASN1Integer(64), iv == null ? null : new DEROctetString(iv)};
            // Without an IV the trailing null slot is dropped, leaving three fields.
            params = new DERSequence(iv == null ? Arrays.copyOf(f, 3) : f);
        } else if (!isIvNotUsed() && iv != null) {
            params = new DEROctetString(iv);
        }
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), params);
    }
}
