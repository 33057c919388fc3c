/*
 * Builds a case-insensitive table of service factories once, at class load, keyed by service type
 * plus name or alias. Each getter then creates an engine by looking up its own service type and
 * the caller's name, calling the factory with the caller's context and device list, and casting
 * the result. Only the key factory getters pass a module through. createDigest also strips a
 * signature-algorithm suffix first. Both a failed lookup and a failed construction come out as
 * NoSuchAlgorithmException.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.o.ServiceEntry;
import com.rsa.cryptoj.o.ServiceFactory;
import com.rsa.cryptoj.o.ServiceRegistry;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.CipherSpi;

/**
 * Creates the provider's engine objects directly from the service registry, by name or alias,
 * for a given context and device list.
 */
public final class EngineFactory {

    /**
     * Filled only by the static block below and read afterwards, with keys such as
     * "<type>.SHA256".
     */
    private static final Map<String, ServiceFactory> SERVICES = new HashMap<>();

    static {
        for (ServiceEntry entry : ServiceRegistry.getServices()) {
            // Aliases use putIfAbsent, so the first entry to claim an alias keeps it, while the
            // canonical name below uses put. A service's real name therefore always wins over
            // another entry's alias with the same text, whatever the registry order.
            for (String alias : entry.getAliases()) {
                SERVICES.putIfAbsent(key(entry.getType(), alias), entry.getFactory());
            }
            SERVICES.put(key(entry.getType(), entry.getName()), entry.getFactory());
        }
    }

    private EngineFactory() {
    }

    private static String key(String type, String name) {
        // Upper-casing with Locale.ENGLISH makes lookups case-insensitive and keeps the keys the
        // same under locales such as Turkish, which map the letter i differently.
        return type + "." + name.toUpperCase(Locale.ENGLISH);
    }

    private static Object create(String type, String name, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule module) throws NoSuchAlgorithmException {
        // A null name takes the same "not available" path as an unknown one instead of failing
        // inside key().
        ServiceFactory factory = name == null ? null : SERVICES.get(key(type, name));
        if (factory == null) {
            throw new NoSuchAlgorithmException(type + " " + name + " not available.");
        }
        try {
            return factory.a(null, context, deviceTypes, module);
        } catch (InvalidAlgorithmParameterException | RuntimeException e) {
            throw new NoSuchAlgorithmException("Cannot create " + type + " " + name + ": " + e.getMessage(), e);
        }
    }

    public static CipherSpi getCipher(String name, FipsContext context, List<DeviceType> deviceTypes)
            throws NoSuchAlgorithmException {
        return (CipherSpi) create(ServiceRegistry.CIPHER, name, context, deviceTypes, null);
    }

    public static MacEngine getMac(String name, FipsContext context, List<DeviceType> deviceTypes)
            throws NoSuchAlgorithmException {
        return (MacEngine) create(ServiceRegistry.MAC, name, context, deviceTypes, null);
    }

    public static SignatureEngine getSignature(String name, FipsContext context, List<DeviceType> deviceTypes)
            throws NoSuchAlgorithmException {
        return (SignatureEngine) create(ServiceRegistry.SIGNATURE, name, context, deviceTypes, null);
    }

    public static KeyAgreementEngine getKeyAgreement(String name, FipsContext context,
            List<DeviceType> deviceTypes) throws NoSuchAlgorithmException {
        return (KeyAgreementEngine) create(ServiceRegistry.KEY_AGREEMENT, name, context, deviceTypes, null);
    }

    public static AbstractKeyFactory getKeyFactory(String name, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule module) throws NoSuchAlgorithmException {
        return (AbstractKeyFactory) create(ServiceRegistry.KEY_FACTORY, name, context, deviceTypes, module);
    }

    public static KeySpiBase getSecretKeyFactory(String name, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule module) throws NoSuchAlgorithmException {
        return (KeySpiBase) create(ServiceRegistry.SECRET_KEY_FACTORY, name, context, deviceTypes, module);
    }

    /** A digest by name; a signature algorithm name ("SHA256withRSA") gives its digest. */
    public static MessageDigestImpl createDigest(String name, FipsContext context, List<DeviceType> deviceTypes)
            throws NoSuchAlgorithmException {
        // The search runs on an upper-cased copy, but the cut is taken from the original name. For
        // "SHA256withRSA", "WITH" is found at 6, so "SHA256" is looked up. Because the test is
        // with > 0, a name that starts with "WITH" is looked up whole.
        int with = name == null ? -1 : name.toUpperCase(Locale.ENGLISH).indexOf("WITH");
        return (MessageDigestImpl) create(ServiceRegistry.MESSAGE_DIGEST, with > 0 ? name.substring(0, with) : name, context,
                deviceTypes, null);
    }
}
