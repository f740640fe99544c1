/*
 * Something with a string id that accepts a ValueWriter listener.
 */
package unnamed;

public interface TokenSource {
    String getId();
    void bindListener(ValueWriter listener);
}
