package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's key stores: PKCS12 with files of openssl, CaseExactPKCS12 and PKCS15. */
class Pkcs12KeyStoreTest {

    /** openssl pkcs12 -export of an EC P-256 key with its certificate and CA, alias Key1, password pw: PBES2 (AES-256, PBKDF2-SHA256) and 3DES. */
    private static final String PBES2 = "MIIGNQIBAzCCBesGCSqGSIb3DQEHAaCCBdwEggXYMIIF1DCCBHIGCSqGSIb3DQEHBqCCBGMwggRfAgEAMIIEWAYJKoZIhvcNAQcBMFcGCSqGSIb3DQEFDTBKMCkGCSqGSIb3DQEFDDAcBAiqdS7zGhIGWgICCAAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEG8+qrnfyOPOe+J7F7IQKnmAggPwnZG4ShfohWLVPEIiexiVTRHTso/+9mku/vrb1+GQMRQu+JEEGK33SIK75MkvC7tKRjt6UxY5Ex07VbbJBEjx2stJu4b+CvN8imyx6NhcO0lvWNc84Wyc01aVvwtoZV7xDH9jPR8lAyoHnal4e5W/sCkwkltUpThLFan96rPcqlkOov8qNWPok1AtKFpScL5c0qnMDCvg2mLPY10I4MBfcQk6da0Mk5QsJ/tD9bwuZzC397xAPvOXm7xthLxT8jCFzDJo/+wYZpc+B/IQUs14+rxYIx5PFBuVt5THUO31gyulvVRkWoWfVX8V6vSRHzeJ74OQ0t+1tklchg/PUjjAmS9CNTq3aG18zWLlzYFlCCpHYDvAykYtJH50NKmbUb42gYnF7G+zyUKfB1Quo5Y9GJycNeK1ueWbiBBjNamQyUN/cOckz0Mc5DdlOHFGSr4a15PoxCMGYUJ4DYeyDY1F6+aFkpa4ccyINOKi80j5AxAKtWr6lTyksvvyIOYGyeWvmsnt31AwPUxgrYmV1uUwQjGG613BNaySfxYsfxe41P5p4nxlNDEeJtYzJ1zRZqARTje2ZQ8Gppfue2MBYMSx8RZ/5i663xnVdiewNOJilc9hIy3rpjS983uay3fhxpzfBPVouSQGqOWdn5YBL1LBYUe9ilOInlW7Tr680ddhPm1s7Yly/Iwc+JoCW08Z4EybOmKfR32O65hrnEfNKu5Vq/vk+rDrDhHiF3MfQtDWLHcxjOxfGkpksZ7pkeC3M2qF9qEye3hhQJan6DELBuvFZj4UFjQggLFo83M600Cn2IBDEgriSYiJlkdJMnaqBIPkfntgqP27StF09Xj2CRzq+WxoAAcuTsRtF4Z6MFxB44pRQZFsHbIW9k+ZML1YGf3e/4GUZkmQoGtltbYuXD/kerGKKWX7nhEOvXjfi9Xvn/YGyC6qFakEVPmgvR0sH2gBzMcW/TCGjPqo6nXbvmLsLYao3Ef11aWflwqFx+UmiBawPqZrIu/igv4IS23JOIZsa4zy5LPDyI+KsDlMBqmOwHwLHanI7qNxHeNKAdyQt5OwN2xocQIQI+LglF4fUR0+DgTL0g0YUARdqsPIZvImU/evHI5YzzgdtBOhKXiHSK21yiSfnZxwxVwAfbEwqHvh2P1JOh7NgHI7N11ArGXFCjcuvaVaZXGlMpzLrtXegoddjWqRW87iwD3fq/ZhHAxIsqbsanu9lNvboCiRGYWFJ2kiAkOMiTUUePlp7KSKYXgTgTWDCCeuZ9A7DyEJbFI5YG38aUiqozrV8rSk0z7o7iVdixSrYNQ9c/VtJtlrmtWRiBRXu23zVAL/DPHqvldJMIIBWgYJKoZIhvcNAQcBoIIBSwSCAUcwggFDMIIBPwYLKoZIhvcNAQwKAQKgge8wgewwVwYJKoZIhvcNAQUNMEowKQYJKoZIhvcNAQUMMBwECD4vs1hud6R0AgIIADAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQbkcwdoSH0ErtdZopzxaRRQSBkLlSgYcve3sUDXX6vYa7ucVjxFShQQs2k144WoZQZ2MRtpMFNLtPYIY2dIXJ2OKX268v9PtaJJnY53cp8dLr3Ue/7QoE2I98thvmqHhz3c7o//djgM06YVANjcjYHymCEynoVsvNLCeINtUNBmqclSspwOIE/nt27vPbjkYufgOUP21j7zlGwDaia8zhjVVd5zE+MBcGCSqGSIb3DQEJFDEKHggASwBlAHkAMTAjBgkqhkiG9w0BCRUxFgQUvJhbQ8mHLWGL9OcOoULayw+U3XwwQTAxMA0GCWCGSAFlAwQCAQUABCBsiTsBG62X9s3+52Df9lh4VOMVAznhONuufhLNXExKhQQIs4S6rU5V97ACAggA";
    private static final String DES = "MIIFrwIBAzCCBXUGCSqGSIb3DQEHAaCCBWYEggViMIIFXjCCBDcGCSqGSIb3DQEHBqCCBCgwggQkAgEAMIIEHQYJKoZIhvcNAQcBMBwGCiqGSIb3DQEMAQMwDgQIiKzbqIArknwCAggAgIID8JCW7G2V6E7a7br0DK5pOn5snguUtK3pzXAa/TGH2Rzel14amT08D61Di6K07RrGdEZ5id6AQwPi0+0dW6TzhfGu2aLQ47OD0p6kzGJv/0zuzv+3GObAHA5JH3eL5xpExdgliQDyulAL7evMKC10/CSjXcRHqEouSghU6BHGCyjGuY3BigFa7b5SlUJaNXSKlJyXQY3Tu/9mT0RW0GF/tr+g5pt9Uwjq52ZWgcj/AUHyximqPa5WBvuq8fx01myiJmuIkswilcEx0D0mcZeDCIizijrrarci1R52GaFiwPZFGnOq0KZuEMwVt8RehHXnwkO4Krd20n3Hsdr8vhXazQvL25vynDjgj1UHM/PPHunWktVQ+85e1rgr/mQF6S70OrIEK92/PBVvS3wtPHEFvQZitTWMzSNb6mnRFhMBynonOyNPpfU6DbN0rjAh2y6uVeGekbHgUKApDllYs29ki1U5BnJQHFslm6TBZrdXETsNr7cM207XyEiZ5zKA3w8z7aCAeKzSMO9xxFlKLyB8dZw1wrOfY6NisVZKhQjbiR3m/R6h5A67tHaCL/n9D1mjlnDNG/JnCRqrYBbcl3l7v/OKB+aKVv7QO9nYBR/kL8xVlxHCsDgXB2hqXNHwG2mgje4zikWjQ0QflYlx/CU7pgIVnwMJZZdOzpfr1GHYxiDhw3SQLiNZJGURbD6ph4nDa4a7o+oNahq082wVxfG+N87/xUjdCSXa0iV+BLcpkD+M2ZIxNTg94ghox6j2oXva926p8eqHNTHPTKVgDLv/fO/eTaGIeto1u9y5eqAq0GIXpZYs8XW/iG2Y5eX1mxTv2aRH4q4TUpVh9kQR6Xt+0D60oo+DZdUG5v3hBdG3LnI4b59s3JkDXLps6a8DtAwNcOfVfRDVeLKnDZT/MBTmuUl1v0nKE8quu2lrDfkboBgKptMf2cMB6ejhupbq3sILUalPvB+0Pmpg2CWGJg1zkNxDuGHY86SzpYU6g3yy6QhNsMXmCdYcld2AD62mNdFQJSQPAnsH4oDqDq25tZ25OOSleH2psfJw6x++xcn+NpWLBRbLWhY1cpv/jRAm5EzMg3qD87NJvdIYeThMujN6O7ZQb7+dfMmeWK+oj1w9xCkxr5zb8v7VOtdJ3hxfuXlbxddqqynk0ZyR9tuJPfNlvS38YYcyqJ1vgpFibsRSiCCY7iICDfbQ/5p1ZP4G72S88SzWL1Nm56wsdHfZQhlWZd/n/I0oY75pE3b5G71tWYRI7XlgvnLTHPwZFEYF2lf2ZR+3A1A/UDLnxnbXqumq00Ic4m2UIc9WulwApK2OYkfjvVhJAX748b0sMIvPF0FlWDCCAR8GCSqGSIb3DQEHAaCCARAEggEMMIIBCDCCAQQGCyqGSIb3DQEMCgECoIG0MIGxMBwGCiqGSIb3DQEMAQMwDgQILMvxt82NAZYCAggABIGQfmJIHooYC48VrZ3BwKkzUVQO0XFAaFn2MqnX+VL63FaNTq3K+OTWPwxtlI8/N8OfilG6O1N1Que+bVsB3xQOd9pehpoGjQO0WUm4m8SwUKE/90WAb7sSkbtalUYwn6xaBKQXeeAwasbcx++x0q0gFPY8Y5PN4pl1xx4fhAXejESZioz3RIgODfKhKlz9M4/+MT4wFwYJKoZIhvcNAQkUMQoeCABLAGUAeQAxMCMGCSqGSIb3DQEJFTEWBBS8mFtDyYctYYv05w6hQtrLD5TdfDAxMCEwCQYFKw4DAhoFAAQUI/Ekr14TUxY3iuPeSB+onZdH8H8ECIXPH5K34hZWAgIIAA==";
    /** The same, re-exported with -certpbe CAMELLIA-256-CBC (a PBES2 cipher not available here) and the key under AES-256. */
    private static final String CAMELLIA = "MIIGNwIBAzCCBe0GCSqGSIb3DQEHAaCCBd4EggXaMIIF1jCCBHQGCSqGSIb3DQEHBqCCBGUwggRhAgEAMIIEWgYJKoZIhvcNAQcBMFkGCSqGSIb3DQEFDTBMMCkGCSqGSIb3DQEFDDAcBAiIrSVxmCwWwQICCAAwDAYIKoZIhvcNAgkFADAfBgsqgwiMmks9AQEBBAQQEXxwmD1hfojZMhK7iQloUICCA/Cq061eLZRRMyMS+G7wqK/JMqQBHqMQGrbiNhXx/2PVCuxXcfbnkzYFseJaObEpYySQz9KHAEAGdMquz2fc3PzWf6weBLqOWS4F2nC4H0AxYETXjefnfMgNYcK14F1oUCbLCILZu7zt4XQUb/BudNv5rAilRhhE+jAIOY4WK7aIGILoSqIzhWLkWQZlDK9lc/REeSejfQsyEPlTYvJfqCN8SQhCZMcXB6bKNMB4yA6WKZZYwqZrcVwR1JiAHcVz0O6uqcEnsc100N125gGkPEIyTC/8dxEdahDwQV4ZroIzMtYLG/Vz75xpX7kScOl0PGBLTD16h4YTJlskpHxcqjpI97a6CpRkT3ZyodLu0Wg+zMtKKJOEmd/SicZcc3YmV3rBcLHV9PnMXdRDN7Rch0PHr/FT3XbxXP2wnovPSB9AOYIrsmuVzUKSM30V7owK5izvElhnPB4J6kiiy2Ni/e0MoIRqjAQcpCagTlFxbWwyCaCdxCCA/1B9/IJg1RMzqBTzEqgzhu06OzU8FG/H46QKwxwIwLR8uYn87L9spzoNGV3DLt18S9HLThOqIX1radjMon3ZtBPpriwwGCSVj6/up2omdMr50Ijrrk69Ej/svH7dwKk7a9rxfpWYatpda3FL7I/U6VZv23sHmvGjk0jIc9MSrhZN4VQONA66yr94jQixEpsmhQmUbL/pRdifaRyxUEWwJMBQtIVcFQE5gitTqK6lUo1YLQhFAN4Efrxq9Jn/A4G4wHj0RQtK3HXj5ru5bqh4uI/zx3yI9ZCz4agOdqtTptJ5QHeHaD1OpdlgWbD1YdWqeAZ/gDKORt2TjudXDcCUczlevxrVIICrxHyTjYM2GbhMhHWIqhdPu63KGGauCeep19yhmaXMMJKZ1UTHapKaEoUNuyQbrl7E7bwtZ65UraZaTsDmm5pii0PnNIqjtDUGPvhWfeFAi6DNmQqLFOPWy31RWSOcsmUH/iTgaiZx9C/a9/vH7wYiGzEOwhYUFtPqZ47HiOCb7i+aZZ2jrnmLAHl7FTeDeh3HogI/+CO9q31AGgNFMZNXCjSEpyPR6QD+jriyOsnhLE6dVpKF/w3T0WA/mkjOFfC1MhfXer43hlsu8e6YyidOXLx3XqU5qydSuMc8sFLVamst1ZFqvi7EvcFSSI1UH5RDRUWN0YzNH3kuPwdFW5C8N7mHzFO1ioNYj+wUISFu5lY1rKV5RKSPYdvbakTdmMPnwhu6njU59T53bn4cyGLf1o98ypaqodbHokpozwW6eldojWGfb63JN/D0dedI9LdT6InZ4dRmakuH8GJzlzTQymIaI6N3WJdLjwp8cpFZHYOKZSUwggFaBgkqhkiG9w0BBwGgggFLBIIBRzCCAUMwggE/BgsqhkiG9w0BDAoBAqCB7zCB7DBXBgkqhkiG9w0BBQ0wSjApBgkqhkiG9w0BBQwwHAQIZvmlnDTSkasCAggAMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBDMCrO6jWybaoh6mYtUnRJDBIGQuQ8o8o67bNvnzP8Rqv78N0TXhq4leHdxL/k3llDFv3gNHALqX+L/E2H1wWm/Cd7kBqbzGnz4SStjHEoMJZJTqqeSbZtwa4x6k+/zGXkoTFX5znUczAZ7sFgVEKEotnnNzWgPUc9RmBoqtScppv6dYO0ycGXyRamXxfFFv7UnssEECq64h8haIHcqDO25AFB1MT4wFwYJKoZIhvcNAQkUMQoeCABLAGUAeQAxMCMGCSqGSIb3DQEJFTEWBBS8mFtDyYctYYv05w6hQtrLD5TdfDBBMDEwDQYJYIZIAWUDBAIBBQAEIKLJrubT59qMrbPSWbYXG5TWabRVm83veVFxi/bqsWYaBAiWnn9zBRkv+QICCAA=";
    private static final char[] PW = "pw".toCharArray();

