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
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Arrays;
import java.util.Locale;

/**
 * A JSAFE symmetric cipher transformation: "cipher/mode/padding" (e.g. "AES/CBC/PKCS5Padding",
 * "3DES_EDE/CBC/NoPadding"), a stream cipher alone ("RC4"), or the password-based
 * "PBE/standard/digest/cipher/mode/padding" (standard PBKDF2, PKCS12, PBES1 or OpenSSL). Gives the
 * module's cipher name and the DER AlgorithmIdentifier of AES, DES, 3DES_EDE, DESX and RC4
 * ciphers. Algorithm parameters: RC2 {effective key bits}, RC5 {rounds}, PBE {key bits}; PBE
 * parameters: {iteration count}.
 */
public final class CipherSpec {
    private static final String AES_OID = "2.16.840.1.101.3.4.1.";
    private static final String[] AES_MODES = {null, "ECB", "CBC", "OFB", "CFB", null, "GCM", "CCM"};
    // OID, cipher, mode
    private static final String[][] OIDS = {{"1.3.14.3.2.6", "DES", "ECB"}, {"1.3.14.3.2.7", "DES", "CBC"},
        {"1.2.840.113549.3.7", "3DES_EDE", "CBC"}, {"1.2.840.113549.3.6", "DESX", "CBC"},
        {"1.2.840.113549.3.4", "RC4", ""}};
    private static final String[] CIPHERS = {"AES", "DES", "3DES_EDE", "DESX", "RC2", "RC5", "RC4"};

    private final CryptoModule module;
    private final String cipher;
    private final String mode;
    private final String padding;
    private final String standard;
    private final String digest;
    private final int deviceCount;
    private int[] algParams = new int[0];
    private int[] pbeParams;
    private byte[] iv;
    private int keyBytes;
    private int feedbackBits;

    private CipherSpec(CryptoModule module, String cipher, String mode, String padding, String standard,
            String digest, int deviceCount) {
        this.module = module;
        this.cipher = cipher;
        this.mode = mode.toUpperCase(Locale.ROOT);
        this.padding = padding;
        this.standard = standard;
        this.digest = digest;
        this.deviceCount = deviceCount;
        if (standard != null) {
            pbeParams = new int[] {2048};
        }
        if (!Arrays.asList(CIPHERS).contains(cipher) || modulePadding() == null
                || cipher.equals("RC4") != this.mode.isEmpty()) {
            throw new NoSuchAlgorithmException("Unsupported cipher: " + cipher + "/" + mode + "/" + padding);
        }
    }

    public static CipherSpec fromTransformation(CryptoModule module, String transformation)
            throws JSAFE_UnimplementedException {
        String[] s = TokenParser.splitPath(transformation);
        if (s.length == 6 && s[0].equalsIgnoreCase("PBE")) {
            return new CipherSpec(module, s[3], s[4], s[5], s[1], s[2], 6);
        } else if (s.length == 3) {
            return new CipherSpec(module, s[0], s[1], s[2], null, null, 3);
        } else if (s.length == 1) {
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
            String cipher = null;
            String mode = null;
            int keyBytes = 0;
            if (oid.startsWith(AES_OID)) {
                int n = Integer.parseInt(oid.substring(AES_OID.length()));
                cipher = "AES";
                mode = n % 20 < AES_MODES.length ? AES_MODES[n % 20] : null;
                keyBytes = 16 + n / 20 * 8;
            }
            for (String[] o : OIDS) {
                if (o[0].equals(oid)) {
                    cipher = o[1];
                    mode = o[2];
                }
            }
            if (mode == null) {
                throw new JSAFE_InvalidParameterException("Unsupported cipher OID " + oid);
            }
            boolean padded = mode.equals("ECB") || mode.equals("CBC");
            CipherSpec spec = new CipherSpec(module, cipher, mode, padded ? "PKCS5Padding" : "NoPadding", null, null,
                    mode.isEmpty() ? 1 : 3);
            spec.keyBytes = keyBytes;
            if (mode.equals("GCM") || mode.equals("CCM")) {
                ASN1Sequence s = ASN1Sequence.getInstance(p);
                byte[] nonce = ASN1OctetString.getInstance(s.getObjectAt(0)).getOctets();
                spec.iv = new byte[9 + nonce.length];
                spec.iv[0] = (byte) (s.size() > 1 ? ASN1Integer.getInstance(s.getObjectAt(1)).intValueExact() : 12);
                System.arraycopy(nonce, 0, spec.iv, 9, nonce.length);
            } else if (mode.equals("CFB") && p instanceof ASN1Sequence) {
                spec.iv = ASN1OctetString.getInstance(((ASN1Sequence) p).getObjectAt(0)).getOctets();
                spec.feedbackBits = ASN1Integer.getInstance(((ASN1Sequence) p).getObjectAt(1)).intValueExact();
            } else if (p instanceof ASN1OctetString) {
                spec.iv = ((ASN1OctetString) p).getOctets();
            }
            return spec;
        } catch (InvalidAlgorithmParameterException | IllegalArgumentException | ArithmeticException e) {
            throw new JSAFE_InvalidParameterException("Invalid cipher BER: " + e.getMessage());
        }
    }

