package unnamed;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/** Holds a value that is released once, when the reference is disposed. */
public abstract class DisposableAtomicReference extends AtomicReference<Object> implements Disposable2 {

    public DisposableAtomicReference(Object value) {
        super(Objects.<Object>requireNonNull(value, "value is null"));
    }

    public final boolean isDisposed() {
        return get() == null;
    }

    @Override
    public final void dispose() {
        if (get() != null) {
            Object prev = getAndSet(null);
            if (prev != null) {
                releaseValue(prev);
            }
        }
    }

    /** Called with the previous value after it was swapped out for null. */
    public abstract void releaseValue(Object value);
}
