package com.rsa.jsafe.cert.cmp;

/**
 * A CMP message (RFC 4210) of a given type.
 */
public interface CMPMessage {

    /** The message types. */
    enum Type {
        /**
         * Request types pair with their response types; CONFIRMATION answers CERTIFICATE_CONFIRM.
         */
        INITIALIZATION_REQUEST, INITIALIZATION_RESPONSE, CERTIFICATION_REQUEST, CERTIFICATION_RESPONSE,
        KEY_UPDATE_REQUEST, KEY_UPDATE_RESPONSE, REVOCATION_REQUEST, REVOCATION_RESPONSE, CERTIFICATE_CONFIRM,
        CONFIRMATION, ERROR_MESSAGE
    }

    Type getMessageType();
}
