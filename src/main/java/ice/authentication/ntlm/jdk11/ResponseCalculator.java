/*
 * Computes the LM, LMv2, NTLM, NTLM2 session and NTLMv2 challenge responses using Cryptix DES,
 * MD4, MD5 and HMAC-MD5. Each public method derives a password hash through one of the private
 * hash helpers, then either DES-encrypts a challenge under three keys cut from the hash or HMACs
 * the challenges under it. Every method works through one of the instance's engines below, whose
 * state is rewritten by each key or parameter change, so the public methods hold the instance's
 * lock. Each intermediate and final value is traced as hex when either of the two debug system
 * properties is true.
 */
package ice.authentication.ntlm.jdk11;

import cryptix.provider.cipher.DES;
import cryptix.provider.key.RawSecretKey;
import cryptix.provider.mac.HMAC_MD5;
import cryptix.provider.md.MD4;
import cryptix.provider.md.MD5;

import ice.authentication.ntlm.AbstractResponseCalculator;
import ice.authentication.ntlm.NtlmUtils;
import ice.debug.Debug;
import ice.util.ByteUtil;
import ice.util.Defs;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;

import xjava.security.Cipher;
import xjava.security.WeakKeyException;

/**
 * Calculates LM, NTLM and NTLMv2 authentication responses.
 */
