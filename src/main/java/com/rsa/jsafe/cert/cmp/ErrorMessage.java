package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * An error response: status, error code (-1 when absent) and details.
 */
public interface ErrorMessage extends CMPResponseMessage {

    StatusInfo getStatusInfo();

    /**
     * Returns -1 when the message carries no error code.
     */
    int getErrorCode();

    List<String> getErrorDetails();
}
