/*
 * Sink base that passes write, flush, timeout and close straight to a wrapped sink, so subclasses
 * override only the calls they change.
 */
package unnamed;

public abstract class ForwardingSink implements Sink {
    public final Sink delegate;

    public ForwardingSink(Sink delegate) {
        if (delegate == null) throw new NullPointerException();
        this.delegate = delegate;
    }

    /**
     * A null source is rejected here before it reaches the delegate.
     */
    @Override public void write(BufferSource source, long byteCount) {
        if (source == null) throw new NullPointerException();
        delegate.write(source, byteCount);
    }

    @Override public void flush() {
        delegate.flush();
    }

    @Override public Timeout timeout() {
        return delegate.timeout();
    }

    @Override public void close() {
        delegate.close();
    }

    /**
     * A subclass named Gzip wrapping a sink that prints s would print Gzip(s).
     */
    @Override public String toString() {
        return getClass().getSimpleName() + "(" + delegate.toString() + ")";
    }
}
