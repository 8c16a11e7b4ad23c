/*
 * Tests each response job through the library's interface, the rules the hashes rest on, tracing
 * and the empty response on a refused key.
 */
package ice.authentication.ntlm.jdk11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cryptix.provider.key.RawSecretKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Tests of the NTLM response calculator.
 */
public class ResponseCalculatorTest {

  private static final byte[] SERVER = hex("0123456789abcdef");
  private static final byte[] CLIENT = hex("ffffff0011223344");

  private final ice.authentication.ntlm.ResponseCalculator calculator =
    new ResponseCalculator();

  /**
   * Turns hex digits into bytes.
   *
   * @param hex
   *          the hex digits
   * @return the bytes
   */
  private static byte[] hex(String hex) {
    byte[] bytes = new BigInteger("1" + hex, 16).toByteArray();
    return Arrays.copyOfRange(bytes, 1, bytes.length);
  }

  /**
   * Runs the NTLM response with standard error captured.
   *
   * @return what was printed on standard error
   */
  private String ntlmTrace() {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      calculator.calculateNtlmResponse("SecREt01", SERVER);
    }
    finally {
      System.setErr(err);
    }
    return out.toString();
  }

  /**
   * The LM response matches the known vector.
   */
  @Test
  public void lmResponse() {
    assertArrayEquals(hex("c337cd5cbd44fc9782a667af6d427c6de67c20c2d3e77c56"),
      calculator.calculateLmResponse("SecREt01", SERVER));
  }

  /**
   * The NTLM response matches the known vector.
   */
  @Test
  public void ntlmResponse() {
    assertArrayEquals(hex("25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6"),
      calculator.calculateNtlmResponse("SecREt01", SERVER));
  }

  /**
   * The LMv2 response matches the known vectors; the target keeps its case.
   */
  @Test
  public void lmV2Response() {
    assertArrayEquals(hex("d6e6152ea25d03b7c6ba6629c2d6aaf0ffffff0011223344"),
      calculator.calculateLmV2Response("SecREt01", "user", "DOMAIN", CLIENT,
        SERVER));
    assertArrayEquals(hex("6a3aaa515e578f23adb8717f48aa8479ffffff0011223344"),
      calculator.calculateLmV2Response("SecREt01", "user", "domain", CLIENT,
        SERVER));
  }

  /**
   * The NTLM2 session response matches the known vector.
   */
  @Test
  public void ntlm2SessionResponse() {
    assertArrayEquals(hex("10d550832d12b2ccb79d5ad1f4eed3df82aca4c3681dd455"),
      calculator.calculateNtlm2SessionResponse(CLIENT, SERVER, "SecREt01"));
  }

  /**
   * The NTLMv2 response is the HMAC under the NTLMv2 hash of the server challenge and the blob,
   * followed by the blob.
   *
   * @throws Exception
   *           if HmacMD5 is missing
   */
  @Test
  public void ntlmV2Response() throws Exception {
    byte[] targetInfo = hex("02000c0044004f004d00410049004e0000000000");
    byte[] response = calculator.calculateNtlmV2Response("SecREt01", "user",
      "DOMAIN", CLIENT, targetInfo, SERVER);
    byte[] blob = Arrays.copyOfRange(response, 16, response.length);
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(hex("04b8e0ba74289cc540826bab1dee63ae"), "HmacMD5"));
    mac.update(SERVER);
    assertArrayEquals(mac.doFinal(blob), Arrays.copyOf(response, 16));
    assertArrayEquals(hex("0101000000000000"), Arrays.copyOf(blob, 8));
    assertArrayEquals(CLIENT, Arrays.copyOfRange(blob, 16, 24));
    assertArrayEquals(new byte[4], Arrays.copyOfRange(blob, 24, 28));
    assertArrayEquals(targetInfo, Arrays.copyOfRange(blob, 28, 48));
    assertArrayEquals(new byte[4], Arrays.copyOfRange(blob, 48, blob.length));
  }

  /**
   * Two threads computing responses at once each get their own right response.
   *
   * @throws InterruptedException
   *           if interrupted while waiting for the other thread
   */
  @Test
  public void concurrentCallsGiveTheirOwnResponses() throws InterruptedException {
    byte[] lm = calculator.calculateLmResponse("SecREt01", SERVER);
    byte[] ntlm = calculator.calculateNtlmResponse("password", SERVER);
    boolean[] wrong = new boolean[1];
    Thread other = new Thread(() -> {
      for (int i = 0; i < 10000; i++) {
        wrong[0] |= !Arrays.equals(lm, calculator.calculateLmResponse("SecREt01", SERVER));
      }
    });
    other.start();
    try {
      for (int i = 0; i < 10000; i++) {
        assertArrayEquals(ntlm, calculator.calculateNtlmResponse("password", SERVER));
      }
    }
    finally {
      other.join();
    }
    assertFalse(wrong[0]);
  }

  /**
   * LM ignores case and every password byte past the 14th; NTLM keeps case.
   */
  @Test
  public void lmFoldsCaseAndLengthNtlmKeepsCase() {
    assertArrayEquals(calculator.calculateLmResponse("SecREt01", SERVER),
      calculator.calculateLmResponse("secret01", SERVER));
    assertArrayEquals(calculator.calculateLmResponse("SecREt01SecREt", SERVER),
      calculator.calculateLmResponse("SecREt01SecREt01", SERVER));
    assertFalse(Arrays.equals(calculator.calculateNtlmResponse("SecREt01", SERVER),
      calculator.calculateNtlmResponse("secret01", SERVER)));
  }

  /**
   * Either debug property traces the response as hex on standard error; neither traces nothing.
   */
  @Test
  public void tracesOnlyWhenADebugPropertyIsTrue() {
    String expected = "NTLM response: 0x25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6";
    try {
      assertEquals("", ntlmTrace());
      System.setProperty("ice.authentication.ntlm.debug", "true");
      assertTrue(ntlmTrace().contains(expected));
      System.clearProperty("ice.authentication.ntlm.debug");
      System.setProperty("ice.authentication.debug", "TRUE");
      assertTrue(ntlmTrace().contains(expected));
    }
    finally {
      System.clearProperty("ice.authentication.ntlm.debug");
      System.clearProperty("ice.authentication.debug");
    }
  }

  /**
   * A key the DES engine refuses gives an empty response, not an exception.
   */
  @Test
  public void refusedKeyGivesEmptyResponse() {
    ice.authentication.ntlm.ResponseCalculator refusing = new ResponseCalculator() {
      @Override
      protected Key createDesKey(byte[] bytes) {
        return new RawSecretKey("DES", new byte[3]);
      }
    };
    assertEquals(0, refusing.calculateNtlmResponse("SecREt01", SERVER).length);
  }
}
