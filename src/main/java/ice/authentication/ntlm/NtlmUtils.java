/*
 * The character encodings NTLM uses for passwords, user names and targets.
 */
package ice.authentication.ntlm;

/**
 * Names the encodings used by NTLM authentication.
 */
public class NtlmUtils {

  /**
   * Returns the Java name of the OEM code page used for LM passwords.
   *
   * @return the OEM encoding name
   */
  public static String getOemEncoding() {
    return "Cp850";
  }

  /**
   * Returns the Java name of little-endian UTF-16 without a byte order mark.
   *
   * @return the Unicode encoding name
   */
  public static String getUnicodeEncoding() {
    return "UTF-16LE";
  }
}
