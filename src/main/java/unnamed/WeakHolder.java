/*
 * Weak reference base class whose referent is null from construction.
 */
package unnamed;

import java.lang.ref.WeakReference;

public abstract class WeakHolder extends WeakReference<Object> {
  protected WeakHolder() {
    super(null);
  }
}
