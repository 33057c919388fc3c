package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;

import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * A CMS recipient: builds its RecipientInfo around a content-encryption key, and opens it again.
 */
public interface RecipientInfo {

    /** Encrypts or wraps the key for this recipient and returns the encoded RecipientInfo. */
    ASN1Node buildRecipientInfo(SecretKey key, String contentEncryptionAlgorithm, int keyLen, SecureRandom random,
            FipsContext cryptoContext) throws IOException;

    /** Recovers the content-encryption key with the recipient's keys. */
    byte[] decrypt(KeyContainer keys) throws CMSException;
}
