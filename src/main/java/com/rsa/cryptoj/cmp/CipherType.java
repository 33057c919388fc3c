package com.rsa.cryptoj.cmp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The default device list: the native module first when it is loaded, then the Java module. */
public final class CipherType {
  /**
   * Fixed when the class loads; a native library loaded later does not change it. The three
   * aliases below are the same list instance.
   */
  public static final List<DeviceType> DEFAULT = Collections.unmodifiableList(
      SystemSettings.isNativeLoaded() ? Arrays.asList(DeviceType.NATIVE, DeviceType.JAVA)
          : Arrays.asList(DeviceType.JAVA));
  public static final List<DeviceType> DEFAULT_DEVICES = DEFAULT;
  public static final List<DeviceType> DEFAULT_TYPES = DEFAULT;
  public static final List<DeviceType> INSTANCE = DEFAULT;

  private CipherType() {
  }
}
