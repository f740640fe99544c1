/*
 * Wraps a message and a cause in an unchecked RuntimeException and throws it.
 */
package unnamed;

public final class ExceptionHelper {
   public static void throwRuntime(String detailMessage, Throwable cause) {
      throw new RuntimeException(detailMessage, cause);
   }
}
