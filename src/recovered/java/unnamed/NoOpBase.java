/*
 * RemovalReason base class whose isEnabled always returns false.
 */
package unnamed;

public abstract class NoOpBase extends RemovalReason {
  @Override
  public boolean isEnabled() {
    return false;
  }
}
