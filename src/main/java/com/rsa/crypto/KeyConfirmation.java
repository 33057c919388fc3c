package com.rsa.crypto;

/** A key confirmation engine. */
public interface KeyConfirmation {
}
