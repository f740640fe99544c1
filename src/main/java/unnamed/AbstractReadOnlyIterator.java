package unnamed;

import java.util.Iterator;

/**
 * A {@link java.util.Iterator} that does not support {@link #remove()}.
 */
public abstract class AbstractReadOnlyIterator<T> implements Iterator<T> {

  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }

}
