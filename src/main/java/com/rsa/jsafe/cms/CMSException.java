package com.rsa.jsafe.cms;

import java.io.IOException;

/**
 * Signals a failure to build, parse or decrypt a CMS structure.
 */
public class CMSException extends IOException {

    /**
     * Fixed serial version; as an IOException, stream-based parsers can throw it directly.
     */
    private static final long serialVersionUID = 6125385633617375283L;

    public CMSException() {
        super();
    }

    public CMSException(final String message) {
        super(message);
    }

    public CMSException(final Throwable cause) {
        super(cause);
    }
}