    @BeforeAll
    static void install() {
        Security.addProvider(new JsafeJCE());
    }

    private static KeyStore load(final String type, final String provider, final byte[] data, final char[] pw) throws Exception {
        final KeyStore ks = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
        ks.load(data == null ? null : new ByteArrayInputStream(data), pw);
        return ks;
    }

    private static void assertSameEntry(final KeyStore expected, final String expectedAlias, final KeyStore actual, final String alias) throws Exception {
        assertEquals(((ECPrivateKey) expected.getKey(expectedAlias, PW)).getS(), ((ECPrivateKey) actual.getKey(alias, PW)).getS());
        final Certificate[] want = expected.getCertificateChain(expectedAlias);
        final Certificate[] got = actual.getCertificateChain(alias);
        assertEquals(2, got.length);
        for (int i = 0; i < want.length; i++) {
            assertArrayEquals(want[i].getEncoded(), got[i].getEncoded());
        }
    }

    @Test
    void opensslFilesLoadWithTheirPassword() throws Exception {
        for (final String p12 : new String[] {PBES2, DES}) {
            final byte[] data = X509CertFactoryTest.der(p12);
            final KeyStore ks = load("PKCS12", "JsafeJCE", data, PW);
            assertTrue(ks.isKeyEntry("Key1"));
            assertEquals(1, ks.size());
            assertSameEntry(load("PKCS12", "SUN", data, PW), "key1", ks, "key1");
        }
    }

