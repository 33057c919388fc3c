package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.o.ServiceRegistry;

import java.security.Provider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the JsafeJCE provider of a context and device list, which the engines use to look up
 * the other engines they need; one provider is kept per context and list.
 */
public final class ProviderFactory {

    /**
     * Keys are two-element lists, so an equal context and an equal device list share one provider.
     * Entries are never removed.
     */
    private static final Map<List<Object>, Provider> PROVIDERS = new HashMap<>();

    private ProviderFactory() {
    }

    /**
     * Synchronized because the HashMap is not thread-safe.
     */
    public static synchronized Provider getProvider(FipsContext context, List<DeviceType> deviceTypes) {
        return PROVIDERS.computeIfAbsent(Arrays.asList(context, deviceTypes),
                k -> new JsafeJCE(context, deviceTypes, ServiceRegistry.getServices(), null));
    }
}
