/*
 * Converts module asymmetric keys to and from encoded PrivateKeyInfo and SubjectPublicKeyInfo and
 * to and from flat component arrays. encode picks the structure by the key's interface and builds
 * the AlgorithmIdentifier from algorithmOf and paramsOf. decode and decodePublic go the other way:
 * they take the algorithm name and domain parameters from that identifier and build the key with
 * the module's KeyBuilder. parse, parsePublic and toKeyData share the component layout in the
 * class comment, so toKeyData produces the arrays parse reads. Failures surface as the module's
 * unchecked InvalidAlgorithmParameterException, except in decodeKeyType, which throws
 * JSAFE_InvalidKeyException.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Asymmetric keys of a module as PKCS #8 PrivateKeyInfo / X.509 SubjectPublicKeyInfo BER and as
 * component arrays. Components: RSA {n, e, d, p, q, dP, dQ, qInv} or {n, d} (private), {n, e}
 * (public); DSA and DH {p, q, g, x or y}, q empty when absent; EC {d} or {04||X||Y}, then the
 * curve name.
 */
public final class KeyDecoder {
    private KeyDecoder() {
    }

    /** As encode(key); the algorithm name some callers pass is not needed. */
    public static byte[] encode(Key key, String algorithm) {
        // This overload and the next ignore the algorithm name, because the key's own interface
        // decides the encoding.
        return encode(key);
    }

    public static byte[] encode(String algorithm, Key key) {
        return encode(key);
    }

