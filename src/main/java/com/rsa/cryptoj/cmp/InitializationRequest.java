/*
 * Fixes BaseRequestMessage settings for an initialization request: proof of possession and sender
 * required, no recipient, body tag 0, and expected response type 1, which CertificationResponse
 * maps to INITIALIZATION_RESPONSE.
 */
package com.rsa.cryptoj.cmp;

public class InitializationRequest extends BaseRequestMessage {

    @Override
    boolean isPopRequired() {
        return true;
    }

    @Override
    int getResponseType() {
        return 1;
    }

    @Override
    boolean isSenderRequired() {
        return true;
    }

    @Override
    boolean isRecipientRequired() {
        return false;
    }

    @Override
    int getBodyTag() {
        return 0;
    }
}
