package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

/**
 * PEM text of RSA private keys: PKCS #8 ("PRIVATE KEY") or PKCS #1 ("RSA PRIVATE KEY"), the
 * latter possibly encrypted (headers "Proc-Type: 4,ENCRYPTED" and "DEK-Info: cipher,hex IV").
 */
public final class PemUtil {
    private PemUtil() {
    }

    private static String text(byte[] pem) {
        return new String(pem, StandardCharsets.US_ASCII);
    }

    public static boolean isEncrypted(byte[] pem) {
        return text(pem).contains("Proc-Type: 4,ENCRYPTED");
    }

    /** True for a PKCS #1 key, which must be wrapped into PKCS #8 before decoding. */
    public static boolean isWrapped(byte[] pem) {
        return text(pem).contains("-----BEGIN RSA PRIVATE KEY-----");
    }

    /** The Base64 text between the BEGIN and END lines, headers left out. */
    public static byte[] extractBody(byte[] pem) throws InvalidKeySpecException {
        String t = text(pem);
        int begin = t.indexOf("-----BEGIN ");
        int start = begin < 0 ? -1 : t.indexOf('\n', t.indexOf("-----", begin + 11));
        int end = t.indexOf("-----END ");
        if (start < 0 || end < start) {
            throw new InvalidKeySpecException("Not a PEM key.");
        }
        String body = t.substring(start + 1, end);
        int blank = body.indexOf("\n\n") >= 0 ? body.indexOf("\n\n") : body.indexOf("\r\n\r\n");
        if (body.contains(":") && blank >= 0) {
            body = body.substring(blank).trim();
        }
        return body.getBytes(StandardCharsets.US_ASCII);
    }

    /** The body of an encrypted PEM, filling in the cipher name and the salt (the IV's start). */
    public static byte[] extractEncrypted(byte[] pem, String[] cipherName, byte[] salt) throws InvalidKeySpecException {
        cipherName[0] = extractCipherName(pem, salt);
        return extractBody(pem);
    }

    /** The DEK-Info cipher; salt receives the first bytes of the hex IV. */
    public static String extractCipherName(byte[] pem, byte[] salt) throws InvalidKeySpecException {
        String t = text(pem);
        int i = t.indexOf("DEK-Info:");
        int eol = i < 0 ? -1 : t.indexOf('\n', i);
        String[] info = i < 0 || eol < 0 ? new String[0] : t.substring(i + 9, eol).trim().split(",");
        if (info.length != 2 || info[1].trim().length() < 2 * salt.length) {
            throw new InvalidKeySpecException("Invalid DEK-Info header.");
        }
        for (int k = 0; k < salt.length; k++) {
            salt[k] = (byte) Integer.parseInt(info[1].trim().substring(2 * k, 2 * k + 2), 16);
        }
        return info[0].trim();
    }

    public static byte[] decodeBody(byte[] body) throws InvalidKeySpecException {
        try {
            return Base64.getMimeDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("Invalid PEM body.", e);
        }
    }

    /** Wraps a PKCS #1 RSAPrivateKey (trailing bytes ignored) into a PKCS #8 PrivateKeyInfo. */
    public static byte[] unwrapBody(byte[] pkcs1) throws InvalidKeySpecException {
        try {
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    BerHelper.read(pkcs1, 0)).getEncoded();
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeySpecException("Invalid RSA private key.", e);
        }
    }

    /** Base64 text of data in lines of lineLength[0] characters. */
    public static byte[] wrapLines(byte[] data, int[] lineLength) {
        return Base64.getMimeEncoder(lineLength[0], new byte[] {'\n'}).encode(data);
    }

    /** PEM text around Base64 lines; "CLEAR_PKCS8" gives PRIVATE KEY, any other RSA PRIVATE KEY. */
    public static byte[] encodePem(byte[] lines, String format, String[] headers) {
        String label = format.endsWith("PKCS8") ? "PRIVATE KEY" : "RSA PRIVATE KEY";
        StringBuilder b = new StringBuilder("-----BEGIN ").append(label).append("-----\n");
        if (headers != null) {
            for (String h : headers) {
                b.append(h).append('\n');
            }
            b.append('\n');
        }
        b.append(text(lines)).append("\n-----END ").append(label).append("-----\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
