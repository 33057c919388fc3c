/*
 * Tests key pair generation through the toolkit's key pair object on two kinds of crypto module.
 * The first test generates RSA keys on the software device and signs and verifies through a module
 * from the registry for the current FIPS context. It also round-trips both keys through their BER
 * forms. The second test opens a token session module from a temporary token file, generates the
 * pair on it with signing-only private key attributes, and signs and verifies through that module.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Signature;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.Pkcs11KeyUtil;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSAFE_KeyPairTest {
    /**
     * One generator serves as the random source for every key generation in this class.
     */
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
        // The toolkit key is converted for the module it will be used on, so the signature engine
        // and the key come from the same module.
        signer.initSign(priv.toPrivateKey(module));
        signer.update(message);
        byte[] sig = signer.sign();
        Signature verifier = module.newSignature("SHA256/RSA");
        verifier.initVerify(pub.toPublicKey(module));
        verifier.update(message);
        assertTrue(verifier.verify(sig));
        // The verifier is re-initialised before the second message so it starts with no data from
        // the first check.
        verifier.initVerify(pub.toPublicKey(module));
        verifier.update("another message".getBytes());
        assertFalse(verifier.verify(sig));

        byte[] ber = priv.getKeyData("RSAPrivateKeyBER")[0];
        // Builds a private key from the first BER blob at offset 0; equal key data shows the
        // encoding carries every component.
        JSAFE_PrivateKey back = JSAFE_PrivateKey.getInstance(ber, 0, "Java");
        assertArrayEquals(priv.getKeyData(), back.getKeyData());
        JSAFE_PublicKey pubBack = pair.getPublicKey();
        // The public key is restored from its BER form and compared with the original key's data.
        pubBack.setKeyData("RSAPublicKeyBER", pub.getKeyData("RSAPublicKeyBER"));
        assertArrayEquals(pub.getKeyData(), pubBack.getKeyData());
        // An empty key-size array must be refused with JSAFE_InvalidParameterException rather than
        // falling back to a default.
        assertThrows(JSAFE_InvalidParameterException.class, () -> pair.generateInit(null, new int[0], rng));
    }

    @Test
    void rsaKeyPairOnASessionIsGeneratedOnItsTokenAndSigns(@TempDir Path dir) throws Exception {
        Path library = dir.resolve("token.properties");
        // The file path becomes the session spec's library argument, alongside the same token
        // label and PIN.
        Files.writeString(library, "Test\\ Token=1234\n");
        CryptoModule token = Pkcs11KeyUtil.openModule(GlobalFipsContext.getCurrent(),
                new PKCS11SessionParameterSpec(library.toString(), "Test Token", "1234".toCharArray()));
        // The module is supplied through a lambda that returns the already opened session, so
        // generation runs on that token.
        JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("RSA", () -> token);
        // The private key is marked for digital signatures only, which matches the use the test
        // makes of it.
        pair.setPrivateKeyAttributes(new JSAFE_KeyAttributes(0, JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE, 0, 0));
        pair.generateInit(null, new int[] {2048}, rng);
        pair.generate();
        // The private key reports the PKCS11 device, showing it was created on the token and not
        // in software.
        assertEquals("PKCS11", pair.getPrivateKey().getDevice());

        byte[] message = "signed on the token".getBytes();
        Signature signer = token.newSignature("SHA256/RSA");
        signer.initSign(pair.getPrivateKey().toPrivateKey(token));
        signer.update(message);
        Signature verifier = token.newSignature("SHA256/RSA");
        verifier.initVerify(pair.getPublicKey().toPublicKey(token));
        verifier.update(message);
        // sign is called inside the verify argument, so the signature is produced before
        // verification begins.
        assertTrue(verifier.verify(signer.sign()));
    }
}
