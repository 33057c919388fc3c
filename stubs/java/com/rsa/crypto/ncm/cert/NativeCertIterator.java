// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: iterates over found certificate objects.
package com.rsa.crypto.ncm.cert;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** The certificates a search found. */
public class NativeCertIterator {
  private final List<NativeCert> certs;
  private int next;

  public NativeCertIterator(List<NativeCert> certs) {
    this.certs = new ArrayList<>(certs);
  }

  public boolean hasNext() {
    return next < certs.size();
  }

  public NativeCert next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return certs.get(next++);
  }

  public void clearSensitiveData() {
    certs.clear();
  }
}
