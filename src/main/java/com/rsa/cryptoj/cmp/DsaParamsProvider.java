/*
 * Supplies fixed DSA domain parameters for 512-, 1024-, 2048- and 3072-bit keys. They are loaded
 * positionally from a bundled resource when the class loads and built into PQGParams through the
 * caller's KeyBuilder; unsupported sizes give null.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;

public class DsaParamsProvider {
   private static final byte[][] DSA_PARAMS_DATA = ResourceParamLoader.load("FixedDSAParams.bin");
   private static final byte[] dsa512P;
   private static final byte[] dsa512Q;
   private static final byte[] dsa512G;
   private static final byte[] dsa1024P;
   private static final byte[] dsa1024Q;
   private static final byte[] dsa1024G;
   private static final byte[] dsa1024Seed;
   private static final byte[] dsa1024Counter;
   private static final byte[] dsa1024Hash;
   private static final byte[] dsa2048P;
   private static final byte[] dsa2048Q;
   private static final byte[] dsa2048G;
   private static final byte[] dsa2048Seed;
   private static final byte[] dsa2048Counter;
   private static final byte[] dsa2048Hash;
   private static final byte[] dsa3072P;
   private static final byte[] dsa3072Q;
   private static final byte[] dsa3072G;
   private static final byte[] dsa3072Seed;
   private static final byte[] dsa3072Counter;
   private static final byte[] dsa3072Hash;

   public static final PQGParams createDsaParams(KeyBuilder keyBuilder, int keysize) {
      switch (keysize) {
         // The 512-bit set has only P, Q and G, so it is built as plain PQGParams without seed,
         // counter or hash.
         case 512:
            return keyBuilder.newPQGParams(dsa512P, dsa512Q, dsa512G);
         // Larger sets also carry the generation seed, the counter and the stored hash bytes. The
         // counter is stored as bytes and turned into an int by ByteUtils.toInt, and the hash
         // bytes are wrapped by DigestParamUtils.create with the SHA1 name.
         case 1024:
            return keyBuilder.newDSAParams(dsa1024P, dsa1024Q, dsa1024G, dsa1024Seed, ByteUtils.toInt(dsa1024Counter), DigestParamUtils.create(dsa1024Hash, "SHA1"));
         case 2048:
            return keyBuilder.newDSAParams(dsa2048P, dsa2048Q, dsa2048G, dsa2048Seed, ByteUtils.toInt(dsa2048Counter), DigestParamUtils.create(dsa2048Hash, "SHA1"));
         case 3072:
            return keyBuilder.newDSAParams(dsa3072P, dsa3072Q, dsa3072G, dsa3072Seed, ByteUtils.toInt(dsa3072Counter), DigestParamUtils.create(dsa3072Hash, "SHA1"));
         // Sizes other than 512, 1024, 2048 and 3072 return null.
         default:
            return null;
      }
   }

   static {
      // Entries 0–2 are the 512-bit P, Q and G. Each larger size then takes six consecutive
      // entries in the order P, Q, G, seed, counter, hash (3–8, 9–14, 15–20), so the resource must
      // hold at least 21 entries.
      dsa512P = DSA_PARAMS_DATA[0];
      dsa512Q = DSA_PARAMS_DATA[1];
      dsa512G = DSA_PARAMS_DATA[2];
      dsa1024P = DSA_PARAMS_DATA[3];
      dsa1024Q = DSA_PARAMS_DATA[4];
      dsa1024G = DSA_PARAMS_DATA[5];
      dsa1024Seed = DSA_PARAMS_DATA[6];
      dsa1024Counter = DSA_PARAMS_DATA[7];
      dsa1024Hash = DSA_PARAMS_DATA[8];
      dsa2048P = DSA_PARAMS_DATA[9];
      dsa2048Q = DSA_PARAMS_DATA[10];
      dsa2048G = DSA_PARAMS_DATA[11];
      dsa2048Seed = DSA_PARAMS_DATA[12];
      dsa2048Counter = DSA_PARAMS_DATA[13];
      dsa2048Hash = DSA_PARAMS_DATA[14];
      dsa3072P = DSA_PARAMS_DATA[15];
      dsa3072Q = DSA_PARAMS_DATA[16];
      dsa3072G = DSA_PARAMS_DATA[17];
      dsa3072Seed = DSA_PARAMS_DATA[18];
      dsa3072Counter = DSA_PARAMS_DATA[19];
      dsa3072Hash = DSA_PARAMS_DATA[20];
   }
}
