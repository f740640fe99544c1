/*
 * Abstract JobHolder subtype that adds no members and serves only as a shared supertype.
 */
package unnamed;

public abstract class BaseRuntimeHost extends JobHolder {
}
