/*
 * Carries a PKIStatusInfo: a required status plus optional free text and failure bits, each null
 * when absent. The three shorter constructors all delegate to the full one.
 */
package com.rsa.jsafe.cert.cmp;

import java.util.EnumSet;
import java.util.List;

/**
 * A PKIStatusInfo: the status, optional free text and optional failure bits.
 */
public final class StatusInfo {

    /** PKIStatus, in the order of its values. */
    public enum Status {
        /**
         * Seven constants, ordinals 0 to 6; reordering them would change each one's position, for
         * example WAITING is ordinal 3 and KEY_UPDATE_WARNING ordinal 6.
         */
        ACCEPTED, GRANTED_WITH_MOD, REJECTION, WAITING, REVOCATION_WARNING, REVOCATION_NOTIFICATION,
        KEY_UPDATE_WARNING
    }

    /** PKIFailureInfo, in the order of its bits. */
    public enum FailureInfo {
        /**
         * There are 27 constants: BAD_ALG is ordinal 0 and DUPLICATE_CERT_REQ ordinal 26, so
         * inserting or moving one shifts every later bit position.
         */
        BAD_ALG, BAD_MESSAGE_CHECK, BAD_REQUEST, BAD_TIME, BAD_CERT_ID, BAD_DATA_FORMAT, WRONG_AUTHORITY,
        INCORRECT_DATA, MISSING_TIME_STAMP, BAD_POP, CERT_REVOKED, CERT_CONFIRMED, WRONG_INTEGRITY,
        BAD_RECIPIENT_NONCE, TIME_NOT_AVAILABLE, UNACCEPTED_POLICY, UNACCEPTED_EXTENSION, ADD_INFO_NOT_AVAILABLE,
        BAD_SENDER_NONCE, BAD_CERT_TEMPLATE, SIGNER_NOT_TRUSTED, TRANSACTION_ID_IN_USE, UNSUPPORTED_VERSION,
        NOT_AUTHORIZED, SYSTEM_UNAVAIL, SYSTEM_FAILURE, DUPLICATE_CERT_REQ
    }

    private final Status status;
    private final List<String> statusString;
    private final EnumSet<FailureInfo> failureInfo;

    public StatusInfo(Status status) {
        this(status, null, null);
    }

    public StatusInfo(Status status, List<String> statusString) {
        this(status, statusString, null);
    }

    public StatusInfo(Status status, EnumSet<FailureInfo> failureInfo) {
        this(status, null, failureInfo);
    }

    /**
     * The list and set are stored as given, not copied, so later changes by the caller show
     * through the getters.
     */
    public StatusInfo(Status status, List<String> statusString, EnumSet<FailureInfo> failureInfo) {
        this.status = status;
        this.statusString = statusString;
        this.failureInfo = failureInfo;
    }

    public Status getStatus() {
        return status;
    }

    /** The free text, or null. */
    public List<String> getStatusString() {
        return statusString;
    }

    /** The failure bits, or null. */
    public EnumSet<FailureInfo> getFailureInfo() {
        return failureInfo;
    }

    @Override
    public String toString() {
        // Each optional part is appended after a space only when it is non-null; for example,
        // REJECTION with text [bad] and failure {BAD_POP} gives "REJECTION [bad] [BAD_POP]".
        return status + (statusString == null ? "" : " " + statusString) + (failureInfo == null ? "" : " " + failureInfo);
    }
}
