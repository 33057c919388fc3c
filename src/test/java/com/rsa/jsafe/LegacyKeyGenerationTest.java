package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.jupiter.api.Test;

/**
 * Legacy key-pair and domain-parameter generation and BER: explicit curves, no caller random, DSA generation
 * data, X9.42 parameters without j, malformed input.
 */
class LegacyKeyGenerationTest {

    @Test
    void explicitCurveFromBerMakesKeyPairsWithoutACallerRandom() throws Exception {
        X9ECParameters curve = ECNamedCurveTable.getByName("brainpoolP256r1");
        // The curve is encoded as explicit parameters, not as a named OID.
        byte[] ber = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve).getEncoded();
        JSAFE_Parameters params = JSAFE_Parameters.getInstance(ber, 0, "Java");
        // The explicit curve must come back byte for byte in the DER.
        assertArrayEquals(ber, params.getDERAlgorithmID());

        JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("EC", "Java");
        // Both sizes and random are null. The curve sets the size, and generation supplies its own
        // randomness.
        pair.generateInit(params, null, null);
        pair.generate();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(pair.getPublicKey().getKeyData("ECPublicKeyBER")[0]);
        X9ECParameters back = X9ECParameters.getInstance(spki.getAlgorithm().getParameters());
        assertEquals(curve.getCurve(), back.getCurve());
        assertEquals(curve.getG(), back.getG());
        // The public point must equal G times the private scalar, which is entry 0 of the private
        // key data.
        assertEquals(back.getCurve().decodePoint(spki.getPublicKeyData().getBytes()),
                back.getG().multiply(new BigInteger(1, pair.getPrivateKey().getKeyData()[0])).normalize());
    }

    @Test
    void generatedDsaParametersGiveTheirSeedAndCounter() throws Exception {
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DSA", "Java");
        params.generateInit(new int[] {1024}, new SecureRandom());
        params.generate();
        int[] counter = new int[1];
        // The counter comes back through the one-element array and must also appear, big-endian,
        // in entry 5.
        byte[][] data = params.getDSADomainParameterGenerationData(counter);
        assertEquals(6, data.length);
        assertArrayEquals(params.getParameterData(), Arrays.copyOf(data, 3));
        assertEquals(counter[0], new BigInteger(1, data[5]).intValue());
        assertEquals("SHA1", new String(data[4], "US-ASCII"));

        JSAFE_Parameters plain = JSAFE_Parameters.getInstance("DSA", "Java");
        plain.setParameterData(params.getParameterData());
        // Parameters set from data, not generated, have no seed or counter to give.
        assertThrows(JSAFE_InvalidUseException.class, () -> plain.getDSADomainParameterGenerationData(counter));
    }

    @Test
    void x942ParametersWithASeedButNoJKeepTheirBer() throws Exception {
        // Tiny values with p = 23 = 2 * 11 + 1 and q = 11. j is null, the seed is 20 bytes and the
        // counter is 5.
        DomainParameters dh = new DomainParameters(BigInteger.valueOf(23), BigInteger.valueOf(5),
                BigInteger.valueOf(11), null, new ValidationParams(new byte[20], 5));
        byte[] ber = new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber, dh).getEncoded();
        // With j absent, the DER must still round-trip unchanged.
        assertArrayEquals(ber, JSAFE_Parameters.getInstance(ber, 0, "Java").getDERAlgorithmID());
    }

    @Test
    void malformedBerAndCurveNamesGiveJsafeExceptions() throws Exception {
        // Tag 4 is an ASN.1 OCTET STRING, not the SEQUENCE an AlgorithmIdentifier needs.
        byte[] octets = {4, 1, 0};
        assertThrows(JSAFE_InvalidParameterException.class, () -> JSAFE_Parameters.getInstance(octets, 0, "Java"));
        byte[] ed25519 = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate()
                .getEncoded();
        JSAFE_PrivateKey rsa = JSAFE_PrivateKey.getInstance("RSA", "Java");
        // An Ed25519 PKCS#8 encoding is valid BER but not an RSA key, so it must be refused as a
        // key.
        assertThrows(JSAFE_InvalidKeyException.class, () -> rsa.setKeyData("RSAPrivateKeyBER", new byte[][] {ed25519}));
        JSAFE_Parameters ec = JSAFE_Parameters.getInstance("EC", "Java");
        // "3.1" is neither a known curve name nor a usable OID.
        assertThrows(JSAFE_InputException.class, () -> ec.setParameterData(new byte[][] {"3.1".getBytes("US-ASCII")}));
    }
}
