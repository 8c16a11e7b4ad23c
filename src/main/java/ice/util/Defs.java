/*
 * Reads settings from the system properties.
 */
package ice.util;

/**
 * Typed access to system properties.
 */
public class Defs {

  /**
   * Reads a system property as a boolean; "true" in any case gives true.
   *
   * @param name
   *          the property name
   * @param defaultValue
   *          the value when the property is not set
   * @return the property's value
   */
  public static boolean sysPropertyBoolean(String name, boolean defaultValue) {
    String value = System.getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
