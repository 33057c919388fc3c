package com.rsa.cryptoj.cmp;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An implementation of {@link SecretKey} where the underlying implementation is a core algorithm
 * secret key.
 */
public class BaseSecretKey implements KeyExtensions, SecretKey
{
    private static final long serialVersionUID = -9058869303341084685L;

    /**
     * The underlying core algorithm secret key.
     */
    final com.rsa.crypto.SecretKey key;

    /**
     * Creates a new instance wrapping the supplied core secret key.
     *
     * @param key the core secret key to wrap
     */
    public BaseSecretKey(com.rsa.crypto.SecretKey key)
    {
        this.key = key;
    }

    @Override
    public String getAlgorithm()
    {
        return key.getAlg();
    }

    @Override
    public String getFormat()
    {
        return "RAW";
    }

    @Override
    public byte[] getEncoded()
    {
        final byte[] b = key.getKeyData();

        // Null or empty key data is reported as null, the Key convention for a key with no
        // encoding.
        return (b == null || b.length == 0) ? null : b;
    }

    @Override
    public void clearSensitiveData()
    {
        key.clearSensitiveData();
    }

    public com.rsa.crypto.SecretKey getCoreKey()
    {
        return key;
    }

    /**
     * Serialization writes a SecretKeySpec holding the raw bytes and algorithm. Deserialising
     * therefore yields a plain JCE key, not a BaseSecretKey.
     */
    Object writeReplace() throws ObjectStreamException
    {
        try {
            return new SecretKeySpec(getEncoded(), getAlgorithm());
        } catch (Exception ex) {
            // SecretKeySpec rejects a null or empty key, so a key with no data ends up here.
            throw new NotSerializableException("Cannot serialize key type " + getAlgorithm());
        }
    }
}
