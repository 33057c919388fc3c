/*
 * Fixes BaseRequestMessage settings for a key update request: sender and recipient required, no
 * proof of possession, body tag 7, and expected response type 8, which CertificationResponse maps
 * to KEY_UPDATE_RESPONSE.
 */
package com.rsa.cryptoj.cmp;

public class KeyUpdateRequest extends BaseRequestMessage {

    @Override
    boolean isSenderRequired() {
        return true;
    }

    @Override
    boolean isRecipientRequired() {
        return true;
    }

    @Override
    boolean isPopRequired() {
        return false;
    }

    @Override
    int getResponseType() {
        return 8;
    }

    @Override
    int getBodyTag() {
        return 7;
    }
}
