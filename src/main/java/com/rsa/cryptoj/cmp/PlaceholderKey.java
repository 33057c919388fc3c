package com.rsa.cryptoj.cmp;

import java.security.Key;

/**
 * A key that only stands for key material held elsewhere, so it has no size to report.
 */
public interface PlaceholderKey extends Key {
}
