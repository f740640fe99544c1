/*
 * Session callbacks for start, received and plain RtcEvent notifications, and stop.
 */
package unnamed;

public interface SessionListener2 {

    void onStart();
    void onEventReceived(RtcEvent event);
    void onEvent(RtcEvent event);
    void onStop();
}
