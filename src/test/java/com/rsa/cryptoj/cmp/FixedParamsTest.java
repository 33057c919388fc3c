package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import java.math.BigInteger;
import org.junit.jupiter.api.Test;

/** The shipped DH and DSA groups are what their sizes promise. */
class FixedParamsTest {
    private final KeyBuilder kb = ModuleRegistry.getModuleFor(GlobalFipsContext.getCurrent(), DeviceType.JAVA)
            .getKeyBuilder();

    private static BigInteger big(BigNum n) {
        return new BigInteger(1, n.toOctetString());
    }

    @Test
    void dhGroupsAreSafePrimesOfTheirSize() {
        for (int bits : new int[] {512, 1024, 2048}) {
            DHParams dh = DhParamsProvider.createDhParams(kb, bits);
            BigInteger p = big(dh.getP());
            assertEquals(bits, p.bitLength());
            assertTrue(p.isProbablePrime(40) && p.shiftRight(1).isProbablePrime(40), "safe prime " + bits);
            if (dh.getQ() != null) {
                assertEquals(p.shiftRight(1), big(dh.getQ()));
            }
            assertTrue(dh.getMaxExponentLen() >= 160);
        }
        assertNull(DhParamsProvider.createDhParams(kb, 4096));
    }

    @Test
    void dsaGroupsHaveASubgroupOfOrderQ() {
        int[][] sizes = {{512, 160}, {1024, 160}, {2048, 224}, {3072, 256}};
        for (int[] s : sizes) {
            PQGParams pqg = DsaParamsProvider.createDsaParams(kb, s[0]);
            BigInteger p = big(pqg.getP());
            BigInteger q = big(pqg.getQ());
            BigInteger g = big(pqg.getG());
            assertEquals(s[0], p.bitLength());
            assertEquals(s[1], q.bitLength());
            assertTrue(q.isProbablePrime(40) && p.isProbablePrime(40));
            assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
            assertTrue(g.compareTo(BigInteger.ONE) > 0 && g.modPow(q, p).equals(BigInteger.ONE));
        }
    }
}
