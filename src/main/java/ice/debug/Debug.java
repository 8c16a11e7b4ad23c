/*
 * Debug output on standard error; the callers decide when to trace.
 */
package ice.debug;

/**
 * Reports exceptions and trace lines.
 */
public class Debug {

  /**
   * Reports an exception with its stack trace on standard error.
   *
   * @param ex
   *          the exception
   */
  public static void ex(Throwable ex) {
    ex.printStackTrace();
  }

  /**
   * Prints a trace line on standard error.
   *
   * @param message
   *          the line
   */
  public static void trace(String message) {
    System.err.println(message);
  }
}
