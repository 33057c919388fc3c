package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * A certConf: the statuses of the certificates received.
 */
public interface CertConfirmationMessage {

    /**
     * One status per certificate being confirmed or rejected.
     */
    List<CertStatus> getCertStatuses();
}
