package com.rsa.cryptoj.cmp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** Reads an AlgorithmIdentifier: the shared AlgorithmId of its OID, its name and its DER parameters. */
public final class AlgorithmIdentifierParser {

    private final ASN1Node node;
    private final AlgorithmId algorithm;
    private final byte[] parameters;

    public AlgorithmIdentifierParser(final ASN1Node node) {
        this.node = node;
        try {
            final AlgorithmIdentifier ai =
                    AlgorithmIdentifier.getInstance(ASN1Primitive.fromByteArray(node.getEncoded()));
            algorithm = AlgorithmId.forOid(ai.getAlgorithm().getId());
            final ASN1Encodable p = ai.getParameters();
            // Absent parameters and an explicit NULL both become null, so getName gives either one
            // the algorithm's default name.
            parameters = p == null || p instanceof ASN1Null ? null : p.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException | IllegalArgumentException e) {
            // Bad input from either parse reaches callers as AsnParseException only.
            throw new AsnParseException("Invalid AlgorithmIdentifier", e);
        }
    }

    /** The identifier with its default parameters. */
    public AlgorithmIdentifierParser(final AlgorithmId id) {
        // The created node goes through the parsing constructor, so both constructors fill the
        // fields the same way.
        this(AlgorithmFactory.createAlgorithmIdentifier(id, null, null));
    }

    public AlgorithmId getAlgorithm() {
        return algorithm;
    }

    /** The module's name for the algorithm and its parameters, or null when unknown. */
    public String getName() {
        return AlgorithmLookup.getName(algorithm, parameters);
    }

    /** The DER parameters, or null when they are absent or NULL. */
    public byte[] getParameters() {
        return parameters;
    }

    public ASN1Node getNode() {
        return node;
    }

    @Override
    public String toString() {
        final String name = getName();
        // Falls back to the identifier's own text when the module has no name for it.
        return name != null ? name : algorithm.toString();
    }
}
