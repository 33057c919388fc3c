package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Signature;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

class JSAFE_KeyPairTest {
    private final SecureRandom rng = new SecureRandom();

    @Test
    void rsaKeyPairSignsThroughTheModuleAndItsPrivateKeyBerReadsBack() throws Exception {
        JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("RSA", "Java");
        pair.generateInit(null, new int[] {2048}, rng);
        pair.generate();
        JSAFE_PrivateKey priv = pair.getPrivateKey();
        JSAFE_PublicKey pub = pair.getPublicKey();

        CryptoModule module = ModuleRegistry.getModuleFor(GlobalFipsContext.getCurrent(), DeviceType.JAVA);
        byte[] message = "signed through the module".getBytes();
        Signature signer = module.newSignature("SHA256/RSA");
        signer.initSign(priv.toPrivateKey(module));
        signer.update(message);
        byte[] sig = signer.sign();
        Signature verifier = module.newSignature("SHA256/RSA");
        verifier.initVerify(pub.toPublicKey(module));
        verifier.update(message);
        assertTrue(verifier.verify(sig));
        verifier.initVerify(pub.toPublicKey(module));
        verifier.update("another message".getBytes());
        assertFalse(verifier.verify(sig));

        byte[] ber = priv.getKeyData("RSAPrivateKeyBER")[0];
        JSAFE_PrivateKey back = JSAFE_PrivateKey.getInstance(ber, 0, "Java");
        assertArrayEquals(priv.getKeyData(), back.getKeyData());
        JSAFE_PublicKey pubBack = pair.getPublicKey();
        pubBack.setKeyData("RSAPublicKeyBER", pub.getKeyData("RSAPublicKeyBER"));
        assertArrayEquals(pub.getKeyData(), pubBack.getKeyData());
        assertThrows(JSAFE_InvalidParameterException.class, () -> pair.generateInit(null, new int[0], rng));
    }
}
