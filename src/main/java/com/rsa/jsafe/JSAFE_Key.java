package com.rsa.jsafe;

/** Common contract of the JSAFE secret, private and public keys. */
public interface JSAFE_Key {

    String getAlgorithm();

    String getDevice();

    int getMaximumKeyLength();

    int getMinimumKeyLength();

    String[] getSupportedGetFormats();

    String[] getSupportedSetFormats();

    /** The format a wrapping cipher reads the key in: BER or the clear default. */
    String getKeyWrappingFormat(boolean berFormat);

    byte[][] getKeyData();

    /**
     * The format names to use come from getSupportedGetFormats.
     */
    byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

    void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException;

    /**
     * The format names to use come from getSupportedSetFormats, which can differ from the get
     * formats.
     */
    void setKeyData(String format, byte[][] keyData)
            throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException;

    void clearSensitiveData();

    /** Removes the key from the device that holds it. */
    void delete() throws SecurityException;
}
