/*
 * Adapts Call return types so that callbacks run on a given executor. get returns null for types
 * whose raw type is not Call and fails for an unparameterized Call. Otherwise its adapter reports
 * the upper bound of the first type argument as the response type. With SkipCallbackExecutor
 * present, or a null factory executor, calls pass through unchanged; otherwise they are wrapped in
 * ExecutorCall, whose enqueue sends completions through ExecutorCallback onto that executor.
 */
package unnamed;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class CallAdapterFactory extends CallAdapter.Factory {
   public final Executor callbackExecutor;

   public CallAdapterFactory(Executor callbackExecutor) {
      this.callbackExecutor = callbackExecutor;
   }

   @Override
   public CallAdapter get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
      // Returning null signals that this factory does not handle the type.
      if (CallAdapter.Factory.getRawType(returnType) != Call.class) {
         return null;
      } else if (returnType instanceof ParameterizedType) {
         final Type responseType = Utils.getParameterUpperBound(0, (ParameterizedType)returnType);
         Executor executor;
         // The executor is settled once here, so every call this adapter adapts shares the same
         // choice.
         if (Utils.isAnnotationPresent(annotations, SkipCallbackExecutor.class)) {
            executor = null;
         } else {
            executor = this.callbackExecutor;
         }

         final Executor adapterExecutor = executor;
         return new CallAdapter() {
            @Override
            public Call adapt(Call call) {
               Executor callExecutor = adapterExecutor;
               return callExecutor == null ? call : new CallAdapterFactory.ExecutorCall(callExecutor, call);
            }

            @Override
            public Type responseType() {
               return responseType;
            }
         };
      } else {
         Precondition.fail("Call return type must be parameterized as Call<Foo> or Call<? extends Foo>");
         return null;
      }
   }

   /**
    * Forwards each operation straight to delegate; only enqueue wraps its callback, and execute is
    * passed through without touching the executor.
    */
   public static final class ExecutorCall implements Call {
      public final Call delegate;
      public final Executor executor;

      public ExecutorCall(Executor executor, Call delegate) {
         this.executor = executor;
         this.delegate = delegate;
      }

      @Override
      public Response execute() throws IOException {
         return this.delegate.execute();
      }

      @Override
      public Request request() {
         return this.delegate.request();
      }

      @Override
      public void cancel() {
         this.delegate.cancel();
      }

      /**
       * Wraps a clone of the delegate with the same executor, so the copy keeps the same callback
       * routing.
       */
      @Override
      public Call clone() {
         return new CallAdapterFactory.ExecutorCall(this.executor, this.delegate.clone());
      }

      @Override
      public boolean isCanceled() {
         return this.delegate.isCanceled();
      }

      @Override
      public void enqueue(Callback callback) {
         // A null callback fails here with the message callback == null before the delegate is
         // touched.
         Objects.requireNonNull(callback, "callback == null");
         this.delegate.enqueue(new ExecutorCallback(this, callback));
      }
   }
}
