/*
 * The calls a caller makes to compute NTLM challenge responses; jdk11.ResponseCalculator
 * implements them with Cryptix.
 */
package ice.authentication.ntlm;

/**
 * Calculates LM, NTLM and NTLMv2 authentication responses.
 */
public interface ResponseCalculator {

  /**
   * Calculates an LM response from the password and the server challenge.
   *
   * @param password
   *          the password
   * @param challenge
   *          the server challenge
   * @return the LM response as a byte array
   */
  byte[] calculateLmResponse(String password, byte[] challenge);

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
  byte[] calculateLmV2Response(String password, String user, String target,
    byte[] clientChallenge, byte[] serverChallenge);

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
  byte[] calculateNtlm2SessionResponse(byte[] clientChallenge,
    byte[] serverChallenge, String password);

  /**
   * Calculates an NTLM response from the password and the server challenge.
   *
   * @param password
   *          the password
   * @param challenge
   *          the server challenge
   * @return the NTLM response as a byte array
   */
  byte[] calculateNtlmResponse(String password, byte[] challenge);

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
  byte[] calculateNtlmV2Response(String password, String user, String target,
    byte[] clientChallenge, byte[] targetInfo, byte[] serverChallenge);
}
