package unnamed;

import java.util.Iterator;

/**
 * An iterator that is "computing", in that it implements {@code hasNext()} as "compute the next
 * value for {@code next()} and return whether that value existed".
 */
public abstract class AbstractComputingIterator<T> implements Iterator<T> {

  public Object nextValue;

  /** The possible states of this iterator, as an enum. */
  private enum State {
    /** We have computed the next element and haven't returned it yet. */
    READY,

    /** We haven't yet computed or have already returned the element. */
    NOT_READY,

    /** We have reached the end of the data and are finished. */
    DONE,

    /** Computing the next element did not complete. */
    FAILED,
  }

  public State state = State.NOT_READY;

  /**
   * Returns the next element. <b>Note:</b> the implementation must call {@link #done()} when there
   * are no elements left and the end-of-data marker must be returned by {@link #done()}, or else
   * the iterator will become broken and return invalid values.
   */
  public abstract Object computeNext();

  /** Implementations of {@link #computeNext} must invoke this method when there are no elements left. */
  public final Object done() {
    state = State.DONE;
    return null;
  }

  @Override
  public final boolean hasNext() {
    if (state == State.FAILED) {
      throw new IllegalStateException();
    }
    switch (state) {
      case DONE:
        return false;
      case READY:
        return true;
      default:
    }
    return tryToComputeNext();
  }

  private boolean tryToComputeNext() {
    state = State.FAILED; // temporary pessimism
    nextValue = computeNext();
    if (state != State.DONE) {
      state = State.READY;
      return true;
    }
    return false;
  }

  @Override
  public final T next() {
    if (!hasNext()) {
      zv2.a();
      return null;
    }
    state = State.NOT_READY;
    Object result = nextValue;
    nextValue = null;
    return (T) result;
  }

  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }
}
