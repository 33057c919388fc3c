/*
 * Supplies fixed Diffie-Hellman domain parameters for 512-, 1024- and 2048-bit keys. They are read
 * once from a bundled resource when the class loads and turned into DHParams through the caller's
 * KeyBuilder.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.KeyBuilder;

public class DhParamsProvider {
   private static final byte[][] DH_PARAMS_DATA = ResourceParamLoader.load("FixedDHParams.bin");
   private static final byte[] dh1024P;
   private static final byte[] dh1024G;
   private static final int dh1024Length;
   private static final byte[] dh1024Q;
   private static final byte[] dh2048P;
   private static final byte[] dh2048G;
   private static final int dh2048Length;
   private static final byte[] dh2048Q;
   private static final byte[] dh512P;
   private static final byte[] dh512G;
   private static final int dh512Length;

   public static final DHParams createDhParams(KeyBuilder keyBuilder, int keysize) {
      switch (keysize) {
         case 512:
            return keyBuilder.newDHParams(dh512P, dh512G, null, dh512Length);
         case 1024:
            return keyBuilder.newDHParams(dh1024P, dh1024G, dh1024Q, dh1024Length);
         case 2048:
            return keyBuilder.newDHParams(dh2048P, dh2048G, dh2048Q, dh2048Length);
         // Any other key size gives null, so callers must check the result.
         default:
            return null;
      }
   }

   static {
      // Resource entries are positional. Entries 0–3 hold the 1024-bit P, G, length and Q, and
      // entries 4–7 hold the same for 2048. Entries 8–10 hold the 512-bit P, G and length; that
      // set has no Q and so passes null.
      dh1024P = DH_PARAMS_DATA[0];
      dh1024G = DH_PARAMS_DATA[1];
      dh1024Length = ByteUtils.toInt(DH_PARAMS_DATA[2]);
      dh1024Q = DH_PARAMS_DATA[3];
      dh2048P = DH_PARAMS_DATA[4];
      dh2048G = DH_PARAMS_DATA[5];
      dh2048Length = ByteUtils.toInt(DH_PARAMS_DATA[6]);
      dh2048Q = DH_PARAMS_DATA[7];
      dh512P = DH_PARAMS_DATA[8];
      dh512G = DH_PARAMS_DATA[9];
      dh512Length = ByteUtils.toInt(DH_PARAMS_DATA[10]);
   }
}
