package unnamed;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface Digestible {

  /** UTF8 encoding settings. */
  Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Updates the container to compute the digest.
   */
  void updateDigest(MessageDigest container);

  /**
   * Returns the verdict of the equality, whether these two are considered as
   * the same.
   */
  @Override
  boolean equals(Object that);

  /** Gets the hash code of the implementing class. */
  @Override
  int hashCode();
}
