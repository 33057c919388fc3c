package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

/**
 * A CMS structure that cannot be read or names an unsupported algorithm.
 */
public class CmsParseException extends CMSException {

    /**
     * Keep fixed so serialized instances stay readable by other builds.
     */
    private static final long serialVersionUID = -2619370551235185441L;

    public CmsParseException(final String message) {
        super(message);
    }
}
