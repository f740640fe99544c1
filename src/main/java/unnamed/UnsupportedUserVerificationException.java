/*
 * Checked exception whose message names the unsupported requirement; a null requirement prints as
 * null.
 */
package unnamed;

public final class UnsupportedUserVerificationException extends Exception {
  public UnsupportedUserVerificationException(String str) {
    super(String.format("User verification requirement %s not supported", str));
  }
}
