/*
 * IOException that carries the ErrorCode that reset the stream and also names it in its message.
 */
package unnamed;

import java.io.IOException;

public final class StreamResetException extends IOException {
   public final ErrorCode errorCode;

   public StreamResetException(ErrorCode errorCode) {
      super("stream was reset: " + errorCode);
      errorCode.getClass();
      this.errorCode = errorCode;
   }
}
