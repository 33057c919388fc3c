package com.rsa.cryptoj.cmp;

import java.io.IOException;

/**
 * A streaming algorithm that a {@link CipherStream} drives: set up once, fed data, then finished.
 */
interface AlgorithmMode {

    /** Prepares the algorithm with the two settings its stream was made with. */
    void init(int iface, int swizzle) throws IOException;

    /**
     * Feeds length bytes from offset. It is called between init and finish, any number of times.
     */
    void update(byte[] data, int offset, int length) throws IOException;

    /** Completes the operation after the last byte. */
    void finish() throws IOException;
}
