package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** EC keys on explicit prime and binary curves keep their curve through the key factory; bad curves are refused. */
class EcExplicitCurveKeyFactoryTest {

    @Test
    void explicitCurveKeysGiveBackTheirParametersAndEncoding() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC", new JsafeJCE());
        for (String name : new String[] {"brainpoolP256r1", "sect163k1"}) {
            ECParameterSpec spec = EC5Util.convertToSpec(ECNamedCurveTable.getByName(name));
            ECPublicKey key = (ECPublicKey) factory.generatePublic(new ECPublicKeySpec(spec.getGenerator(), spec));
            ECParameterSpec back = key.getParams();
            assertEquals(spec.getCurve(), back.getCurve(), name);
            assertEquals(spec.getGenerator(), back.getGenerator(), name);
            assertEquals(spec.getOrder(), back.getOrder(), name);
            assertEquals(spec.getCofactor(), back.getCofactor(), name);

            byte[] der = key.getEncoded();
            ECPublicKey bc = (ECPublicKey) KeyFactory.getInstance("EC", new BouncyCastleProvider())
                    .generatePublic(new X509EncodedKeySpec(der));
            assertEquals(spec.getGenerator(), bc.getW(), name);
            assertArrayEquals(der, factory.generatePublic(new X509EncodedKeySpec(der)).getEncoded(), name);
        }
        ECParameterSpec spec = EC5Util.convertToSpec(ECNamedCurveTable.getByName("brainpoolP256r1"));
        EllipticCurve c = spec.getCurve();
        EllipticCurve composite = new EllipticCurve(
                new ECFieldFp(((ECFieldFp) c.getField()).getP().multiply(BigInteger.valueOf(3))), c.getA(), c.getB());
        ECParameterSpec bad = new ECParameterSpec(composite, spec.getGenerator(), spec.getOrder(), spec.getCofactor());
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new ECPublicKeySpec(spec.getGenerator(), bad)));
    }
}
