/*
 * Defines callbacks for stream frames: header blocks, data bytes, end of headers and stream
 * resets, each keyed by stream id. NoopListener returns true from every boolean callback and
 * ignores resets. DEFAULT holds the Noop holder instance itself, which is not a listener.
 */
package unnamed;

import java.util.List;

public interface FrameListener {
  /** A {@code FrameListener} that accepts every frame and discards any data it receives. */
  FrameListener NOOP = new FrameListener.Noop.NoopListener();

  Noop DEFAULT = Noop.INSTANCE;

  boolean onHeaders(int streamId, List headerBlock);

  boolean onData(int streamId, FrameSource source, int byteCount, boolean inFinished);

  boolean onHeadersEnd(int streamId, List headerBlock, boolean inFinished);

  void onRstStream(int streamId, ErrorCode errorCode);

  public static final class Noop {
    public static final Noop INSTANCE = new Noop();

    public static final class NoopListener implements FrameListener {
      @Override
      public boolean onHeaders(int streamId, List headerBlock) {
        return true;
      }

      @Override
      public boolean onData(int streamId, FrameSource source, int byteCount, boolean inFinished) {
        // Skipping moves the source past this frame's payload even though nothing reads it.
        source.skip(byteCount);
        return true;
      }

      @Override
      public boolean onHeadersEnd(int streamId, List headerBlock, boolean inFinished) {
        return true;
      }

      @Override
      public void onRstStream(int streamId, ErrorCode errorCode) {
      }
    }
  }
}
