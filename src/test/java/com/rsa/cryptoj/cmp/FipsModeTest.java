package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** A module opened on the PKCS#11 token (the stand-in) applies the policy that the context's mode picks. */
class FipsModeTest {

    @TempDir
    Path dir;

    private static boolean allows(final Executable use) throws Throwable {
        try {
            use.execute();
            return true;
        } catch (final SecurityException | InvalidKeyException e) {
            return false;
        }
    }

    /** FIPS140 refuses DES, MD5 and a 1024-bit RSA key; NON_FIPS140 allows them; FIPS140_SSL allows MD5 only. */
    @Test
    void policyFollowsTheModeOfTheContext() throws Throwable {
        final Path library = dir.resolve("token.properties");
        Files.writeString(library, "Test\\ Token=1234\n");
        final PKCS11SessionParameterSpec session = new PKCS11SessionParameterSpec(library.toString(), "Test Token",
                "1234".toCharArray());
        final KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(1024);
        final PublicKey rsa1024 = g.generateKeyPair().getPublic();
        final boolean[][] allowed = {{false, false, false}, {true, true, true}, {false, true, false}};
        for (int mode = 0; mode < allowed.length; mode++) {
            final FipsContext context = FipsContext.createContext(mode, FipsContext.ROLE_USER);
            final CryptoModule module = Pkcs11KeyUtil.openModule(context, session);
            assertEquals(allowed[mode][0], allows(() -> module.newSymmetricCipher("DES/CBC/NoPad")), "DES " + mode);
            assertEquals(allowed[mode][1], allows(() -> module.newMessageDigest("MD5")), "MD5 " + mode);
            final RsaCipher rsa = new RsaCipher.Pkcs11Pkcs1Cipher(context, null);
            assertEquals(allowed[mode][2], allows(() -> rsa.engineInit(Cipher.ENCRYPT_MODE, rsa1024, session, new SecureRandom())),
                    "RSA-1024 " + mode);
        }
    }
}
