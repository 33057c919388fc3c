package com.rsa.cryptoj.cmp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS #12 PBE parameters (pkcs-12PbeParams: salt and iteration count).
 */
public final class Pkcs12Params extends PrivateKeyEntry.Params {

    public Pkcs12Params(final byte[] salt, final int iterationCount) {
        this.salt = salt;
        this.iterationCount = iterationCount;
    }

    /** From decoded pkcs-12PbeParams. */
    public Pkcs12Params(final ASN1Node params) {
        this.salt = ((BerOctetString) params.get("salt")).getValue();
        this.iterationCount = ((AsnInteger) params.get("iterations")).intValue();
    }

    /** The AlgorithmIdentifier of the store's PKCS #12 scheme (SHA-1 and 3-key DESede) with these parameters. */
    public static ASN1Node encode(final byte[] salt, final int iterationCount) throws IOException {
        return Asn1Builder.decode("AlgorithmIdentifier", new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(AlgorithmId.PKCS12_PBE.toString()),
                new PKCS12PBEParams(salt, iterationCount)).getEncoded(ASN1Encoding.DER));
    }

    @Override
    public byte[] getIv() {
        return null;
    }
}
