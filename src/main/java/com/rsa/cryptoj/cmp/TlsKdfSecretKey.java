/*
 * Derives secret-key material with a module KDF chosen from one or two device names. The call
 * order is fixed: the constructor builds the KDF, applyGenerateParams stores the secret, label and
 * seed, and generate runs the KDF once the key length is set, keeping the result in the inherited
 * key field. Cloning copies the KDF and byte arrays, and clearSensitiveData wipes them.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.jsafe.provider.SensitiveData;

final class TlsKdfSecretKey extends JSAFE_SecretKey
{
    /**
     * Number of device names supplied, reported through getDeviceCount.
     */
    private int paramCount;
    private byte[] label;
    private byte[] seed;
    private KDF kdf;
    private SecretKey secret;
    private static final String NOT_INIT_MESSAGE = "Cannot generate, object not initialized.  ";
    private static final String UNSUPPORTED_ALG_MESSAGE = "Algorithm not supported: ";

    TlsKdfSecretKey(String[] deviceNames, CryptoModule device)
            throws JSAFE_UnimplementedException,
            JSAFE_InvalidParameterException {
        // The first device name must exist; an empty array throws ArrayIndexOutOfBoundsException
        // here.
        algorithmName = CipherNameResolver.resolveAlgorithmName(deviceNames[0]);
        module = device;
        // Records how many device names were given; getDeviceCount() returns this count.
        paramCount = deviceNames.length;

        StringBuilder m = new StringBuilder(algorithmName);
        // With two or more names, the second is resolved and joined as algorithm/variant; any
        // names beyond the second are ignored in the KDF name, though they still count in
        // paramCount.
        if (deviceNames.length > 1) {
            m.append('/');
            m.append(CipherNameResolver.resolveVariantName(deviceNames[1]));
        }
        kdf = device.newKDF(m.toString());
    }

    @Override
    protected void prepareGeneration() throws JSAFE_InvalidUseException {
    }

    // Expects the secret, the label and the seed, in that order.
    @Override
    protected void applyGenerateParams(byte[]... parameters)
            throws JSAFE_InvalidParameterException {
        // Exactly three parameters are required; null or any other count is rejected.
        if (parameters != null && parameters.length == 3) {
            // The whole of the first array becomes the module secret key, starting at offset 0.
            secret = module.getKeyBuilder().newSecretKey(parameters[0], 0, parameters[0].length);
            // Label and seed are copied so later changes to the caller's arrays do not alter the
            // derivation.
            label = parameters[1].clone();
            seed = parameters[2].clone();
        } else {
            throw new JSAFE_InvalidParameterException("Secret, label and seed value needed for TLS KDF.");
        }
    }

    @Override
    public boolean checkKeyLength(int size) {
        // Both bounds are inclusive, so sizes equal to the minimum or the maximum are accepted.
        return size <= getMaximumKeyLength() && size >= getMinimumKeyLength();
    }

    @Override
    public void generate() throws JSAFE_InvalidParameterException {
        // A key length of zero or less means it was never set, so generation is refused before any
        // KDF call.
        if (keyLength <= 0) {
            throw new JSAFE_InvalidParameterException(NOT_INIT_MESSAGE + "Key Length not set.");
        }

        AlgInputParams inputParams;
        inputParams = module.newAlgInputParams();
        inputParams.set("label", label);
        inputParams.set("seed", seed);
        // The requested length is passed to the KDF under keyBits.
        inputParams.set("keyBits", keyLength);
        key = kdf.generate(secret, inputParams);
    }

    @Override
    protected int getDeviceCount() {
        return paramCount;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        TlsKdfSecretKey copy = (TlsKdfSecretKey) super.clone();
        // The copy gets its own KDF and label and seed arrays, so clearing one object leaves the
        // other usable.
        copy.kdf = (KDF) kdf.clone();
        copy.label = label == null ? null : label.clone();
        copy.seed = seed == null ? null : seed.clone();
        return copy;
    }

    @Override
    public void clearSensitiveData() {
        super.clearSensitiveData();
        kdf.clearSensitiveData();
        // Arrays are zeroed before being dropped, so their contents do not linger in memory after
        // the references go.
        SensitiveData.clear(label);
        label = null;
        SensitiveData.clear(seed);
        seed = null;
    }
}
