/*
 * Base for JCE private-key wrappers around a module private key: it holds the module key, the
 * module and an optional algorithm name, and defines equality, hashing and cloning through the
 * subclass's getEncoded. Subclasses supply getEncoded and the key-specific getters; the PKCS#11
 * subclasses override getFormat.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.zip.CRC32;

public abstract class NativePrivateKeyHolder
        implements KeyExtensions, Cloneable, PrivateKey
{
    private String algorithmName;
    private CryptoModule module;
    protected com.rsa.crypto.PrivateKey key;

    /**
     * Leaves the algorithm name null, so getAlgorithm falls back to the module key's own name.
     */
    NativePrivateKeyHolder(com.rsa.crypto.PrivateKey key, CryptoModule device)
    {
        this.key = key;
        this.module = device;
    }

    NativePrivateKeyHolder(com.rsa.crypto.PrivateKey key, String algorithm, CryptoModule device) {
        this.key = key;
        this.algorithmName = algorithm;
        this.module = device;
    }

    public String getAlgorithm() {
        // An explicit name from the three-argument constructor wins; otherwise the module key's
        // name is used.
        return this.algorithmName != null ? this.algorithmName : this.key.getAlg();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public abstract byte[] getEncoded();

    public int hashCode()
    {
        // The hash is the CRC32 of the encoding cut to an int, so two holders with equal encodings
        // hash alike.
        CRC32 crc = new CRC32();
        crc.update(getEncoded());
        return (int) crc.getValue();
    }

    public final boolean equals(Object obj)
    {
        // Any java.security.PrivateKey can be equal, including other implementations, because only
        // encodings are compared below.
        if ((obj == null) || (!(obj instanceof PrivateKey))) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        PrivateKey other = (PrivateKey) obj;

        return Arrays.equals(getEncoded(), other.getEncoded());
    }

    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own cloned module key but shares the module reference with the
        // original.
        NativePrivateKeyHolder copy = (NativePrivateKeyHolder) super.clone();
        copy.key = ((com.rsa.crypto.PrivateKey) this.key.clone());
        copy.module = this.module;

        return copy;
    }

    @Override
    public void clearSensitiveData() {
        // Delegates to the module key, which every clone holds separately.
        this.key.clearSensitiveData();
    }

    public com.rsa.crypto.PrivateKey getNativeKey()
    {
        return this.key;
    }

    public CryptoModule getModule() {
        return this.module;
    }
}
