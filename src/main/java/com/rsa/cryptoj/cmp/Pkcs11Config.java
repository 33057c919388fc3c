/*
 * Loads PKCS#11 provider settings, namely a name, native library path, description and token
 * label, from a properties source and caches each result by path in a static map. load returns a
 * cached entry without reading anything. Otherwise it reads the given stream, or opens the path as
 * a file when no stream is given, then builds and caches the config. unload removes the entry so
 * that the next load for that path reads again. The map is a plain HashMap with no locking.
 */
package com.rsa.cryptoj.cmp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Pkcs11Config {
    private static final String LOAD_ERROR = "Error loading PKCS11 configuration.";
    private static final String DEFAULT_DESCRIPTION = VersionInfo.getProductName() + ", Example Corp JsafeJCE PKCS#11 Security Provider (implements RSA, DSA; AES; MD5, SHA1, SHA224, SHA256, SHA384, SHA512; HMAC-MD5, HMAC-SHA1; RNG)";
    /**
     * Keyed by the path argument of load, even when the data came from a caller-supplied stream.
     */
    private static final Map<String, Pkcs11Config> CONFIGS = new HashMap<>();
    private final String name;
    private final String libraryPath;
    private final String description;
    private final String tokenLabel;

    public String getName() {
        return this.name;
    }

    public String getLibraryPath() {
        return this.libraryPath;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTokenLabel() {
        return this.tokenLabel;
    }

    public Pkcs11Config(String name, String libraryPath, String description, String tokenLabel) {
        // Only the library path is required; name, description and token label may be null when
        // built directly.
        requireLibraryPath(libraryPath);
        this.name = name;
        this.libraryPath = libraryPath;
        this.description = description;
        this.tokenLabel = tokenLabel;
    }

    private void requireLibraryPath(String str) {
        if (str == null) {
            throw new IllegalArgumentException("Attributes libraryPath must be set.");
        }
    }

    public static Pkcs11Config load(String path, InputStream inputStream) {
        // On a cache hit the supplied stream is neither read nor closed.
        Pkcs11Config cached = CONFIGS.get(path);
        if (cached != null) {
            return cached;
        }
        InputStream stream = inputStream;
        Properties properties = new Properties();
        try {
            if (stream == null) {
                stream = new FileInputStream(path);
            }
            properties.load(stream);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(LOAD_ERROR, e);
        } catch (IOException e) {
            throw new IllegalArgumentException(LOAD_ERROR, e);
        } finally {
            // The stream is closed whether it was opened here or passed in by the caller, and a
            // failure to close is ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        // A missing library property makes the constructor throw IllegalArgumentException, so
        // nothing is cached; a missing name becomes an empty string and a missing description gets
        // the default text.
        Pkcs11Config config = new Pkcs11Config(properties.getProperty("name", ""), properties.getProperty("library"), properties.getProperty("description", DEFAULT_DESCRIPTION), properties.getProperty("tokenLabel"));
        CONFIGS.put(path, config);
        return config;
    }

    public static void unload(String path) {
        CONFIGS.remove(path);
    }
}
