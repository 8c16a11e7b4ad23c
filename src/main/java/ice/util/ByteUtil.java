/*
 * Byte array helpers.
 */
package ice.util;

import java.util.Arrays;

/**
 * Sizes byte arrays and writes them as hex.
 */
public class ByteUtil {

  /**
   * Returns a new array of exactly the given length: the bytes, then zeros,
   * or cut.
   *
   * @param bytes
   *          the bytes
   * @param length
   *          the length of the result
   * @return the padded or truncated copy
   */
  public static byte[] padOrTruncate(byte[] bytes, int length) {
    return Arrays.copyOf(bytes, length);
  }

  /**
   * Writes bytes as two lowercase hex digits each, with no separators.
   *
   * @param bytes
   *          the bytes
   * @return the hex string
   */
  public static String toHexadecimalString(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      hex.append(Character.forDigit((b >> 4) & 0xf, 16));
      hex.append(Character.forDigit(b & 0xf, 16));
    }
    return hex.toString();
  }
}
