/*
 * Registers the JsafeJCE provider and round-trips "hello" through AES-256-GCM. It then signs that
 * ciphertext with a new 2048-bit RSA key, verifies it and prints both results.
 */
import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Installs the JsafeJCE provider, seals a message with AES-GCM and signs it with RSA. */
public class Example {
    public static void main(String[] args) throws Exception {
        // Each getInstance call below names "JsafeJCE", so registration must come first.
        Security.addProvider(new JsafeJCE());

        KeyGenerator kg = KeyGenerator.getInstance("AES", "JsafeJCE");
        kg.init(256);
        SecretKey key = kg.generateKey();
        // A 12-byte nonce paired with the 128-bit tag length passed to GCMParameterSpec.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding", "JsafeJCE");
        aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal("hello".getBytes(StandardCharsets.UTF_8));
        // Decryption reuses the key and nonce; doFinal fails with an exception if the tag does not
        // match.
        aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        System.out.println("opened: " + new String(aes.doFinal(sealed), StandardCharsets.UTF_8));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "JsafeJCE");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA", "JsafeJCE");
        signer.initSign(pair.getPrivate());
        // The signed bytes are the GCM output, ciphertext followed by the 16-byte tag, so 5 + 16 =
        // 21 bytes for "hello".
        signer.update(sealed);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA", "JsafeJCE");
        verifier.initVerify(pair.getPublic());
        verifier.update(sealed);
        System.out.println("signature verifies: " + verifier.verify(signature));
    }
}