public class ResponseCalculator extends AbstractResponseCalculator
  implements ice.authentication.ntlm.ResponseCalculator {

  /**
   * These engines belong to the instance and are used only under its lock; each initEncrypt or
   * setParameter must be followed directly by its crypt or digest, because the next keying call
   * replaces the state.
   */
  private DES desCipher = new DES();
  private HMAC_MD5 hmacMd5 = new HMAC_MD5();
  private MD4 md4 = new MD4();
  private MD5 md5 = new MD5();

  /**
   * Calculates an LM response from the password and the server challenge.
   *
   * @param password
   *          the password
   * @param challenge
   *          the server challenge
   * @return the LM response as a byte array
   */
  public synchronized byte[] calculateLmResponse(String password, byte[] challenge) {
    // The 16-byte LM hash is brought to 21 bytes so that the three key slices at offsets 0, 7 and
    // 14 each have 7 bytes to draw on (3 × 7 = 21).
    byte[] lmHash = ByteUtil.padOrTruncate(lmHash(password), 21);
    byte[] response;
    // The same challenge is encrypted under three keys and the outputs are joined in low, middle,
    // high order; an 8-byte challenge yields 8 bytes per block, 24 in all.
    try {
      ((Cipher) desCipher).initEncrypt(createDesKey(lmHash, 0));
      byte[] lmResponseLo = ((Cipher) desCipher).crypt(challenge);
      ((Cipher) desCipher).initEncrypt(createDesKey(lmHash, 7));
      byte[] lmResponseMi = ((Cipher) desCipher).crypt(challenge);
      ((Cipher) desCipher).initEncrypt(createDesKey(lmHash, 14));
      byte[] lmResponseHi = ((Cipher) desCipher).crypt(challenge);
      response = concatenate(concatenate(lmResponseLo, lmResponseMi),
        lmResponseHi);
    }
    catch (InvalidKeyException ex) {
      // Any key failure is logged and turned into an empty response rather than thrown, so callers
      // must be ready for a zero-length array; InvalidKeyException must be caught before its
      // superclass KeyException for the code to compile.
      Debug.ex(ex);
      response = new byte[0];
    }
    catch (WeakKeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    catch (KeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    // Tracing is on if either the NTLM-specific or the general authentication debug property is
    // true; both default to false.
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("LM response: 0x" + ByteUtil.toHexadecimalString(response));
    }
    return response;
  }

  /**
   * Calculates an LMv2 response from a user's credentials and a set of server
   * and client challenges.
   *
   * @param password
   *          the password
   * @param user
   *          the user name
   * @param target
   *          the authentication target
   * @param clientChallenge
   *          the client challenge
   * @param serverChallenge
   *          the server challenge
   * @return the LMv2 response as a byte array
   */
  public synchronized byte[] calculateLmV2Response(String password, String user,
    String target, byte[] clientChallenge, byte[] serverChallenge) {
    // This must run before the key is set below, because ntlmV2Hash itself rekeys the shared HMAC
    // engine with the NTLM hash; swapping the two steps would leave the wrong key in place.
    byte[] ntlmV2Hash = ntlmV2Hash(password, user, target);
    hmacMd5.setParameter("key", ntlmV2Hash);
    // The HMAC input is the server challenge followed by the client challenge, the same order as
    // in ntlm2SessionHash.
    byte[] digestedData = hmacMd5.digest(concatenate(
      serverChallenge, clientChallenge));
    // The client challenge is appended in clear so the server can repeat the HMAC; an 8-byte
    // client challenge gives 16 + 8 = 24 bytes.
    byte[] lmv2Response = concatenate(digestedData, clientChallenge);
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("LMv2 response: 0x" +
        ByteUtil.toHexadecimalString(lmv2Response));
    }
    return lmv2Response;
  }

  /**
   * Calculates an NTLM2 session response from a client challenge, a server
   * challenge and the password.
   *
   * @param clientChallenge
   *          the client challenge
   * @param serverChallenge
   *          the server challenge
   * @param password
   *          the password
   * @return the NTLM2 session response as a byte array
   */
  public synchronized byte[] calculateNtlm2SessionResponse(byte[] clientChallenge,
    byte[] serverChallenge, String password) {
    // Unlike the plain NTLM response, the DES input here is the 8-byte session hash of both
    // challenges rather than the server challenge itself.
    byte[] ntlm2Session = ntlm2SessionHash(clientChallenge, serverChallenge);
    // The 16-byte MD4 hash is brought to 21 bytes, giving three 7-byte key slices at offsets 0, 7
    // and 14.
    byte[] ntlmHash = ByteUtil.padOrTruncate(ntlmHash(password), 21);
    byte[] response;
    try {
      ((Cipher) desCipher).initEncrypt(createDesKey(ntlmHash, 0));
      byte[] ntlmResponseLo = ((Cipher) desCipher).crypt(ntlm2Session);
      ((Cipher) desCipher).initEncrypt(createDesKey(ntlmHash, 7));
      byte[] ntlmResponseMi = ((Cipher) desCipher).crypt(ntlm2Session);
      ((Cipher) desCipher).initEncrypt(createDesKey(ntlmHash, 14));
      byte[] ntlmResponseHi = ((Cipher) desCipher).crypt(ntlm2Session);
      response = concatenate(concatenate(ntlmResponseLo, ntlmResponseMi),
        ntlmResponseHi);
    }
    catch (InvalidKeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    catch (WeakKeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    catch (KeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("NTLM2 session response: 0x" +
        ByteUtil.toHexadecimalString(response));
    }
    return response;
  }

  /**
   * Calculates an NTLM response from the password and the server challenge.
   *
   * @param password
   *          the password
   * @param challenge
   *          the server challenge
   * @return the NTLM response as a byte array
   */
  public synchronized byte[] calculateNtlmResponse(String password, byte[] challenge) {
    // Same three-key DES scheme as calculateLmResponse, but keyed from the case-sensitive MD4 hash
    // instead of the LM hash.
    byte[] ntlmHash = ByteUtil.padOrTruncate(ntlmHash(password), 21);
    byte[] response;
    try {
      ((Cipher) desCipher).initEncrypt(createDesKey(ntlmHash, 0));
      byte[] ntlmResponseLo = ((Cipher) desCipher).crypt(challenge);
      ((Cipher) desCipher).initEncrypt(createDesKey(ntlmHash, 7));
      byte[] ntlmResponseMi = ((Cipher) desCipher).crypt(challenge);
      ((Cipher) desCipher).initEncrypt(createDesKey(ntlmHash, 14));
      byte[] ntlmResponseHi = ((Cipher) desCipher).crypt(challenge);
      response = concatenate(concatenate(ntlmResponseLo, ntlmResponseMi),
        ntlmResponseHi);
    }
    catch (InvalidKeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    catch (WeakKeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    catch (KeyException ex) {
      Debug.ex(ex);
      response = new byte[0];
    }
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("NTLM response: 0x" + ByteUtil.toHexadecimalString(response));
    }
    return response;
  }

  /**
   * Calculates an NTLMv2 response from a user's credentials and a set of
   * server and client challenges.
   *
   * @param password
   *          the password
   * @param user
   *          the user name
   * @param target
   *          the authentication target
   * @param clientChallenge
   *          the client challenge
   * @param targetInfo
   *          information about the authentication server
   * @param serverChallenge
   *          the server challenge
   * @return the NTLMv2 response as a byte array
   */
  public synchronized byte[] calculateNtlmV2Response(String password, String user,
    String target, byte[] clientChallenge, byte[] targetInfo,
    byte[] serverChallenge) {
    byte[] ntlmV2Hash = ntlmV2Hash(password, user, target);
    hmacMd5.setParameter("key", ntlmV2Hash);
    // The blob is serialised once and the same bytes are used both as HMAC input and as the
    // response tail, so both sides see identical data.
    Blob blob = new Blob(clientChallenge, targetInfo);
    byte[] blobBytes = blob.getBytes();
    byte[] digestedData = hmacMd5.digest(concatenate(
      serverChallenge, blobBytes));
    // The result is the 16-byte HMAC followed by the whole blob, so its length grows with
    // targetInfo.
    byte[] ntlmv2Response = concatenate(digestedData, blobBytes);
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("NTLMv2 response: 0x" +
        ByteUtil.toHexadecimalString(ntlmv2Response));
    }
    return ntlmv2Response;
  }

  /**
   * Creates a DES key from the given key bytes.
   *
   * @param bytes
   *          the key bytes
   * @return the DES key as a java.security.Key instance
   */
  protected Key createDesKey(byte[] bytes) {
    // Wraps the bytes unchanged as a raw DES key; this method adds no parity bits and no
    // 7-to-8-byte expansion.
    return new RawSecretKey("DES", bytes);
  }

  /**
   * Generates an LM hash based on the password supplied.
   *
   * @param password
   *          the password
   * @return the LM hash
   */
  private byte[] lmHash(String password) {
    byte[] lmDigest;
    byte[] passwordBytes;
    try {
      // LM hashing is case-insensitive: the password is uppercased and encoded in the OEM code
      // page before use.
      passwordBytes = password.toUpperCase().getBytes(
        NtlmUtils.getOemEncoding());
    }
    catch (UnsupportedEncodingException ex) {
      // If the OEM encoding is unsupported, the platform default charset is used, which can give
      // different bytes for non-ASCII characters.
      passwordBytes = password.toUpperCase().getBytes();
    }
    // Passwords longer than 14 bytes are cut, so only the first 14 encoded bytes affect the hash;
    // the two halves at offsets 0 and 7 key the two DES operations.
    byte[] lmPassword = ByteUtil.padOrTruncate(passwordBytes, 14);
    try {
      ((Cipher) desCipher).initEncrypt(createDesKey(lmPassword, 0));
      // Each password half is used as a key to encrypt the same fixed constant; the password is
      // the key here, not the data.
      byte[] partialDigestLo = ((Cipher) desCipher).crypt(CONSTANT_ASCII_STRING);
      ((Cipher) desCipher).initEncrypt(createDesKey(lmPassword, 7));
      byte[] partialDigestHi = ((Cipher) desCipher).crypt(CONSTANT_ASCII_STRING);
      // Two 8-byte blocks give the 16-byte LM hash; on a key error the hash is empty instead.
      lmDigest = concatenate(partialDigestLo, partialDigestHi);
    }
    catch (InvalidKeyException ex) {
      Debug.ex(ex);
      lmDigest = new byte[0];
    }
    catch (WeakKeyException ex) {
      Debug.ex(ex);
      lmDigest = new byte[0];
    }
    catch (KeyException ex) {
      Debug.ex(ex);
      lmDigest = new byte[0];
    }
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("LM hash: 0x" + ByteUtil.toHexadecimalString(lmDigest));
    }
    return lmDigest;
  }

  /**
   * Generates an NTLM2 session hash based on the client and server challenges.
   *
   * @param clientChallenge
   *          the client challenge
   * @param serverChallenge
   *          the server challenge
   * @return the NTLM2 session hash
   */
  private byte[] ntlm2SessionHash(byte[] clientChallenge, byte[] serverChallenge) {
    // MD5 over the server challenge followed by the client challenge yields 16 bytes, of which
    // only the first 8 are kept below to form a single DES block.
    byte[] digestedData = md5.digest(concatenate(
      serverChallenge, clientChallenge));
    byte[] ntlm2SessionHash = ByteUtil.padOrTruncate(digestedData, 8);
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("NTLM2 session hash: 0x" +
        ByteUtil.toHexadecimalString(ntlm2SessionHash));
    }
    return ntlm2SessionHash;
  }

  /**
   * Generates an NTLM hash based on the password supplied.
   *
   * @param password
   *          the password
   * @return the NTLM hash
   */
  private byte[] ntlmHash(String password) {
    byte[] ntlmDigest;
    try {
      // The password is not uppercased here, so the NTLM hash stays case-sensitive; MD4 gives 16
      // bytes.
      ntlmDigest = md4.digest(password.getBytes(
        NtlmUtils.getUnicodeEncoding()));
    }
    catch (UnsupportedEncodingException ex) {
      // Fallback to the platform default charset when the Unicode encoding is unsupported.
      ntlmDigest = md4.digest(password.getBytes());
    }
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("NTLM hash: 0x" + ByteUtil.toHexadecimalString(ntlmDigest));
    }
    return ntlmDigest;
  }

  /**
   * Generates an NTLMv2 hash from a user's credentials.
   *
   * @param password
   *          the password
   * @param user
   *          the user name
   * @param target
   *          the authentication target
   * @return the NTLMv2 hash
   */
  private byte[] ntlmV2Hash(String password, String user, String target) {
    // Keys the shared HMAC engine with the NTLM hash, replacing any key a caller set earlier.
    byte[] ntlmHash = ntlmHash(password);
    hmacMd5.setParameter("key", ntlmHash);
    byte[] ntlmV2Hash;
    try {
      // The user is uppercased, the target keeps its case, and the two are concatenated with no
      // separator, so for example "AB" + "c" and "A" + "Bc" give the same input.
      byte[] userBytes = user.toUpperCase().getBytes(
        NtlmUtils.getUnicodeEncoding());
      byte[] targetBytes = target.getBytes(
        NtlmUtils.getUnicodeEncoding());
      ntlmV2Hash = hmacMd5.digest(concatenate(userBytes,
        targetBytes));
    }
    catch (UnsupportedEncodingException ex) {
      // Same computation with the platform default charset when the Unicode encoding is
      // unsupported.
      byte[] userBytes = user.toUpperCase().getBytes();
      byte[] targetBytes = target.getBytes();
      ntlmV2Hash = hmacMd5.digest(concatenate(userBytes,
        targetBytes));
    }
    if (Defs.sysPropertyBoolean("ice.authentication.ntlm.debug", false) ||
      Defs.sysPropertyBoolean("ice.authentication.debug", false)) {
      Debug.trace("NTLMv2 hash: 0x" + ByteUtil.toHexadecimalString(ntlmV2Hash));
    }
    return ntlmV2Hash;
  }
}
