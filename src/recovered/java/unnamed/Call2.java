/*
 * One HTTP call that can run synchronously or be enqueued with a callback, cancelled, cloned and
 * timed; the factory creates calls from requests.
 */
package unnamed;

public interface Call2 extends Cloneable {
    void cancel();

    void enqueue(Callback2 callback2);

    Response execute();

    boolean isCanceled();

    HttpRequest request();

    Timeout timeout();

    public interface CallFactory {
        Call2 newCall(HttpRequest httpRequest);
    }
}
