// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: iterates over found key objects.
package com.rsa.crypto.ncm.key;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** The keys a search found. */
public class NativeKeyIterator {
  private final List<NativeKey> keys;
  private int next;

  NativeKeyIterator(List<NativeKey> keys) {
    this.keys = new ArrayList<>(keys);
  }

  public boolean hasNext() {
    return next < keys.size();
  }

  public NativeKey next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return keys.get(next++);
  }

  public void clearSensitiveData() {
    keys.clear();
  }
}
