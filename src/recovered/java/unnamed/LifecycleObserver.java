/*
 * Abstract base that implements re5 without adding any members itself.
 */
package unnamed;

public abstract class LifecycleObserver implements re5 {
}
