/*
 * Abstract base for output targets that can be both flushed and closed.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;

public abstract class AbstractSink implements Closeable, Flushable {
}
