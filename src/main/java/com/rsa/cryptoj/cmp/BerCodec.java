/*
 * Reads and writes the AlgorithmIdentifier of a DH or ECDH key agreement. decodeAgreement turns
 * identifier DER into an immutable holder of the agreement name and optional domain parameters,
 * checked through the given module's key builder. encodeAlgorithmId goes the other way, delegating
 * to DhParamBerEncoder when parameter data is given and writing a bare identifier otherwise.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** Key agreement AlgorithmIdentifiers: DH (PKCS #3 or X9.42) and ECDH (id-ecPublicKey). */
public final class BerCodec {
    /**
     * Only "DH" or "ECDH", as decodeAgreement sets it.
     */
    private final String algorithmName;
    private final DomainParams domainParams;

    private BerCodec(String algorithmName, DomainParams domainParams) {
        this.algorithmName = algorithmName;
        this.domainParams = domainParams;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    /** The parameters of the identifier, or null when it has none. */
    public DomainParams getDomainParams() {
        return domainParams;
    }

    /**
     * The offset just after the element at offset, as CipherSpec computes it.
     */
    public static int nextOffset(byte[] ber, int offset) throws JSAFE_UnimplementedException {
        return CipherSpec.nextBerOffset(ber, offset);
    }

    public static BerCodec decodeAgreement(byte[] ber, int offset, CryptoModule module)
            throws JSAFE_InvalidParameterException {
        try {
            AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(BerHelper.read(ber, offset));
            // Names ending in "DH" and the name "EC" are accepted; "EC" is reported as "ECDH" and
            // every other accepted name as "DH".
            String name = DhParamBerEncoder.nameOf(id.getAlgorithm());
            if (!name.endsWith("DH") && !name.equals("EC")) {
                throw new JSAFE_InvalidParameterException("Not a key agreement algorithm: " + name);
            }
            // An identifier without parameters yields null domain parameters rather than an error;
            // parameter and parse failures are rethrown as JSAFE_InvalidParameterException.
            DomainParams params = id.getParameters() == null ? null
                    : DhParamBerEncoder.toParams(id, module.getKeyBuilder());
            return new BerCodec(name.equals("EC") ? "ECDH" : "DH", params);
        } catch (InvalidAlgorithmParameterException | IllegalArgumentException e) {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    /** The identifier of a DH or ECDH agreement; empty parameter data gives none. */
    public static byte[] encodeAlgorithmId(String algorithm, byte[][] params) throws JSAFE_UnimplementedException {
        try {
            // Null or zero-length params fall through to a bare identifier: "DH" gets
            // dhKeyAgreement, any name starting with "ECDH" gets id-ecPublicKey, and any other
            // name, such as "EC", ends in JSAFE_UnimplementedException.
            if (params != null && params.length > 0) {
                return DhParamBerEncoder.encode(algorithm, params);
            } else if (algorithm.equals("DH")) {
                return BerHelper.der(new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement).toASN1Primitive());
            } else if (algorithm.startsWith("ECDH")) {
                return BerHelper.der(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey).toASN1Primitive());
            }
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException(e);
        }
        throw new JSAFE_UnimplementedException("No algorithm identifier for " + algorithm);
    }
}
