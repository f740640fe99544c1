/*
 * Calls f on the source first, then returns the bytes wrapped in bf4.
 */
package unnamed;

public abstract class ByteSourceFactory {
   public static final cf4 wrap(kf4 source, byte[] content) {
      source.f();
      return new bf4(content);
   }
}
