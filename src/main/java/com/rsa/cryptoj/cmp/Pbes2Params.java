package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PBES2 parameters (PKCS #5): PBKDF2 salt, iteration count, key length and PRF, and the CBC
 * cipher with its IV. The names are those the key store looks up: "PBKDF2With&lt;digest&gt;" and
 * a CipherModeTable name such as "DES_EDE/CBC/PKCS5PADDING".
 */
public final class Pbes2Params extends PrivateKeyEntry.Params {

    private static final String[] PRFS = {"1.2.840.113549.2.7", "SHA1", "1.2.840.113549.2.8", "SHA224",
        "1.2.840.113549.2.9", "SHA256", "1.2.840.113549.2.10", "SHA384", "1.2.840.113549.2.11", "SHA512",
        "1.2.840.113549.2.12", "SHA512-224", "1.2.840.113549.2.13", "SHA512-256"};
    private static final String[] CIPHERS = {"1.2.840.113549.3.7", "DES_EDE", "1.3.14.3.2.7", "DES",
        "2.16.840.1.101.3.4.1.2", "AES128", "2.16.840.1.101.3.4.1.22", "AES192", "2.16.840.1.101.3.4.1.42", "AES256"};
    private static final String MODE = "/CBC/PKCS5PADDING";

    private final byte[] iv;
    private final int keyLength;
    private final String kdfName;
    private final String cipherName;

    /** The scheme the store writes: PBKDF2 with HMAC-SHA1, and DES-EDE3-CBC. */
    public Pbes2Params(final byte[] salt, final int iterationCount, final byte[] iv) {
        this.salt = salt;
        this.iterationCount = iterationCount;
        this.iv = iv;
        this.keyLength = -1;
        this.kdfName = "PBKDF2WithSHA1";
        this.cipherName = "DES_EDE" + MODE;
    }

    /** Reads DER PBES2-params. */
    public Pbes2Params(final byte[] encoded) throws IOException {
        try {
            final PBES2Parameters p = PBES2Parameters.getInstance(encoded);
            if (!PKCSObjectIdentifiers.id_PBKDF2.equals(p.getKeyDerivationFunc().getAlgorithm())) {
                throw new IOException("Unsupported PBES2 key derivation " + p.getKeyDerivationFunc().getAlgorithm());
            }
            final PBKDF2Params k = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
            this.salt = k.getSalt();
            this.iterationCount = k.getIterationCount().intValueExact();
            this.keyLength = k.getKeyLength() == null ? -1 : k.getKeyLength().intValueExact();
            this.kdfName = "PBKDF2With" + lookup(PRFS, k.getPrf().getAlgorithm().getId());
            this.cipherName = lookup(CIPHERS, p.getEncryptionScheme().getAlgorithm().getId()) + MODE;
            this.iv = ASN1OctetString.getInstance(p.getEncryptionScheme().getParameters()).getOctets();
        } catch (RuntimeException e) {
            throw new IOException("Invalid PBES2 parameters", e);
        }
    }

    private static String lookup(final String[] table, final String oid) throws IOException {
        for (int i = 0; i < table.length; i += 2) {
            if (table[i].equals(oid)) {
                return table[i + 1];
            }
        }
        throw new IOException("Unsupported PBES2 algorithm " + oid, new NoSuchAlgorithmException(oid));
    }

    /** The AlgorithmIdentifier of the scheme the store writes, with these parameters. */
    public static ASN1Node encode(final byte[] salt, final int iterationCount, final byte[] iv) throws IOException {
        return Asn1Builder.decode("AlgorithmIdentifier", new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2,
                new PBES2Parameters(new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, iterationCount)),
                new EncryptionScheme(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(iv)))).getEncoded(ASN1Encoding.DER));
    }

    @Override
    public byte[] getIv() {
        return iv;
    }

    /** The key length in bytes, or -1 when the parameters give none. */
    public int getKeyLength() {
        return keyLength;
    }

    public String getKdfName() {
        return kdfName;
    }

    public String getCipherName() {
        return cipherName;
    }
}
