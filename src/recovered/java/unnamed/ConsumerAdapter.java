/*
 * accept casts its arguments to w66 and oj2, wraps the stored listener with that source in a ja5,
 * and passes it with the stored request to Y on client.C() cast to db6.
 */
package unnamed;

public final class ConsumerAdapter implements wy1 {

    public final na0 listener;
    public final ls1 request;

    public ConsumerAdapter(na0 listener, ls1 request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    public final void accept(Object rawClient, Object rawSource) {
        ob client = (w66) rawClient;
        oj2 source = (oj2) rawSource;
        ja5 callback = new ja5(this.listener, source);
        ((db6) client.C()).Y(callback, this.request);
    }
}
