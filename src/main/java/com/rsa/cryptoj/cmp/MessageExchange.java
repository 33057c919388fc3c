package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.security.SecureRandom;

/**
 * Per-type handler that protects an outgoing request and builds the typed response.
 */
public interface MessageExchange {

    /**
     * Build the protected message for this request.
     * 
     * @param protector
     *            the message protector
     */
    void prepareRequest(CMPRequestMessage message, MessageProtection protector, SecureRandom random);

    CMPResponseMessage createResponse(CMPServerConfig serverConfig);
}
