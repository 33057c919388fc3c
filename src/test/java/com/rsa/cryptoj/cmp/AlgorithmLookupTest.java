package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class AlgorithmLookupTest {

    private static AlgorithmIdentifier ai(final AlgorithmId id, final ASN1Encodable params) {
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(id.toString()), params);
    }

    @Test
    void namesAndParametersMapToIdentifiers() throws Exception {
        assertSame(AlgorithmLookup.find("SHA256"), AlgorithmLookup.find("SHA-256"));
        assertEquals("2.16.840.1.101.3.4.2.1", AlgorithmLookup.find("SHA-256").toString());
        assertEquals("1.2.840.113549.1.1.11", AlgorithmLookup.find("SHA256withRSA").toString());
        assertEquals("SHA512-256", AlgorithmLookup.getName(AlgorithmLookup.find("SHA-512/256"), null));
        final AlgorithmIdentifier sha256 = ai(AlgorithmLookup.find("SHA256"), DERNull.INSTANCE);
        final AlgorithmIdentifier sha384 = ai(AlgorithmLookup.find("SHA384"), DERNull.INSTANCE);
        assertEquals("RSA/ECB/OAEPWithSHA256AndMGF1Padding", AlgorithmLookup.getName(AlgorithmId.RSAES_OAEP,
                new RSAESOAEPparams(sha256, RSAESOAEPparams.DEFAULT_MASK_GEN_FUNCTION,
                        RSAESOAEPparams.DEFAULT_P_SOURCE_ALGORITHM).getEncoded()));
        assertEquals("RSA/ECB/OAEPWithSHA1AndMGF1Padding",
                AlgorithmLookup.getName(AlgorithmId.RSAES_OAEP, new DERSequence().getEncoded()));
        assertEquals("SHA384withRSAandMGF1", AlgorithmLookup.getName(AlgorithmId.RSASSA_PSS,
                new RSASSAPSSparams(sha384, RSASSAPSSparams.DEFAULT_MASK_GEN_FUNCTION, new ASN1Integer(48),
                        RSASSAPSSparams.DEFAULT_TRAILER_FIELD).getEncoded()));
        // RsaKem { KEM { { [0] KDF { kdf, digest }, [1] keyLen } }, KWS }
        final DERSequence kdf = new DERSequence(new ASN1Encodable[] {ai(AlgorithmId.RSA_KEM_KDF, null), sha256});
        final DERSequence kem = new DERSequence(new DERSequence(new ASN1Encodable[] {
            new DERTaggedObject(true, 0, kdf), new DERTaggedObject(true, 1, new ASN1Integer(256))}));
        assertEquals("RSA-KEM-KWS/AES-KWP/SSKDFwithSHA256", AlgorithmLookup.getName(AlgorithmId.RSA_KEM,
                new DERSequence(new ASN1Encodable[] {kem, ai(AlgorithmId.AES256_KWP, null)}).getEncoded()));
        assertSame(AlgorithmId.RSAES_OAEP, AlgorithmFactory.getAlgorithmId("RSA/ECB/OAEPWithSHA256AndMGF1Padding"));
        assertSame(AlgorithmId.EC, AlgorithmLookup.getKeyAlgorithm("ECDSA"));
        assertSame(AlgorithmId.DH, AlgorithmLookup.getKeyAlgorithm("DiffieHellman"));
    }

    @Test
    void parserHandsBackSharedConstantsAndDefaultParameters() throws Exception {
        final AlgorithmIdentifier rc2 = ai(AlgorithmId.RC2_WRAP, new ASN1Integer(58));
        final AlgorithmIdentifierParser p =
                new AlgorithmIdentifierParser(Asn1Builder.decode("AlgorithmIdentifier", rc2.getEncoded(), 0));
        assertSame(AlgorithmId.RC2_WRAP, p.getAlgorithm());
        assertArrayEquals(new ASN1Integer(58).getEncoded(), p.getParameters());
        final AlgorithmId rsa = AlgorithmLookup.find("SHA256withRSA");
        final AlgorithmIdentifierParser enc = new AlgorithmIdentifierParser(rsa);
        assertArrayEquals(ai(rsa, DERNull.INSTANCE).getEncoded(), enc.getNode().getEncoded());
        assertNull(enc.getParameters());
        assertEquals("SHA256withRSA", enc.getName());
        assertArrayEquals(ai(AlgorithmId.RSAES_OAEP, new DERSequence()).getEncoded(),
                AlgorithmFactory.createAlgorithmIdentifier(AlgorithmId.RSAES_OAEP, null, null).getEncoded());
    }

    @Test
    void keyAgreementReceiverDerivesWhatTheSenderUsed() {
        // The sender uses ECDH_SCHEME_5 with SHA512 and the DH schemes with SHA1 (KeyAgreeRecipientInfoImpl).
        assertSame(AlgorithmId.SHA512, AlgorithmLookup.getKdfAlgorithm(AlgorithmId.ECDH_SCHEME_5));
        assertSame(AlgorithmId.SHA1, AlgorithmLookup.getKdfAlgorithm(AlgorithmId.DH_SCHEME_2));
        assertSame(AlgorithmLookup.find("SHA256"), AlgorithmLookup.getKdfAlgorithm(AlgorithmId.ECDHC_SCHEME_3));
        for (final int bytes : new int[] {16, 24, 32}) {
            final AlgorithmId wrap = AlgorithmLookup.getWrapAlgorithm("AES", bytes);
            assertEquals(bytes * 8, AlgorithmKeySizes.getKeyBits(wrap));
            assertEquals("AES", AlgorithmLookup.getName(wrap, null));
        }
        assertSame(AlgorithmId.AES192_KW, AlgorithmLookup.getWrapAlgorithm("AES", 24));
        assertSame(AlgorithmId.RC2_WRAP, AlgorithmLookup.getWrapAlgorithm("RC2", 16));
    }
}