    @Test
    void compatStoreSkipsContentUnderAnUnknownPbes2Cipher() throws Exception {
        final byte[] data = X509CertFactoryTest.der(CAMELLIA);
        final KeyStore ks = load("PKCS12Compat", "JsafeJCE", data, PW);
        assertEquals(((ECPrivateKey) load("PKCS12", "JsafeJCE", X509CertFactoryTest.der(PBES2), PW).getKey("key1", PW)).getS(),
                ((ECPrivateKey) ks.getKey("key1", PW)).getS());
        assertThrows(IOException.class, () -> load("PKCS12Compat", "JsafeJCE", data, "nope".toCharArray()));
        assertThrows(IOException.class, () -> load("PKCS12", "JsafeJCE", data, PW));
    }

    @Test
    void wrongPasswordFails() throws Exception {
        for (final String p12 : new String[] {PBES2, DES}) {
            final IOException e = assertThrows(IOException.class,
                    () -> load("PKCS12", "JsafeJCE", X509CertFactoryTest.der(p12), "nope".toCharArray()));
            assertInstanceOf(UnrecoverableKeyException.class, e.getCause());
        }
    }

    /** The JDK 17 PKCS12 reader takes PBES2 only with AES, so openssl checks the PBES2/DES-EDE3 file written here. */
    @Test
    void storeWrittenHereLoadsBackAndInOpenssl() throws Exception {
        final KeyStore src = load("PKCS12", "SUN", X509CertFactoryTest.der(PBES2), PW);
        final KeyStore ks = load("PKCS12", "JsafeJCE", null, null);
        ks.setKeyEntry("Key1", src.getKey("key1", PW), PW, src.getCertificateChain("key1"));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PW);
        assertSameEntry(src, "key1", load("PKCS12", "JsafeJCE", out.toByteArray(), PW), "Key1");

