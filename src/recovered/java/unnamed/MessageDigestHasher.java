/*
 * Feeds bytes into a MessageDigest and yields a single hash, after which the hasher cannot be used
 * again.
 */
package unnamed;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Hasher that updates a message digest.
 */
public final class MessageDigestHasher extends Hasher {
  public final MessageDigest digest;
  public final int truncatedLength;
  /**
   * Set by hash2; from then on, update and hash2 both fail the state check.
   */
  public boolean done;

  public MessageDigestHasher(MessageDigest digest, int truncatedLength, HasherConfig config) {
    this.digest = digest;
    this.truncatedLength = truncatedLength;
  }

  @Override
  public final void update(byte[] b, int off, int len) {
    checkNotDone();
    digest.update(b, off, len);
  }

  public final void checkNotDone() {
    Preconditions2.checkState(!done, "Cannot re-use a Hasher after calling hash() on it");
  }

  @Override
  public final HashCode hash2() {
    checkNotDone();
    done = true;
    // When truncatedLength differs from the digest length, only the first truncatedLength bytes
    // are kept, for example 16 of a 32-byte digest.
    return (truncatedLength == digest.getDigestLength())
        ? new BytesHashCode(digest.digest())
        : new BytesHashCode(Arrays.copyOf(digest.digest(), truncatedLength));
  }

}
