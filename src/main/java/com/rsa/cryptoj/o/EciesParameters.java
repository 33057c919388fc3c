/*
 * Holds the DER encoding of SEC 1 ECIESParameters and provides the static encode and decode that
 * EciesCipher uses to move between module names and OIDs. Two-column tables map each digest and
 * scheme name to its OID, and lookup searches them in either direction. An instance only stores
 * bytes that decode has accepted. It has no spec form, and a ResetParameterSpec drops the stored
 * encoding.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.AbstractParameters;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.ResetParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * AlgorithmParameters "ECIES": the SEC 1 ECIESParameters (X9.63 KDF and full HMAC over one digest, and the
 * symmetric scheme). They are made by the ECIES cipher and read from an encoding; there is no spec form.
 */
public final class EciesParameters extends AbstractParameters {
    /**
     * This is the prefix for the SECG OIDs below; for example, the suffix "20.0" gives
     * "1.3.132.1.20.0".
     */
    private static final String SECG = "1.3.132.1.";
    /** Module digest names and their OIDs. */
    private static final String[][] DIGESTS = {{"SHA1", "1.3.14.3.2.26"}, {"SHA224", "2.16.840.1.101.3.4.2.4"},
        {"SHA256", "2.16.840.1.101.3.4.2.1"}, {"SHA384", "2.16.840.1.101.3.4.2.2"},
        {"SHA512", "2.16.840.1.101.3.4.2.3"}};
    /** Module ECIES cipher names and their SEC 1 scheme OIDs. */
    private static final String[][] CIPHERS = {{"XOR", SECG + "18"}, {"DESede", SECG + "19"},
        {"AES128", SECG + "20.0"}, {"AES192", SECG + "20.1"}, {"AES256", SECG + "20.2"}};
    /**
     * Null until decodeParams succeeds, and again after clear.
     */
    private byte[] encoding;

    /**
     * The context argument is not kept.
     */
    public EciesParameters(FipsContext fipsContext) {
    }

    /** The ECIESParameters of a cipher and digest given by their module names. */
    static byte[] encode(String cipher, String digest) throws IOException {
        // The digest name is found in column 0, so an unknown name raises an IOException. The same
        // NULL-parameter hash identifier is reused for both the KDF and the MAC.
        AlgorithmIdentifier hash = new AlgorithmIdentifier(new ASN1ObjectIdentifier(lookup(DIGESTS, 0, digest)),
                DERNull.INSTANCE);
        // The result is a SEQUENCE of three explicitly tagged identifiers: [0] is the KDF (SECG
        // 17.0 with the hash), [1] is the symmetric scheme, and [2] is the MAC (SECG 22 with the
        // same hash).
        return new DERSequence(new ASN1Encodable[] {
            new DERTaggedObject(0, new AlgorithmIdentifier(new ASN1ObjectIdentifier(SECG + "17.0"), hash)),
            new DERTaggedObject(1, new AlgorithmIdentifier(new ASN1ObjectIdentifier(lookup(CIPHERS, 0, cipher)))),
            new DERTaggedObject(2, new AlgorithmIdentifier(new ASN1ObjectIdentifier(SECG + "22"), hash))})
            .getEncoded("DER");
    }

    /** The module names {cipher, digest} of an encoding; SHA1 when it names no KDF, null cipher when none. */
    static String[] decode(byte[] der) throws IOException {
        try {
            // These are the defaults: an encoding with no [0] element keeps SHA1, and one with no
            // [1] element leaves the cipher null.
            String[] r = {null, "SHA1"};
            for (ASN1Encodable e : ASN1Sequence.getInstance(der)) {
                ASN1TaggedObject t = ASN1TaggedObject.getInstance(e);
                // Every element must be an explicitly tagged AlgorithmIdentifier. Tags other than
                // 0 and 1, such as the [2] MAC, are parsed but otherwise ignored.
                AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(t.getExplicitBaseObject());
                if (t.getTagNo() == 0) {
                    if (!id.getAlgorithm().getId().equals(SECG + "17.0")) {
                        throw new IOException("Only the X9.63 KDF is supported.");
                    }
                    // The digest OID is taken from the KDF's own parameters; an OID missing from
                    // DIGESTS raises lookup's IOException, which passes through unchanged.
                    r[1] = lookup(DIGESTS, 1,
                            AlgorithmIdentifier.getInstance(id.getParameters()).getAlgorithm().getId());
                } else if (t.getTagNo() == 1) {
                    r[0] = lookup(CIPHERS, 1, id.getAlgorithm().getId());
                }
            }
            return r;
        } catch (RuntimeException e) {
            throw new IOException("Invalid ECIES parameters encoding.");
        }
    }

    /**
     * The search runs in the given column and the answer comes from the other one. For example,
     * lookup(CIPHERS, 1, "1.3.132.1.20.2") gives "AES256". Matching is exact and case-sensitive.
     */
    private static String lookup(String[][] table, int column, String value) throws IOException {
        for (String[] row : table) {
            if (row[column].equals(value)) {
                return row[1 - column];
            }
        }
        throw new IOException("Unsupported ECIES algorithm: " + value);
    }

    @Override
    protected String algorithmName() {
        return "ECIES";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        // A ResetParameterSpec is the only spec accepted, and it only clears the encoding.
        if (!(spec instanceof ResetParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        clear();
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        throw new InvalidParameterSpecException("ECIES parameters have no spec form.");
    }

    @Override
    protected byte[] encodeParams() {
        return encoding.clone();
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        // The result of decode is discarded; the call only validates the bytes, and a copy is kept
        // only after decode succeeds.
        decode(paramData);
        encoding = paramData.clone();
    }

    @Override
    protected void clear() {
        encoding = null;
    }
}
