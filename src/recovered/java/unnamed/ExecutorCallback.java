/*
 * Wraps a callback so both outcomes are delivered through the owning ExecutorCall's executor. The
 * callback sees that ExecutorCall as the source rather than the underlying call.
 */
package unnamed;

import java.io.IOException;

public class ExecutorCallback implements Callback {
   public final Callback callback;
   public final CallAdapterFactory.ExecutorCall executorCall;

   public ExecutorCallback(CallAdapterFactory.ExecutorCall executorCall, Callback callback) {
      this.executorCall = executorCall;
      this.callback = callback;
   }

   @Override
   public void onFailure(final Call call, final Throwable error) {
      // The call parameter is not passed on; the failure is reported against the wrapping
      // ExecutorCall.
      this.executorCall.executor.execute(new Runnable() {
         public void run() {
            CallAdapterFactory.ExecutorCall target = ExecutorCallback.this.executorCall;
            ExecutorCallback.this.callback.onFailure(target, error);
         }
      });
   }

   /**
    * Cancellation is checked on the executor at delivery time. A call canceled after its response
    * arrived still reaches the callback, as onFailure with an IOException saying Canceled.
    */
   @Override
   public void onResponse(final Call call, final Response response) {
      this.executorCall.executor.execute(new Runnable() {
         public void run() {
            boolean canceled = ExecutorCallback.this.executorCall.delegate.isCanceled();
            CallAdapterFactory.ExecutorCall target = ExecutorCallback.this.executorCall;
            if (canceled) {
               ExecutorCallback.this.callback.onFailure(target, new IOException("Canceled"));
            } else {
               ExecutorCallback.this.callback.onResponse(target, response);
            }
         }
      });
   }
}
