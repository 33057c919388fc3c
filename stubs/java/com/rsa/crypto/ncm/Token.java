// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a token kept in memory. The "library" a module is opened with names a properties file
// that stands in for the vendor's PKCS#11 library: each entry is a token label and its pass
// phrase. A token's objects live as long as the JVM.
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** A token: the key and certificate objects stored on it. */
public final class Token {
  private static final Map<String, Token> TOKENS = new HashMap<>();
  private final List<Object> objects = new ArrayList<>();

  private Token() {
  }

  /** Logs in to the token labelled label; a wrong pass phrase is refused. */
  static synchronized Token login(String library, String label, char[] passPhrase) {
    Properties tokens = new Properties();
    Path path;
    try {
      path = Paths.get(library).toAbsolutePath().normalize();
      try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
        tokens.load(in);
      }
    } catch (IOException | RuntimeException e) {
      throw new CryptoException("Cannot load the PKCS#11 library " + library);
    }
    String pass = tokens.getProperty(label);
    if (pass == null) {
      throw new CryptoException("No token labelled " + label);
    }
    if (passPhrase == null || !Arrays.equals(pass.toCharArray(), passPhrase)) {
      throw new CryptoException("Login failed: incorrect pass phrase (CKR_PIN_INCORRECT)");
    }
    return TOKENS.computeIfAbsent(path + "\n" + label, k -> new Token());
  }

  /** The manufacturer ID of the token information (32 blank-padded characters). */
  public byte[] getManufacturerID() {
    // Fixed here; a real PKCS#11 token reports its own manufacturerID in CK_TOKEN_INFO.
    return String.format("%-32s", "Stand-in").getBytes(StandardCharsets.US_ASCII);
  }

  public synchronized void store(Object object) {
    if (!objects.contains(object)) {
      objects.add(object);
    }
  }

  public synchronized boolean remove(Object object) {
    return objects.remove(object);
  }

  /** A snapshot of the stored objects. */
  public synchronized List<Object> objects() {
    return new ArrayList<>(objects);
  }
}