    /** PrivateKeyInfo of a private key, SubjectPublicKeyInfo of a public key. */
    public static byte[] encode(Key key) {
        // For RSA, paramsOf gives null; for DSA, DH and EC, the key's domain parameters go into
        // the AlgorithmIdentifier.
        AlgorithmIdentifier id = DhParamBerEncoder.algorithmId(algorithmOf(key), paramsOf(key));
        try {
            if (key instanceof RSAPrivateKey) {
                RSAPrivateKey k = (RSAPrivateKey) key;
                boolean crt = k.hasCRTInfo();
                // A key without CRT information is written with zero for e, p, q, dP, dQ and qInv.
                // decode recognises that form by a zero prime1 and rebuilds the two-component key,
                // so {n, d} round-trips.
                BigInteger zero = BigInteger.ZERO;
                return new PrivateKeyInfo(id, new org.bouncycastle.asn1.pkcs.RSAPrivateKey(big(k.getN()),
                        crt ? big(k.getE()) : zero, big(k.getD()), crt ? big(k.getP()) : zero,
                        crt ? big(k.getQ()) : zero, crt ? big(k.getExpP()) : zero, crt ? big(k.getExpQ()) : zero,
                        crt ? big(k.getCoeff()) : zero)).getEncoded();
            } else if (key instanceof ECPrivateKey) {
                ECPrivateKey k = (ECPrivateKey) key;
                // The order's bit length sets the fixed octet length of d (256 bits gives 32
                // bytes). The inner parameters are left out, so the curve travels only in the
                // AlgorithmIdentifier.
                return new PrivateKeyInfo(id, new org.bouncycastle.asn1.sec.ECPrivateKey(
                        k.getParams().getOrder().getBitLength(), big(k.getD()), null)).getEncoded();
            } else if (key instanceof PrivateKey) {
                // Any other private key, DSA or DH, is encoded as a bare INTEGER of x.
                return new PrivateKeyInfo(id, new ASN1Integer(big(value(key)))).getEncoded();
            } else if (key instanceof RSAPublicKey) {
                RSAPublicKey k = (RSAPublicKey) key;
                return new SubjectPublicKeyInfo(id, new org.bouncycastle.asn1.pkcs.RSAPublicKey(big(k.getN()),
                        big(k.getE()))).getEncoded();
            } else if (key instanceof ECPublicKey) {
                // The encoded public point becomes the BIT STRING content as is.
                return new SubjectPublicKeyInfo(id, ((ECPublicKey) key).getPublicPoint().getEncoded()).getEncoded();
            }
            // Only DSA and DH public keys reach this line, encoded as an INTEGER of y taken from
            // value().
            return new SubjectPublicKeyInfo(id, new ASN1Integer(big(value(key)))).getEncoded();
        } catch (IOException e) {
            // The encoding IOException is rethrown unchecked with its message only.
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    /** Decodes the PrivateKeyInfo at offset. */
    public static PrivateKey decode(byte[] ber, int offset, CryptoModule module) {
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(BerHelper.read(ber, offset));
            KeyBuilder kb = module.getKeyBuilder();
            AlgorithmIdentifier id = info.getPrivateKeyAlgorithm();
            // Domain parameters are built before the switch, so the EC, DSA and DH branches take
            // them from the AlgorithmIdentifier rather than from the key body.
            DomainParams params = DhParamBerEncoder.toParams(id, kb);
            ASN1Encodable v = info.parsePrivateKey();
            // Any algorithm name other than RSA, DSA or EC, including X942DH, is decoded as DH.
            switch (DhParamBerEncoder.nameOf(id.getAlgorithm())) {
                case "RSA":
                    org.bouncycastle.asn1.pkcs.RSAPrivateKey r = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(v);
                    // A zero prime1 marks the {n, d} form that encode writes for keys without CRT
                    // information.
                    if (r.getPrime1().signum() == 0) {
                        return kb.newRSAPrivateKey(bytes(r.getModulus()), bytes(r.getPrivateExponent()));
                    }
                    return kb.newRSAPrivateKey(bytes(r.getModulus()), bytes(r.getPublicExponent()),
                            bytes(r.getPrivateExponent()), bytes(r.getPrime1()), bytes(r.getPrime2()),
                            bytes(r.getExponent1()), bytes(r.getExponent2()), bytes(r.getCoefficient()), null);
                case "DSA":
                    return kb.newDSAPrivateKey(integer(v), (PQGParams) params);
                case "EC":
                    // getKey returns d; any parameters inside the ECPrivateKey structure are
                    // ignored in favour of the identifier's.
                    return kb.newECPrivateKey(bytes(org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(v).getKey()),
                            (ECParams) params);
                default:
                    return kb.newDHPrivateKey(integer(v), (PQGParams) params);
            }
        } catch (IOException | IllegalArgumentException | ClassCastException | NullPointerException
                | NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException("Invalid private key BER: " + e.getMessage());
        }
    }

    /**
     * Same result as decode.
     */
    public static PrivateKey decodeKey(byte[] ber, int offset, CryptoModule module) {
        return decode(ber, offset, module);
    }

    /** Decodes the SubjectPublicKeyInfo at offset. */
    public static PublicKey decodePublic(byte[] ber, int offset, CryptoModule module) {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(BerHelper.read(ber, offset));
            KeyBuilder kb = module.getKeyBuilder();
            AlgorithmIdentifier id = info.getAlgorithm();
            DomainParams params = DhParamBerEncoder.toParams(id, kb);
            switch (DhParamBerEncoder.nameOf(id.getAlgorithm())) {
                case "RSA":
                    org.bouncycastle.asn1.pkcs.RSAPublicKey r = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(
                            info.parsePublicKey());
                    return kb.newRSAPublicKey(bytes(r.getModulus()), bytes(r.getPublicExponent()));
                case "DSA":
                    return kb.newDSAPublicKey(integer(info.parsePublicKey()), (PQGParams) params);
                case "EC":
                    byte[] point = info.getPublicKeyData().getBytes();
                    // decodeOctetPair splits the point into X and Y. A null result, which
                    // parsePublic treats as a compressed point, fails at xy[0] with
                    // NullPointerException, and the catch below reports it as invalid BER.
                    byte[][] xy = ByteArrayUtil.decodeOctetPair(point);
                    return kb.newECPublicKey(xy[0], xy[1], (ECParams) params);
                default:
                    return kb.newDHPublicKey(integer(info.parsePublicKey()), (PQGParams) params);
            }
        } catch (IOException | IllegalArgumentException | ClassCastException | NullPointerException e) {
            throw new InvalidAlgorithmParameterException("Invalid public key BER: " + e.getMessage());
        }
    }

