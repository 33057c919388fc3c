package com.rsa.jcp;

/** Base of the ways OCSP revocation checking can be set up. */
public abstract class OCSPParameters {
}