        final Path file = Files.createTempFile("store", ".p12");
        try {
            Files.write(file, out.toByteArray());
            final Process p = new ProcessBuilder("openssl", "pkcs12", "-in", file.toString(), "-passin", "pass:pw", "-nodes")
                    .redirectErrorStream(true).start();
            final String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertEquals(0, p.waitFor(), text);
            assertTrue(text.contains("-----BEGIN PRIVATE KEY-----"), text);
            assertEquals(3, text.split("-----BEGIN CERTIFICATE-----").length, text);
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void caseExactStoreKeepsAliasesApart() throws Exception {
        final KeyStore src = load("PKCS12", "JsafeJCE", X509CertFactoryTest.der(DES), PW);
        final Certificate[] chain = src.getCertificateChain("key1");
        for (final String type : new String[] {"CaseExactPKCS12", "PKCS12"}) {
            final KeyStore ks = load(type, "JsafeJCE", null, null);
            ks.setCertificateEntry("Alias", chain[0]);
            ks.setCertificateEntry("alias", chain[1]);
            assertEquals(type.equals("PKCS12") ? 1 : 2, ks.size());
            assertEquals(type.equals("PKCS12") ? chain[1] : chain[0], ks.getCertificate("Alias"));
        }
    }

    @Test
    void pkcs15StoreRoundTripsKeysAndTrustedCertificates() throws Exception {
        final KeyStore src = load("PKCS12", "SUN", X509CertFactoryTest.der(DES), PW);
        final KeyStore ks = load("PKCS15", "JsafeJCE", null, null);
        ks.setKeyEntry("Key1", src.getKey("key1", PW), PW, src.getCertificateChain("key1"));
        ks.setCertificateEntry("ca", src.getCertificateChain("key1")[1]);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PW);
        final KeyStore back = load("PKCS15", "JsafeJCE", out.toByteArray(), null);
        assertSameEntry(src, "key1", back, "Key1");
        assertEquals(src.getCertificateChain("key1")[1], back.getCertificate("ca"));
        assertTrue(back.isCertificateEntry("ca"));
        assertThrows(UnrecoverableKeyException.class, () -> back.getKey("Key1", "nope".toCharArray()));
    }
}
