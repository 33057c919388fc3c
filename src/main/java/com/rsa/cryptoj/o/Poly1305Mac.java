package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.MacEngine;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The Poly1305 Mac service over the module; the key is the one-time key. */
public final class Poly1305Mac extends MacEngine {

    /**
     * Adds no state of its own; all Mac work is in MacEngine. The registry passes null for cm
     * here.
     */
    public Poly1305Mac(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        super("Poly1305", ctx, devs, cm);
    }
}
