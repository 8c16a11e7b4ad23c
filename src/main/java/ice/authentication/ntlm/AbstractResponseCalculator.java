/*
 * What the response calculators share whatever the crypto provider: the LM constant, byte array
 * joining, DES key building from 7-byte slices, and the NTLMv2 blob.
 */
package ice.authentication.ntlm;

import java.security.Key;

/**
 * Base class of the NTLM response calculators.
 */
public abstract class AbstractResponseCalculator {

  /**
   * The ASCII text "KGS!@#$%" that the LM hash encrypts under each password half.
   */
  protected static final byte[] CONSTANT_ASCII_STRING = {
    'K', 'G', 'S', '!', '@', '#', '$', '%'
  };

  /**
   * Joins two byte arrays.
   *
   * @param first
   *          the leading bytes
   * @param second
   *          the trailing bytes
   * @return a new array holding the first, then the second
   */
  protected byte[] concatenate(byte[] first, byte[] second) {
    byte[] joined = new byte[first.length + second.length];
    System.arraycopy(first, 0, joined, 0, first.length);
    System.arraycopy(second, 0, joined, first.length, second.length);
    return joined;
  }

  /**
   * Creates a DES key from the given 8 key bytes, as the provider needs it.
   *
   * @param bytes
   *          the key bytes
   * @return the DES key as a java.security.Key instance
   */
  protected abstract Key createDesKey(byte[] bytes);

  /**
   * Creates a DES key from the 7 bytes at the offset: their 56 bits are spread over 8 bytes, 7
   * bits each in the top bits, high bits first, and each byte's low bit gives it odd parity.
   *
   * @param bytes
   *          the key material
   * @param offset
   *          where the 7 bytes start
   * @return the DES key as a java.security.Key instance
   */
  protected Key createDesKey(byte[] bytes, int offset) {
    long bits = 0;
    for (int i = 0; i < 7; i++) {
      bits = (bits << 8) | (bytes[offset + i] & 0xff);
    }
    byte[] key = new byte[8];
    for (int i = 0; i < 8; i++) {
      int b = (int) (bits >>> (49 - 7 * i)) & 0x7f;
      key[i] = (byte) ((b << 1) | (Integer.bitCount(b) % 2 == 0 ? 1 : 0));
    }
    return createDesKey(key);
  }

  /**
   * The NTLMv2 blob that follows the HMAC in an NTLMv2 response.
   */
  protected static class Blob {

    /**
     * Tenths of a microsecond from 1601-01-01 to 1970-01-01 UTC.
     */
    private static final long EPOCH_OFFSET = 116444736000000000L;

    private final byte[] clientChallenge;
    private final byte[] targetInfo;

    /**
     * Creates a blob.
     *
     * @param clientChallenge
     *          the client challenge
     * @param targetInfo
     *          information about the authentication server
     */
    public Blob(byte[] clientChallenge, byte[] targetInfo) {
      this.clientChallenge = clientChallenge;
      this.targetInfo = targetInfo;
    }

    /**
     * Serialises the blob: signature 01 01 00 00, 4 zero bytes, the current time as a
     * little-endian count of tenths of a microsecond since 1601, the client challenge, 4 zero
     * bytes, the target info and 4 zero bytes.
     *
     * @return the blob bytes
     */
    public byte[] getBytes() {
      byte[] blob = new byte[24 + clientChallenge.length + targetInfo.length];
      blob[0] = 1;
      blob[1] = 1;
      long time = System.currentTimeMillis() * 10000 + EPOCH_OFFSET;
      for (int i = 0; i < 8; i++) {
        blob[8 + i] = (byte) (time >>> (8 * i));
      }
      System.arraycopy(clientChallenge, 0, blob, 16, clientChallenge.length);
      System.arraycopy(targetInfo, 0, blob, 20 + clientChallenge.length,
        targetInfo.length);
      return blob;
    }
  }
}
