// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a certificate object of the token (CKO_CERTIFICATE with CKA_VALUE, CKA_ID, CKA_LABEL).
package com.rsa.crypto.ncm.cert;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ncm.Token;

import java.util.Arrays;

/** A certificate object; store() writes it to the token. */
public class NativeCert {
  private final Token token;
  private final byte[] encoded;
  private byte[] id;
  private String label;

  public NativeCert(Token token, byte[] encoded) {
    this.token = token;
    this.encoded = encoded;
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public byte[] getCertID() {
    return id == null ? null : id.clone();
  }

  public void setCertID(byte[] id) {
    this.id = id.clone();
  }

  public String getCertLabel() {
    return label;
  }

  public void setCertLabel(String label) {
    this.label = label;
  }

  public boolean matches(byte[] findId, String findLabel) {
    return (findId == null || Arrays.equals(id, findId)) && (findLabel == null || findLabel.equals(label));
  }

  public void store() {
    token.store(this);
  }

  public void deleteCertFromDevice() {
    if (!token.remove(this)) {
      throw new CryptoException("Certificate not on the token");
    }
  }

  /** Releases this handle; the token keeps the object. */
  public void clearSensitiveData() {
  }
}
