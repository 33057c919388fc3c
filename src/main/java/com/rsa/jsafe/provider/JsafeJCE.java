package com.rsa.jsafe.provider;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.CipherType;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.Pkcs11Config;
import com.rsa.cryptoj.cmp.Pkcs11KeyUtil;
import com.rsa.cryptoj.cmp.VersionInfo;
import com.rsa.cryptoj.o.ServiceEntry;
import com.rsa.cryptoj.o.ServiceFactory;
import com.rsa.cryptoj.o.ServiceRegistry;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

/**
 * The JCA provider "JsafeJCE": every service of the library, working in the global FIPS context
 * on the default devices.
 */
public final class JsafeJCE extends Provider {

    private static final long serialVersionUID = 1L;

    public JsafeJCE() {
        // A null context makes each service use the global FIPS context current at creation time.
        // A null module binds no module.
        this(null, CipherType.DEFAULT, ServiceRegistry.getServices(), null);
    }

    /**
     * A provider of the given services that works in a fixed context (the current global one
     * when null) on the given devices, bound to a module when cm is not null.
     */
    JsafeJCE(FipsContext context, List<DeviceType> deviceTypes, List<ServiceEntry> services, CryptoModule cm) {
        this("JsafeJCE", VersionInfo.getProductName() + " JsafeJCE Security Provider", context, deviceTypes,
                services, cm);
    }

    private JsafeJCE(String name, String info, FipsContext context, List<DeviceType> deviceTypes,
            List<ServiceEntry> services, CryptoModule cm) {
        // Provider's three-string constructor takes the version as text, so the numeric version is
        // converted.
        super(name, Double.toString(VersionInfo.getVersionNumber()), info);
        for (ServiceEntry entry : services) {
            // Entries without a factory cannot create objects, so they are not registered.
            if (entry.getFactory() != null) {
                putService(new FactoryService(this, entry, context, deviceTypes, cm));
            }
        }
    }

    /**
     * The PKCS#11 provider of a Pkcs11Config file, named "JsafeJCE-" and the file's name (or
     * "JsafeJCE"): its services work on the token of the file's library and tokenLabel, in a
     * session logged in with the pass phrase, which the token refuses when wrong.
     */
    public static JsafeJCE newPkcs11Provider(String configFile, char[] passPhrase) {
        Pkcs11Config config = Pkcs11Config.load(configFile, null);
        // Passed as a fixed context, so this provider keeps today's context even if the global one
        // changes later.
        FipsContext context = GlobalFipsContext.getCurrent();
        // The session is opened once here and shared through cm by every service of this provider.
        CryptoModule cm = Pkcs11KeyUtil.openModule(context,
                new PKCS11SessionParameterSpec(config.getLibraryPath(), config.getTokenLabel(), passPhrase));
        // An empty config name gives plain "JsafeJCE". For example, name "tokenA" gives
        // "JsafeJCE-tokenA".
        return new JsafeJCE(config.getName().isEmpty() ? "JsafeJCE" : "JsafeJCE-" + config.getName(),
                config.getDescription(), context, CipherType.DEFAULT, ServiceRegistry.getModuleServices(), cm);
    }

    /** A service whose objects come from a registry factory. */
    private static final class FactoryService extends Service {
        private final ServiceFactory factory;
        private final FipsContext context;
        private final List<DeviceType> deviceTypes;
        private final CryptoModule cm;

        FactoryService(Provider provider, ServiceEntry entry, FipsContext context, List<DeviceType> deviceTypes,
                CryptoModule cm) {
            // The class name is only informative, because newInstance is overridden and Provider
            // never loads it by name.
            super(provider, entry.getType(), entry.getName(), entry.getFactory().getClass().getName(),
                    Arrays.asList(entry.getAliases()), null);
            this.factory = entry.getFactory();
            this.context = context;
            this.deviceTypes = deviceTypes;
            this.cm = cm;
        }

        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            try {
                // A null context is resolved on every call, so created objects follow changes to
                // the global FIPS context.
                return factory.a(param, context != null ? context : GlobalFipsContext.getCurrent(),
                        deviceTypes, cm);
            } catch (InvalidAlgorithmParameterException | RuntimeException e) {
                // Parameter and runtime failures become the one checked exception newInstance
                // declares, and the cause is kept.
                throw new NoSuchAlgorithmException("Cannot create " + getType() + "." + getAlgorithm()
                        + ": " + e.getMessage(), e);
            }
        }
    }
}