    /** "RSA", "DSA", "DH" or "EC": the algorithm of the key info BER at offset. */
    public static String decodeKeyType(byte[] ber, int offset, boolean isPublic) throws JSAFE_InvalidKeyException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(BerHelper.read(ber, offset));
            // The AlgorithmIdentifier is element 0 of a SubjectPublicKeyInfo but element 1 of a
            // PrivateKeyInfo, which starts with its version.
            AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(seq.getObjectAt(isPublic ? 0 : 1));
            String name = DhParamBerEncoder.nameOf(id.getAlgorithm());
            // X942DH is reported as DH, so callers only ever see the four names listed above.
            return name.equals("X942DH") ? "DH" : name;
        } catch (RuntimeException e) {
            throw new JSAFE_InvalidKeyException("Cannot read the key type: " + e.getMessage());
        }
    }

    /** The total length of the BER element at offset; the trailing arguments may be null. */
    public static int decodeLength(byte[] ber, int offset, int[] tagOut, int[] headerOut, int[] contentOut,
            int[] endOut) {
        // h[0] is the absolute offset where the content starts and h[1] is the content length. A
        // SEQUENCE 30 82 01 00 at offset 10 gives h = {14, 256}, so the header is 4, the total 260
        // and the end 270.
        int[] h = BerHelper.header(ber, offset);
        int total = h[0] - offset + h[1];
        set(tagOut, ber[offset] & 0xff);
        set(headerOut, h[0] - offset);
        set(contentOut, h[1]);
        set(endOut, offset + total);
        return total;
    }

    private static void set(int[] out, int v) {
        if (out != null) {
            out[0] = v;
        }
    }

    /** Builds a private key from its components (see the class comment). */
    public static PrivateKey parse(String algorithm, byte[][] data, CryptoModule module) {
        KeyBuilder kb = module.getKeyBuilder();
        // For RSA, any count other than 2 is checked against 8, so a 3-element array fails with
        // "expected 8". EC needs 2 elements; DSA and DH need 4.
        check(data, algorithm.equals("RSA") ? (data != null && data.length == 2 ? 2 : 8) : algorithm.equals("EC") ? 2 : 4);
        switch (algorithm) {
            case "RSA":
                return data.length == 2 ? kb.newRSAPrivateKey(data[0], data[1])
                        : kb.newRSAPrivateKey(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], null);
            case "EC":
                // The second EC element is the curve name as ASCII, which the key builder resolves
                // to curve parameters.
                return kb.newECPrivateKey(data[0], kb.newECParams(new String(data[1], StandardCharsets.US_ASCII)));
            case "DSA":
                // DSA order is {p, q, g, x}; the empty and zero arguments leave the parameter
                // generation inputs unset.
                return kb.newDSAPrivateKey(data[3], kb.newDSAParams(data[0], data[1], data[2], null, 0, null));
            default:
                // newDHParams takes p, g, then an optional q, so data[2] comes before data[1]. An
                // empty q becomes null.
                return kb.newDHPrivateKey(data[3], kb.newDHParams(data[0], data[2], opt(data[1]), 0));
        }
    }

    /** Builds a public key from its components (see the class comment). */
    public static PublicKey parsePublic(String algorithm, byte[][] data, CryptoModule module) {
        KeyBuilder kb = module.getKeyBuilder();
        // Public RSA and EC keys take 2 elements, DSA and DH take 4; the layout otherwise matches
        // parse.
        check(data, algorithm.equals("RSA") || algorithm.equals("EC") ? 2 : 4);
        switch (algorithm) {
            case "RSA":
                return kb.newRSAPublicKey(data[0], data[1]);
            case "EC":
                byte[][] xy = ByteArrayUtil.decodeOctetPair(data[0]);
                // decodeOctetPair returns null for a point it cannot split into X and Y, which is
                // rejected here with an explicit message.
                if (xy == null) {
                    throw new InvalidAlgorithmParameterException("EC point must be uncompressed");
                }
                return kb.newECPublicKey(xy[0], xy[1], kb.newECParams(new String(data[1], StandardCharsets.US_ASCII)));
            case "DSA":
                return kb.newDSAPublicKey(data[3], kb.newDSAParams(data[0], data[1], data[2], null, 0, null));
            default:
                return kb.newDHPublicKey(data[3], kb.newDHParams(data[0], data[2], opt(data[1]), 0));
        }
    }

    /** The components of a key (see the class comment). */
    public static byte[][] toKeyData(Key key) {
        if (key instanceof RSAPrivateKey) {
            RSAPrivateKey k = (RSAPrivateKey) key;
            // The arrays come out in the order parse and parsePublic read them, so feeding them
            // back rebuilds an equivalent key.
            return k.hasCRTInfo() ? new byte[][] {oct(k.getN()), oct(k.getE()), oct(k.getD()), oct(k.getP()),
                oct(k.getQ()), oct(k.getExpP()), oct(k.getExpQ()), oct(k.getCoeff())}
                : new byte[][] {oct(k.getN()), oct(k.getD())};
        } else if (key instanceof RSAPublicKey) {
            return new byte[][] {oct(((RSAPublicKey) key).getN()), oct(((RSAPublicKey) key).getE())};
        } else if (key instanceof ECPrivateKey || key instanceof ECPublicKey) {
            ECParams p = (ECParams) paramsOf(key);
            byte[] curve = p.getCurveName() == null ? new byte[0] : p.getCurveName().getBytes(StandardCharsets.US_ASCII);
            // A private key contributes d; a public key contributes its encoded point, which
            // parsePublic splits again.
            byte[] v = key instanceof ECPrivateKey ? oct(((ECPrivateKey) key).getD())
                    : ((ECPublicKey) key).getPublicPoint().getEncoded();
            return new byte[][] {v, curve};
        }
        // Every key that is not RSA or EC is treated as DSA or DH with PQGParams. A missing q is
        // written as an empty array, which opt turns back into null for DH.
        PQGParams p = (PQGParams) paramsOf(key);
        return new byte[][] {oct(p.getP()), p.getQ() == null ? new byte[0] : oct(p.getQ()), oct(p.getG()),
            oct(value(key))};
    }

    /** The domain parameters of a DSA, DH or EC key; null for RSA. */
    public static DomainParams paramsOf(Key key) {
        // Returns null for RSA keys and for any other key type.
        if (key instanceof DSAPrivateKey) {
            return ((DSAPrivateKey) key).getParams();
        } else if (key instanceof DSAPublicKey) {
            return ((DSAPublicKey) key).getParams();
        } else if (key instanceof DHPrivateKey) {
            return ((DHPrivateKey) key).getParams();
        } else if (key instanceof DHPublicKey) {
            return ((DHPublicKey) key).getParams();
        } else if (key instanceof ECPrivateKey) {
            return ((ECPrivateKey) key).getParams();
        } else if (key instanceof ECPublicKey) {
            return ((ECPublicKey) key).getParams();
        }
        return null;
    }

    /** The private value of a DSA, DH or EC key: x or d. */
    static BigNum value(Key key) {
        // Despite the method comment, public DSA and DH keys yield y. Any key not matched here is
        // cast to ECPrivateKey, so an EC public or RSA key throws ClassCastException; encode never
        // sends EC public keys here.
        if (key instanceof DSAPrivateKey) {
            return ((DSAPrivateKey) key).getX();
        } else if (key instanceof DSAPublicKey) {
            return ((DSAPublicKey) key).getY();
        } else if (key instanceof DHPrivateKey) {
            return ((DHPrivateKey) key).getX();
        } else if (key instanceof DHPublicKey) {
            return ((DHPublicKey) key).getY();
        }
        return ((ECPrivateKey) key).getD();
    }

    private static String algorithmOf(Key key) {
        if (key instanceof RSAPrivateKey || key instanceof RSAPublicKey) {
            return "RSA";
        } else if (key instanceof DSAPrivateKey || key instanceof DSAPublicKey) {
            return "DSA";
        }
        // Any key that is not RSA, DSA or EC is named DH.
        return key instanceof ECPrivateKey || key instanceof ECPublicKey ? "EC" : "DH";
    }

    private static void check(byte[][] data, int length) {
        // A null array gets the same message as a wrong element count.
        if (data == null || data.length != length) {
            throw new InvalidAlgorithmParameterException("Invalid key data length, expected " + length);
        }
    }

    private static byte[] opt(byte[] b) {
        // Both null and a zero-length array mean the component is absent.
        return b == null || b.length == 0 ? null : b;
    }

    private static byte[] integer(ASN1Encodable v) {
        return bytes(ASN1Integer.getInstance(v).getValue());
    }

    private static BigInteger big(BigNum n) {
        // Signum 1 reads the octets as unsigned, so {0x80} becomes 128, not -128.
        return new BigInteger(1, n.toOctetString());
    }

    private static byte[] bytes(BigInteger v) {
        return ByteUtils.toBytes(v);
    }

    private static byte[] oct(BigNum n) {
        return n.toOctetString();
    }
}
