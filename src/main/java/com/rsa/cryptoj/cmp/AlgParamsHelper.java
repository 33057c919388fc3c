/*
 * Fills an AlgInputParams with a MAC length, an additional-data length and an optional IV, either
 * from separate values or unpacked from one packed byte array.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;

public class AlgParamsHelper {
   public static void setCipherParams(AlgInputParams params, int macLen, long additionalLen, byte[] iv, boolean usePartialIv) {
      params.set("macLen", macLen);
      params.set("authDataLen", additionalLen);
      if (iv != null && iv.length > 0) {
         if (usePartialIv) {
            params.set("partialIv", iv);
         } else {
            params.set("rawIv", iv);
         }
      }

   }

   public static void setParamsFromIv(AlgInputParams params, byte[] iv) throws IllegalArgumentException {
      // The packed layout is: byte 0 is the MAC length (a signed byte), bytes 1–8 are the length,
      // and the rest is the IV. A 9-byte array leaves an empty IV, so no IV is set.
      if (iv != null && iv.length >= 9) {
         int macLen = iv[0];
         long additionalLen = ByteUtils.toLong(iv, 1, 8);
         byte[] partialIv = new byte[iv.length - 9];
         System.arraycopy(iv, 9, partialIv, 0, partialIv.length);
         setCipherParams(params, macLen, additionalLen, partialIv, false);
      } else {
         throw new IllegalArgumentException("IV is invalid");
      }
   }
}
