/*
 * Declares start, message, activation, session and listener-attachment operations for a
 * dispatcher.
 */
package unnamed;

public interface Dispatcher {
    void onStart();

    void onMessage(Object message);

    void setActive(boolean active);

    Frame getSession();

    void attach(TaskListener taskListener);
}
