/*
 * Exposes how the originator is identified (issuer and serial number, subject key identifier, or
 * its public key) and how the recipient is identified (issuer and serial number, or subject key
 * identifier).
 */
package com.rsa.jsafe.cms;

import java.math.BigInteger;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

/**
 * A key-agreement recipient (RFC 5652 6.2.2): the originator and the recipient identifiers.
 */
public interface KeyAgreeRecipientInfo {

    X500Principal getOrigIssuer();

    BigInteger getOrigSerialNumber();

    byte[] getOrigSubjectKeyIdentifier();

    PublicKey getOrigPublicKey();

    X500Principal getRecipientIssuer();

    BigInteger getRecipientSerialNumber();

    byte[] getRecipientSubjectKeyIdentifier();
}
