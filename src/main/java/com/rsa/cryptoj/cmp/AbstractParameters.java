package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;

/**
 * Base of the algorithm parameter engines: the DER encoding is made and read by the subclass
 * hooks, in the "ASN.1" format (the default).
 */
public abstract class AbstractParameters extends AlgorithmParametersSpi {

    /** The name engineToString reports. */
    protected abstract String algorithmName();

    protected abstract byte[] encodeParams() throws IOException;

    protected abstract void decodeParams(byte[] paramData) throws IOException;

    /** Wipes the sensitive values held. */
    protected abstract void clear();

    @Override
    protected void engineInit(byte[] params) throws IOException {
        // The one-argument forms take the ASN.1 format without a check.
        decodeParams(params);
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        checkFormat(format);
        decodeParams(params);
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return encodeParams();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        checkFormat(format);
        return encodeParams();
    }

    @Override
    protected String engineToString() {
        // Only the name is reported, never parameter values.
        return algorithmName();
    }

    private static void checkFormat(String format) throws IOException {
        // A null format means the default. The comparison ignores case, so "asn.1" is accepted;
        // any other format fails before any decoding or encoding.
        if (format != null && !format.equalsIgnoreCase("ASN.1")) {
            throw new IOException("Unsupported encoding format: " + format);
        }
    }
}
