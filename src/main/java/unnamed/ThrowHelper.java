/*
 * Throws an IllegalArgumentException whose message is msg followed by value, with e as its cause.
 */
package unnamed;

public final class ThrowHelper
{
   public static void throwIllegalArgument(String msg, Object value, Throwable e)
   {
      throw new IllegalArgumentException(new StringBuilder(msg).append(value).toString(), e);
   }

}
