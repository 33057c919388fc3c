package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.jupiter.api.Test;

/** Legacy key-pair and domain-parameter generation: explicit curves, no caller random, DSA generation data. */
class LegacyKeyGenerationTest {

    @Test
    void explicitCurveFromBerMakesKeyPairsWithoutACallerRandom() throws Exception {
        X9ECParameters curve = ECNamedCurveTable.getByName("brainpoolP256r1");
        byte[] ber = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve).getEncoded();
        JSAFE_Parameters params = JSAFE_Parameters.getInstance(ber, 0, "Java");
        assertArrayEquals(ber, params.getDERAlgorithmID());

        JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("EC", "Java");
        pair.generateInit(params, null, null);
        pair.generate();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(pair.getPublicKey().getKeyData("ECPublicKeyBER")[0]);
        X9ECParameters back = X9ECParameters.getInstance(spki.getAlgorithm().getParameters());
        assertEquals(curve.getCurve(), back.getCurve());
        assertEquals(curve.getG(), back.getG());
        assertEquals(back.getCurve().decodePoint(spki.getPublicKeyData().getBytes()),
                back.getG().multiply(new BigInteger(1, pair.getPrivateKey().getKeyData()[0])).normalize());
    }

    @Test
    void generatedDsaParametersGiveTheirSeedAndCounter() throws Exception {
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DSA", "Java");
        params.generateInit(new int[] {1024}, new SecureRandom());
        params.generate();
        int[] counter = new int[1];
        byte[][] data = params.getDSADomainParameterGenerationData(counter);
        assertEquals(6, data.length);
        assertArrayEquals(params.getParameterData(), Arrays.copyOf(data, 3));
        assertEquals(counter[0], new BigInteger(1, data[5]).intValue());
        assertEquals("SHA1", new String(data[4], "US-ASCII"));

        JSAFE_Parameters plain = JSAFE_Parameters.getInstance("DSA", "Java");
        plain.setParameterData(params.getParameterData());
        assertThrows(JSAFE_InvalidUseException.class, () -> plain.getDSADomainParameterGenerationData(counter));
    }
}