    public static int nextBerOffset(byte[] ber, int offset) throws JSAFE_UnimplementedException {
        try {
            return offset + BerHelper.elementLength(ber, offset);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException("Could not read BER data.");
        }
    }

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
        String base = CipherNameResolver.resolve(cipher);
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
        return !mode.matches("CBC|CFB.*|OFB|CTR") || length == blockSize;
    }

    /** Fresh module parameters holding this spec's IV and algorithm and PBE parameters. */
    public AlgInputParams getDefaultParams() {
        AlgInputParams p = module.newAlgInputParams();
        if (iv != null) {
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
        if (p.length > (standard != null || cipher.equals("RC2") || cipher.equals("RC5") ? 1 : 0)) {
            throw new JSAFE_InvalidParameterException("Invalid algorithm parameters for " + cipher);
        }
        algParams = p.clone();
    }

    public int[] getPBEParameters() {
        return pbeParams == null ? new int[0] : pbeParams.clone();
    }

    public void setPBEParameters(int[] parameters) throws JSAFE_InvalidParameterException {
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

    /** The DER AlgorithmIdentifier of the cipher with the IV, key and feedback sizes set. */
    byte[] encodeAlgorithmId() throws JSAFE_UnimplementedException {
        String oid = null;
        if (cipher.equals("AES") && standard == null && Arrays.asList(AES_MODES).contains(mode)) {
            oid = AES_OID + ((keyBytes == 0 ? 0 : (keyBytes - 16) / 8 * 20) + Arrays.asList(AES_MODES).indexOf(mode));
        }
        for (String[] o : OIDS) {
            if (standard == null && o[1].equals(cipher) && o[2].equals(mode)) {
                oid = o[0];
            }
        }
        if (oid == null) {
            throw new JSAFE_UnimplementedException("No DER AlgorithmID for " + getAlgorithmName());
        }
        ASN1Encodable params = null;
        if (mode.equals("GCM") || mode.equals("CCM")) {
            if (iv == null || iv.length < 9) {
                throw new JSAFE_UnimplementedException("IV not set.");
            }
            params = new DERSequence(new ASN1Encodable[] {new DEROctetString(Arrays.copyOfRange(iv, 9, iv.length)),
                new ASN1Integer(iv[0])});
        } else if (mode.equals("CFB") && cipher.equals("AES") && iv != null) {
            params = new DERSequence(new ASN1Encodable[] {new DEROctetString(iv),
                new ASN1Integer(feedbackBits == 0 ? 128 : feedbackBits)});
        } else if (!isIvNotUsed() && iv != null) {
            params = new DEROctetString(iv);
        }
        return BerHelper.der(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), params).toASN1Primitive());
    }
}
