package com.rsa.cryptoj.cmp;

/**
 * Common protection contract for both MAC and signature schemes.
 */
interface MessageProtector {
    /**
     * Compute the Mac or signature for message protection.
     * 
     * @param toProtect
     *            the data to generate the mac for.
     * @return the mac value computed
     */
    byte[] computeMac(byte[] toProtect);

    /**
     * Generate the protection algorithm to be inserted into the
     * <code>protectionAlgId</code> field.
     * 
     * @return the encoded algorithm identifier
     */
    ASN1Node getProtectionAlgorithm();

    /**
     * Verify the mac/signature received in the message protection field.
     * 
     * @param toProtect
     *            the data to verify
     * @param macToVerify
     *            the received mac or signature
     * @return true if the mac verifies, false otherwise.
     */
    boolean verifyMac(byte[] toProtect, byte[] macToVerify);
}
