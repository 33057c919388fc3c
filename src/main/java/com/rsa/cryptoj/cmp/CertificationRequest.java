/*
 * Fixes BaseRequestMessage settings for a certification request: no proof of possession, sender
 * and recipient required, body tag 2, and expected response type 3, which CertificationResponse
 * maps to CERTIFICATION_RESPONSE.
 */
package com.rsa.cryptoj.cmp;

public class CertificationRequest extends BaseRequestMessage {
    @Override
    boolean isPopRequired() {
        return false;
    }

    @Override
    int getResponseType() {
        return 3;
    }

    @Override
    boolean isSenderRequired() {
        return true;
    }

    @Override
    boolean isRecipientRequired() {
        return true;
    }

    @Override
    int getBodyTag() {
        return 2;
    }
}
