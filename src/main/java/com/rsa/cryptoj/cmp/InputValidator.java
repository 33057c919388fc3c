package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.JSAFE_InputException;

/** Checks the (buffer, offset, length) arguments of the JSAFE methods. */
public final class InputValidator {
    private InputValidator() {
    }

    public static void checkArgs(byte[] data, int offset, int length) throws JSAFE_InputException {
        // Subtraction keeps the check from overflowing int. Offset 10 with length
        // Integer.MAX_VALUE is rejected rather than wrapping negative.
        if (data == null || offset < 0 || length < 0 || data.length - offset < length) {
            throw new JSAFE_InputException("Invalid input: offset " + offset + ", length " + length);
        }
    }
}
