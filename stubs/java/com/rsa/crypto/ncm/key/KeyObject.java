// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a key object of the token. It is a proxy showing the key interfaces of the jcm key it
// holds plus NativeKey; key calls go to the jcm key, NativeKey calls to this object.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.NativeCryptoModule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

/** The token side of a key: its module, CKA_ID and CKA_LABEL. */
public final class KeyObject implements InvocationHandler {
  private static final SecureRandom RANDOM = new SecureRandom();
  private final Key key;
  private final NativeCryptoModule module;
  private byte[] id;
  private String label;
  private boolean onToken;

  private KeyObject(Key key, NativeCryptoModule module, byte[] id, String label) {
    this.key = key;
    this.module = module;
    this.id = id;
    this.label = label;
  }

  /** A key object holding key, not yet stored on the token. */
  public static Key create(Key key, NativeCryptoModule module, byte[] id, String label) {
    return (Key) Proxy.newProxyInstance(KeyObject.class.getClassLoader(), interfaces(key, NativeKey.class),
        new KeyObject(key, module, id, label));
  }

  /** The public interfaces of o's class, and more. */
  public static Class<?>[] interfaces(Object o, Class<?>... more) {
    Set<Class<?>> types = new LinkedHashSet<>();
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      addPublicInterfaces(c, types);
    }
    types.addAll(java.util.Arrays.asList(more));
    return types.toArray(new Class<?>[0]);
  }

  private static void addPublicInterfaces(Class<?> c, Set<Class<?>> types) {
    for (Class<?> i : c.getInterfaces()) {
      if (Modifier.isPublic(i.getModifiers())) {
        types.add(i);
      }
      addPublicInterfaces(i, types);
    }
  }

  /** A fresh CKA_ID. */
  public static byte[] newId() {
    byte[] id = new byte[16];
    RANDOM.nextBytes(id);
    return id;
  }

  /** args with each key object replaced by the jcm key it holds. */
  public static Object[] unwrap(Object[] args) {
    if (args == null) {
      return null;
    }
    Object[] out = args.clone();
    for (int i = 0; i < out.length; i++) {
      KeyObject k = of(out[i]);
      if (k != null) {
        out[i] = k.key;
      }
    }
    return out;
  }

  /** The key object behind o, or null. */
  static KeyObject of(Object o) {
    if (o != null && Proxy.isProxyClass(o.getClass())) {
      InvocationHandler h = Proxy.getInvocationHandler(o);
      return h instanceof KeyObject ? (KeyObject) h : null;
    }
    return null;
  }

  static KeyPair pair(PublicKey pub, PrivateKey priv) {
    return new KeyPair() {
      @Override
      public PublicKey getPublic() {
        return pub;
      }

      @Override
      public PrivateKey getPrivate() {
        return priv;
      }
    };
  }

  boolean matches(byte[] findId, String findLabel) {
    return (findId == null || java.util.Arrays.equals(id, findId))
        && (findLabel == null || findLabel.equals(label));
  }

  @Override
  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    switch (m.getName()) {
      case "equals":
        return proxy == args[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      case "toString":
        return key.getAlg() + " key object " + label;
      case "clone":
        return create((Key) key.clone(), module, id, label);
      case "getManufacturerID":
        return module.token().getManufacturerID();
      case "getKeyID":
        return id.clone();
      case "setKeyID":
        id = ((byte[]) args[0]).clone();
        return null;
      case "getKeyLabel":
        return label;
      case "setKeyLabel":
        label = (String) args[0];
        return null;
      case "store":
        module.token().store(proxy);
        onToken = true;
        return null;
      case "deleteKeyFromDevice":
        if (!module.token().remove(proxy)) {
          throw new CryptoException("Key not on the token");
        }
        onToken = false;
        return null;
      case "clearSensitiveData":
        // A key stored on the token outlives its handles; only session keys are wiped.
        if (!onToken) {
          key.clearSensitiveData();
        }
        return null;
      default:
        try {
          return m.invoke(key, unwrap(args));
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
    }
  }
}
