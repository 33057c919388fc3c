package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A private key of the PKCS #12 key store, held encrypted together with its protection algorithm,
 * PBE parameters and certificate chain.
 */
public final class PrivateKeyEntry extends KeyStoreEntry {

    /**
     * The order is kept; element 0 is what getCertificate returns.
     */
    private final List<Certificate> chain = new ArrayList<>();
    private byte[] encryptedKey;
    private AlgorithmId algorithm;
    private Params parameters;

    /** A key set into the store; the creation time, unique within the store, is its key ID. */
    public PrivateKeyEntry(final String alias, final byte[] encryptedKey, final Date created, final Certificate[] chain) {
        // The key ID is the creation time in milliseconds; for example, a Date of 1000 ms gives
        // key ID 1000.
        super(alias, created, BigInteger.valueOf(created.getTime()));
        this.encryptedKey = encryptedKey;
        // A null chain leaves the list empty, so both certificate getters return null.
        if (chain != null) {
            this.chain.addAll(Arrays.asList(chain));
        }
    }

    /** A key read from a key bag, with the bag's local key ID. */
    public PrivateKeyEntry(final String alias, final byte[] encryptedKey, final byte[] keyId) {
        // The creation time is the moment this entry is built.
        super(alias, new Date(), toKeyId(keyId));
        this.encryptedKey = encryptedKey;
    }

    public AlgorithmId getAlgorithm() {
        return algorithm;
    }

    public Params getParameters() {
        return parameters;
    }

    public void setParameters(final Params parameters) {
        this.parameters = parameters;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(final byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    /** Takes the protection from an EncryptedPrivateKeyInfo's encryptionAlgorithm. */
    public void setAlgorithmIdentifier(final AlgorithmIdentifierParser id) throws IOException {
        algorithm = id.getAlgorithm();
        // Every scheme other than PBES2 is read as PKCS #12 PBE, and its parameters are decoded as
        // pkcs-12PbeParams. A decode failure surfaces as IOException.
        parameters = AlgorithmId.PBES2.equals(algorithm) ? new Pbes2Params(id.getParameters())
                : new Pkcs12Params(Asn1Builder.decode("pkcs-12PbeParams", id.getParameters(), 0));
    }

    /** Records the protection just applied under the given scheme (PBES2 or PKCS #12 PBE). */
    public void setPbeParameters(final AlgorithmId scheme, final byte[] salt, final int iterations, final byte[] iv) {
        algorithm = scheme;
        // The iv is used only for PBES2; PKCS #12 PBE keeps just salt and iterations.
        parameters = AlgorithmId.PBES2.equals(scheme) ? new Pbes2Params(salt, iterations, iv)
                : new Pkcs12Params(salt, iterations);
    }

    public Certificate getCertificate() {
        return chain.isEmpty() ? null : chain.get(0);
    }

    public Certificate[] getCertificateChain() {
        // Returns a new array on each call, and null rather than empty when there is no chain.
        return chain.isEmpty() ? null : chain.toArray(new Certificate[0]);
    }

    public void addChainCertificate(final Certificate certificate) {
        chain.add(certificate);
    }

    /** The salt and iteration count of a key's PBE protection; PBES2 adds an IV. */
    public abstract static class Params {
        byte[] salt;
        int iterationCount;

        public byte[] getSalt() {
            return salt;
        }

        public int getIterationCount() {
            return iterationCount;
        }

        public abstract byte[] getIv();
    }
}
