package com.rsa.jsafe.cert.cmp;

/**
 * The pkiconf response to a certificate confirmation.
 */
public interface ConfirmationMessage extends CMPResponseMessage {
}
