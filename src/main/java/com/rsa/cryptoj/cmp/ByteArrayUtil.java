/*
 * Collects static helpers for byte arrays, plus a few runtime checks. The assertion methods
 * compare values and report a mismatch by throwing SecurityException. The message comes from a
 * failNotEquals overload, which renders byte arrays as hex through toHexString. The equality
 * helpers nest: objectsEqual dispatches to arrayObjectsEqual or collectionsEqual, mapsEqual and
 * collectionsEqual call objectsEqual per element, and arraysEqual delegates to byteRangesEqual.
 * Other helpers convert bytes to and from hex or decimal text, and copy, pad, strip, join or split
 * arrays; two of them pass their input to SecureWipe. The Java version and vendor checks are
 * computed lazily on first use and cached in static fields.
 */
package com.rsa.cryptoj.cmp;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public abstract class ByteArrayUtil {
   public static final String LINE_SEPARATOR = System.getProperty("line.separator");
   public static final String INDENT_3 = "   ";
   public static final String INDENT_6 = "      ";
   /**
    * Cached specification version; 0.0 means it has not been read yet, which lets
    * isJavaSpecAtLeast parse the property only on its first call.
    */
   private static float javaSpecVersion;
   /**
    * Lower-cased java.vendor value; null means detectVendor has not run yet, and each vendor
    * getter checks this before reading its flag.
    */
   private static String javaVendor;
   /**
    * detectVendor sets exactly one of the four vendor flags, chosen by the first test that
    * matches.
    */
   private static boolean isIbm;
   private static boolean isOtherVendor;
   private static boolean isHewlettPackard;
   private static boolean isAndroid;

   /**
    * The check is a plain if, so it runs whether or not JVM assertions are enabled, and a failure
    * surfaces as SecurityException.
    */
   public static void assertTrue(String message, boolean condition) {
      if (!condition) {
         fail(message);
      }

   }

   public static void assertTrue(boolean condition) {
      assertTrue((String)null, condition);
   }

   public static void fail(String message) {
      throw new SecurityException(message);
   }

   /**
    * Two nulls pass, and a null expected with a non-null actual fails; otherwise expected.equals
    * decides, so arrays passed as Object compare by identity here.
    */
   public static void assertEquals(String message, Object expected, Object actual) {
      if (expected != null || actual != null) {
         if (expected == null || !expected.equals(actual)) {
            failNotEquals(message, expected, actual);
         }

      }
   }

   private static void failNotEquals(String message, Object expected, Object actual) {
      String prefix = "";
      if (message != null) {
         prefix = message + " ";
      }

      fail(prefix + "expected:<" + expected + "> but was:<" + actual + ">");
   }

   /**
    * The null cast still lets overload resolution pick the more specific byte[] version below, so
    * contents are compared rather than references.
    */
   public static void assertEquals(byte[] expected, byte[] actual) {
      assertEquals((String)null, expected, actual);
   }

   public static void assertEquals(String message, byte[] expected, byte[] actual) {
      if (expected != null || actual != null) {
         if (expected == null || !arraysEqual(expected, actual)) {
            failNotEquals(message, expected, actual);
         }

      }
   }

   /**
    * Only the given ranges are compared and shown in the failure message; each range must lie
    * inside its array, or indexing throws ArrayIndexOutOfBoundsException.
    */
   public static void assertEquals(String message, byte[] expected, int expectedOffset, int expectedLength, byte[] actual, int actualOffset, int actualLength) {
      if (expected != null || actual != null) {
         if (expected == null || !byteRangesEqual(expected, expectedOffset, expectedLength, actual, actualOffset, actualLength)) {
            failNotEquals(message, expected, expectedOffset, expectedLength, actual, actualOffset, actualLength);
         }

      }
   }

   public static boolean arraysEqual(byte[] first, byte[] second) {
      // Two nulls are equal and a single null is not; otherwise both length and every byte must
      // match.
      return first != null && second != null ? byteRangesEqual(first, 0, first.length, second, 0, second.length) : first == null && second == null;
   }

   public static boolean booleansEqual(boolean first, boolean second) {
      return first == second;
   }

   /**
    * Requires equal sizes plus a match in second for each entry of first; values go through
    * objectsEqual, so array values compare by content.
    */
   public static boolean mapsEqual(Map first, Map second) {
      if (first != null && second != null) {
         if (first.size() != second.size()) {
            return false;
         } else {
            Set entries = first.entrySet();
            Iterator iterator = entries.iterator();

            while(iterator.hasNext()) {
               Map.Entry entry = (Map.Entry)iterator.next();
               Object key = entry.getKey();
               Object value = entry.getValue();
               if (value == null) {
                  // a null value only matches a key present with a null value
                  if (second.get(key) != null || !second.containsKey(key)) {
                     return false;
                  }
               } else if (!objectsEqual(value, second.get(key))) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return first == null && second == null;
      }
   }

   /**
    * Adds Cloner.copy of each source element to target and returns target itself, so calls can be
    * chained; a null source throws NullPointerException.
    */
   public static Collection<byte[]> addAllCopies(Collection<byte[]> target, Collection<byte[]> source) {
      Iterator iterator = source.iterator();

      while(iterator.hasNext()) {
         byte[] bytes = (byte[])iterator.next();
         target.add(Cloner.copy(bytes));
      }

      return target;
   }

   /**
    * Elements are paired by iteration order after an identity check and a size check. Two
    * collections with equal contents but different iteration order may therefore compare unequal.
    */
   public static boolean collectionsEqual(Collection first, Collection second) {
      if (first == second) {
         return true;
      } else if (first != null && second != null) {
         if (first.size() != second.size()) {
            return false;
         } else {
            Iterator firstIterator = first.iterator();
            Iterator secondIterator = second.iterator();

            while(firstIterator.hasNext()) {
               if (!objectsEqual(firstIterator.next(), secondIterator.next())) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return first == null && second == null;
      }
   }

   /**
    * A null first with a non-null second gives false. A non-null first with a null second reaches
    * equals or arrayObjectsEqual, and both give false for null. Collection comparison is used only
    * when both sides are collections.
    */
   public static boolean objectsEqual(Object first, Object second) {
      if (first == null && second == null) {
         return true;
      } else if (first != null) {
         if (first.getClass().isArray()) {
            return arrayObjectsEqual(first, second);
         } else {
            return first instanceof Collection && second instanceof Collection ? collectionsEqual((Collection)first, (Collection)second) : first.equals(second);
         }
      } else {
         return false;
      }
   }

   /**
    * Both arguments must be arrays of the same kind, so mixed kinds such as int[] against long[]
    * fall through to false. Object arrays use deepEquals, so nested arrays compare by content.
    */
   public static boolean arrayObjectsEqual(Object first, Object second) {
      if (first == null && second == null) {
         return true;
      } else if (first instanceof byte[] && second instanceof byte[]) {
         return Arrays.equals((byte[])first, (byte[])second);
      } else if (first instanceof int[] && second instanceof int[]) {
         return Arrays.equals((int[])first, (int[])second);
      } else if (first instanceof long[] && second instanceof long[]) {
         return Arrays.equals((long[])first, (long[])second);
      } else if (first instanceof char[] && second instanceof char[]) {
         return Arrays.equals((char[])first, (char[])second);
      } else if (first instanceof boolean[] && second instanceof boolean[]) {
         return Arrays.equals((boolean[])first, (boolean[])second);
      } else if (first instanceof Object[] && second instanceof Object[]) {
         return Arrays.deepEquals((Object[])first, (Object[])second);
      } else if (first instanceof float[] && second instanceof float[]) {
         return Arrays.equals((float[])first, (float[])second);
      } else if (first instanceof double[] && second instanceof double[]) {
         return Arrays.equals((double[])first, (double[])second);
      } else {
         return first instanceof short[] && second instanceof short[] ? Arrays.equals((short[])first, (short[])second) : false;
      }
   }

   /**
    * Same scheme as byteRangesEqual, applied to boolean arrays: the lengths must match, and the
    * ranges are scanned from their last element back to the first.
    */
   public static boolean booleanRangesEqual(boolean[] first, int firstOffset, int firstLength, boolean[] second, int secondOffset, int secondLength) {
      if (first != null && second != null) {
         if (firstLength != secondLength) {
            return false;
         } else {
            for(int index = firstLength - 1; index >= 0; --index) {
               if (first[firstOffset + index] != second[secondOffset + index]) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return first == null && second == null;
      }
   }

   /**
    * Compares row by row through arraysEqual, so a null row equals only a null row at the same
    * index.
    */
   public static boolean twoDimArraysEqual(byte[][] first, byte[][] second) {
      if (first != null && second != null) {
         if (first.length != second.length) {
            return false;
         } else {
            for(int index = 0; index < first.length; ++index) {
               if (!arraysEqual(first[index], second[index])) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return first == null && second == null;
      }
   }

   /**
    * Lengths are compared before any element, and the loop then runs from the end of the range to
    * its start. Offsets are not range-checked, so an out-of-range index throws
    * ArrayIndexOutOfBoundsException. Two non-null arrays with zero lengths always compare equal.
    */
   public static boolean byteRangesEqual(byte[] first, int firstOffset, int firstLength, byte[] second, int secondOffset, int secondLength) {
      if (first != null && second != null) {
         if (firstLength != secondLength) {
            return false;
         } else {
            for(int index = firstLength - 1; index >= 0; --index) {
               if (first[firstOffset + index] != second[secondOffset + index]) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return first == null && second == null;
      }
   }

   /**
    * Unlike the Object variant, byte arrays are written as hex digits through toHexString rather
    * than as array identity strings.
    */
   private static void failNotEquals(String message, byte[] expected, byte[] actual) {
      String prefix = "";
      if (message != null) {
         prefix = message + " ";
      }

      String expectedText = expected == null ? "null" : toHexString(expected, 0, expected.length, false);
      String actualText = actual == null ? "null" : toHexString(actual, 0, actual.length, false);
      fail(prefix + "expected:<" + expectedText + "> but was:<" + actualText + ">");
   }

   private static void failNotEquals(String message, byte[] expected, int expectedOffset, int expectedLength, byte[] actual, int actualOffset, int actualLength) {
      String prefix = "";
      if (message != null) {
         prefix = message + " ";
      }

      String expectedText = expected == null ? "null" : toHexString(expected, expectedOffset, expectedLength, false);
      String actualText = actual == null ? "null" : toHexString(actual, actualOffset, actualLength, false);
      fail(prefix + "expected:<" + expectedText + "> but was:<" + actualText + ">");
   }

   /**
    * The range is copied first, so offset and length must fit inside bytes, or System.arraycopy
    * throws IndexOutOfBoundsException.
    */
   public static String toHexString(byte[] bytes, int offset, int length, boolean javaSyntax) {
      byte[] range = new byte[length];
      System.arraycopy(bytes, offset, range, 0, length);
      return toHexString(range, javaSyntax);
   }

   /**
    * Without javaSyntax each byte is written with no leading zero and no separator, so {0x05,
    * 0xAB} becomes "5ab". With javaSyntax a one-digit byte gets "(byte) 0x0" and a two-digit byte
    * gets " 0x", and a comma follows every item except the last.
    */
   public static String toHexString(byte[] bytes, boolean javaSyntax) {
      StringBuffer buffer = new StringBuffer();
      int index = 0;
      int remaining = bytes.length;

      // The inner loop handles at most 8 bytes per pass and the outer loop repeats until none
      // remain. Nothing is written between passes, so the grouping does not show in the output.
      while(remaining > 0) {
         for(int column = 0; column < 8 && remaining != 0; ++column) {
            // Masking with 255 maps the signed byte into 0..255, so -1 prints as ff rather than
            // ffffffff.
            String hex = Integer.toHexString(bytes[index] & 255);
            if (javaSyntax) {
               if (hex.length() == 1) {
                  buffer = buffer.append("(byte) 0x0");
               } else {
                  buffer = buffer.append(" 0x");
               }
            }

            buffer = buffer.append(hex);
            --remaining;
            if (javaSyntax && remaining != 0) {
               buffer = buffer.append(",");
            }

            ++index;
         }
      }

      return buffer.toString();
   }

   /**
    * Spaces between tokens are removed and one leading 0x is dropped before parsing; any character
    * that is not a hex digit makes the method return null, and null text throws
    * NullPointerException.
    */
   public static byte[] parseHex(String text) {
      if (text.equals("")) {
         return new byte[0];
      } else {
         StringTokenizer tokenizer = new StringTokenizer(text, " ");

         StringBuffer buffer;
         for(buffer = new StringBuffer(); tokenizer.hasMoreTokens(); buffer.append(tokenizer.nextToken())) {
         }

         String hex = buffer.toString();
         if (hex.startsWith("0x")) {
            hex = hex.substring(2);
         }

         // Rounds up, so an odd digit count gets a byte for its lone leading digit: five digits
         // give three bytes.
         byte[] result = new byte[(hex.length() + 1) / 2];
         int charIndex = 0;
         int byteIndex;
         if (hex.length() % 2 != 0) {
            // an odd number of digits gets an implicit leading zero
            try {
               result[0] = Byte.parseByte("0" + hex.substring(0, 1), 16);
               byteIndex = 1;
               charIndex = 1;
            } catch (NumberFormatException e) {
               return null;
            }
         } else {
            byteIndex = 0;
         }

         try {
            while(byteIndex < result.length) {
               // Each byte is built from two one-digit parses. For "ff", the high digit 15 times
               // 16 is 240, which the byte cast wraps to -16; adding the low digit 15 gives -1,
               // the bit pattern 0xff.
               result[byteIndex] = Byte.parseByte(hex.substring(charIndex, charIndex + 1), 16);
               result[byteIndex] = (byte)(result[byteIndex] * 16);
               byte lowNibble = Byte.parseByte(hex.substring(charIndex + 1, charIndex + 2), 16);
               result[byteIndex] += lowNibble;
               ++byteIndex;
               charIndex += 2;
            }
         } catch (NumberFormatException e) {
            return null;
         }

         return result;
      }
   }

   public static String toHex(byte[] bytes) {
      return toHex(bytes, 0, bytes.length);
   }

   /**
    * Writes lower-case hex, two characters per byte, with no separators. The high nibble comes
    * from an arithmetic shift, so hexDigit must mask off the sign-extended bits.
    */
   public static String toHex(byte[] bytes, int offset, int length) {
      char[] chars = new char[length * 2];

      for(int index = 0; index < length; ++index) {
         int position = offset + index;
         chars[index * 2] = hexDigit(bytes[position] >> 4);
         chars[index * 2 + 1] = hexDigit(bytes[position]);
      }

      return new String(chars);
   }

   /**
    * Maps 0..15 to '0'..'9' and 'a'..'f', using character codes 48 and 97. For the byte 0xAB, read
    * as -85, the shift gives -6 and masking gives 10, so 'a'; the low call masks -85 to 11, so
    * 'b'.
    */
   private static char hexDigit(int value) {
      value &= 15;
      if (value < 10) {
         value += 48;
      } else {
         value = 97 + value - 10;
      }

      return (char)value;
   }

   /**
    * Parses java.specification.version as a float once and caches it, and a missing or unparsable
    * value counts as 1.1. When SystemSettings reports Android, the property is not read and 1.6 is
    * used.
    */
   private static boolean isJavaSpecAtLeast(float version) {
      if (javaSpecVersion == 0.0F) {
         if (SystemSettings.isAndroid()) {
            javaSpecVersion = 1.6F;
         } else {
            String property = System.getProperty("java.specification.version");
            if (property == null) {
               javaSpecVersion = 1.1F;
            } else {
               try {
                  javaSpecVersion = Float.parseFloat(property);
               } catch (NumberFormatException e) {
                  javaSpecVersion = 1.1F;
               }
            }
         }
      }

      return javaSpecVersion >= version;
   }

   public static boolean isJava15OrLater() {
      return isJavaSpecAtLeast(1.5F);
   }

   public static boolean isJava16OrLater() {
      return isJavaSpecAtLeast(1.6F);
   }

   public static boolean isJava17OrLater() {
      return isJavaSpecAtLeast(1.7F);
   }

   /**
    * Single-number versions such as "9" or "17" parse as 9.0 and 17.0, so they pass this check as
    * well as the lower ones.
    */
   public static boolean isJava19OrLater() {
      return isJavaSpecAtLeast(1.9F);
   }

   /**
    * The tests run in order, so only the first match sets a flag. Because getProperty defaults to
    * the empty string, javaVendor is non-null afterwards, and later getter calls skip detection.
    */
   private static void detectVendor() {
      javaVendor = System.getProperty("java.vendor", "").toLowerCase();
      if (javaVendor.contains("ibm")) {
         isIbm = true;
      } else if (javaVendor.contains("hewlett")) {
         isHewlettPackard = true;
      } else if (SystemSettings.isAndroid()) {
         isAndroid = true;
      } else {
         isOtherVendor = true;
      }

   }

   public static boolean isIbm() {
      if (javaVendor == null) {
         detectVendor();
      }

      return isIbm;
   }

   /**
    * Loads a platform class for reflective use; one whose package is not exported to this
    * library (Java 9 and later without --add-exports) is reported as not found.
    */
   public static Class<?> loadPlatformClass(String name) throws ClassNotFoundException {
      Class<?> c = Class.forName(name);
      if (!c.getModule().isExported(c.getPackageName(), ByteArrayUtil.class.getModule())) {
         throw new ClassNotFoundException(name + " is not exported");
      }
      return c;
   }

   public static boolean isHewlettPackard() {
      if (javaVendor == null) {
         detectVendor();
      }

      return isHewlettPackard;
   }

   public static boolean isAndroid() {
      if (javaVendor == null) {
         detectVendor();
      }

      return isAndroid;
   }

   public static boolean isOtherVendor() {
      if (javaVendor == null) {
         detectVendor();
      }

      return isOtherVendor;
   }

   /**
    * XORs each signed byte times 31. XOR ignores order, so {1, 2} and {2, 1} hash alike, and equal
    * pairs cancel: {1, 1} gives 31 ^ 31 = 0. Null or empty input gives 0.
    */
   public static int arrayHash(byte[] bytes) {
      if (bytes == null) {
         return 0;
      } else {
         int hash = 0;

         for(int index = 0; index < bytes.length; ++index) {
            hash ^= bytes[index] * 31;
         }

         return hash;
      }
   }

   public static byte[] cloneBytes(byte[] bytes) {
      return bytes == null ? null : copyRange(bytes, 0, bytes.length);
   }

   /**
    * Null input gives null; otherwise a new array of exactly length bytes is copied from offset.
    */
   public static byte[] copyRange(byte[] bytes, int offset, int length) {
      byte[] copy;
      if (bytes != null) {
         copy = new byte[length];
         System.arraycopy(bytes, offset, copy, 0, length);
      } else {
         copy = null;
      }

      return copy;
   }

   public static char[] copyRange(char[] chars, int offset, int length) {
      char[] copy;
      if (chars != null) {
         copy = new char[length];
         System.arraycopy(chars, offset, copy, 0, length);
      } else {
         copy = null;
      }

      return copy;
   }

   public static byte[] stripLeadingZeros(byte[] bytes) {
      return stripLeadingZeros(bytes, 0, bytes.length);
   }

   /**
    * Never returns an empty array. {0, 0, 5} gives {5}, and {0, 0, 0} gives {0} because
    * countLeadingZeros leaves the last byte. A range of zeros that ends before the array does,
    * such as the first two bytes of {0, 0, 1}, gives a fresh single zero byte.
    */
   public static byte[] stripLeadingZeros(byte[] bytes, int offset, int length) {
      int zeros = countLeadingZeros(bytes, offset);
      byte[] result;
      if (length - zeros == 0) {
         result = new byte[1];
      } else {
         result = new byte[length - zeros];
      }

      System.arraycopy(bytes, offset + zeros, result, 0, length - zeros);
      return result;
   }

   // never counts the last byte of the array, so at least one byte remains
   public static int countLeadingZeros(byte[] bytes, int offset) {
      int index;
      // Scans from offset toward the end of the whole array, not the end of any caller's range.
      for(index = offset; index < bytes.length - 1 && bytes[index] == 0; ++index) {
      }

      return index - offset;
   }

   /**
    * An input that already has the requested length is returned itself. A shorter one is copied
    * right-aligned into zeros, so {7} padded to 3 gives {0, 0, 7]. A longer one makes the copy
    * position negative, and arraycopy throws.
    */
   public static byte[] padLeft(byte[] bytes, int length) {
      if (bytes.length != length) {
         byte[] padded = new byte[length];
         System.arraycopy(bytes, 0, padded, padded.length - bytes.length, bytes.length);
         return padded;
      } else {
         return bytes;
      }
   }

   /**
    * Writes each byte as an unsigned decimal joined by ", ", so {1, -1} gives "1, 255"; null or a
    * zero-length array gives an empty string.
    */
   public static String toUnsignedString(byte[] bytes, int offset, int length) {
      if (bytes != null && bytes.length != 0) {
         StringBuffer buffer = new StringBuffer();

         for(int index = 0; index < length - 1; ++index) {
            buffer.append(bytes[index + offset] & 255);
            buffer.append(", ");
         }

         buffer.append(bytes[offset + length - 1] & 255);
         return buffer.toString();
      } else {
         return "";
      }
   }

   public static String toUnsignedString(byte[] bytes) {
      return toUnsignedString(bytes, 0, bytes.length);
   }

   /**
    * A null tail returns head itself without copying, and a null head yields a copy of just the
    * tail range. Only when both are present can head be passed to the wipe call, and then only if
    * wipeHead is set.
    */
   public static byte[] concatenate(byte[] head, byte[] tail, int tailOffset, int tailLength, boolean wipeHead) {
      if (tail == null) {
         return head;
      } else {
         byte[] result;
         if (head == null) {
            result = new byte[tailLength];
            System.arraycopy(tail, tailOffset, result, 0, tailLength);
         } else {
            result = new byte[head.length + tailLength];
            System.arraycopy(head, 0, result, 0, head.length);
            System.arraycopy(tail, tailOffset, result, head.length, tailLength);
            if (wipeHead) {
               SecureWipe.INSTANCE.wipe(head);
            }
         }

         return result;
      }
   }

   /**
    * An input that already has the requested length is returned itself. Otherwise a fresh copy of
    * the first length bytes is returned and the input goes to the wipe call, so callers must not
    * rely on the input afterwards.
    */
   public static byte[] copyPrefix(int length, byte[] bytes) {
      if (bytes.length == length) {
         return bytes;
      } else {
         byte[] prefix = new byte[length];
         System.arraycopy(bytes, 0, prefix, 0, length);
         SecureWipe.INSTANCE.wipe(bytes);
         return prefix;
      }
   }

   /**
    * The result size is the sum of lengths, and the parts are laid out in order. A part whose
    * length is 0 is skipped, so it may be null. lengths must have an entry for every index of
    * parts.
    */
   public static byte[] concatenate(byte[][] parts, int[] lengths) {
      int total = 0;

      int index;
      for(index = 0; index < lengths.length; ++index) {
         total += lengths[index];
      }

      byte[] result = new byte[total];
      total = 0;

      for(index = 0; index < parts.length; ++index) {
         if (lengths[index] != 0) {
            System.arraycopy(parts[index], 0, result, total, lengths[index]);
            total += lengths[index];
         }
      }

      return result;
   }

   /**
    * Null parts count as length 0 and are skipped, so {{1, 2}, null, {3}} gives {1, 2, 3}.
    */
   public static byte[] concatenate(byte[][] parts) {
      int[] lengths = new int[parts.length];

      for(int index = 0; index < parts.length; ++index) {
         lengths[index] = parts[index] == null ? 0 : parts[index].length;
      }

      return concatenate(parts, lengths);
   }

   /**
    * When second has rows, every row of both inputs is cloned into a new outer array, and null
    * rows stay null. When second is null or empty, first is returned itself with no copying.
    */
   public static byte[][] appendArrays(byte[][] first, byte[][] second) {
      if (second != null && second.length != 0) {
         byte[][] result = new byte[first.length + second.length][];

         int position;
         for(position = 0; position < first.length; ++position) {
            result[position] = first[position] != null ? (byte[])first[position].clone() : null;
         }

         position = first.length;

         for(int index = 0; index < second.length; ++position) {
            result[position] = second[index] != null ? (byte[])second[index].clone() : null;
            ++index;
         }

         return result;
      } else {
         return first;
      }
   }

   public static byte[][] decodeOctetPair(byte[] bytes) {
      return decodeOctetPair(bytes, 0, bytes.length);
   }

   // splits a 0x04-prefixed encoding into two halves of equal length
   public static byte[][] decodeOctetPair(byte[] bytes, int offset, int length) {
      // Returns null unless the first byte is 4. halfLength rounds down, so with 65 bytes each
      // half gets 32 bytes, from positions 1..32 and 33..64; with an even length the last byte is
      // not copied.
      if (bytes[offset] != 4) {
         return null;
      } else {
         int halfLength = (length - 1) / 2;
         byte[][] result = new byte[][]{new byte[halfLength], new byte[halfLength]};
         System.arraycopy(bytes, offset + 1, result[0], 0, halfLength);
         System.arraycopy(bytes, offset + 1 + halfLength, result[1], 0, halfLength);
         return result;
      }
   }

   /**
    * A one-element array is returned as is. Any other input has its first three elements returned
    * in reverse order in a new three-element array.
    */
   public static int[] reverse(int[] values) {
      if (values.length == 1) {
         return values;
      } else {
         int[] reversed = new int[]{values[2], values[1], values[0]};
         return reversed;
      }
   }
}
