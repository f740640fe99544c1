/*
 * Adapts rf calls to CompletableFuture return types. The factory method a inspects the declared
 * return type and picks one of two adapters. When the type argument's raw class is b12,
 * ResponseCallAdapter completes the future with the whole b12; for any other argument,
 * BodyCallAdapter completes it with a's result. Each adapter enqueues the call with a callback
 * through e and returns a CancelableFuture. Cancelling that future with interruption also cancels
 * the call.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;

public final class CompletableFutureCallAdapterFactory extends sf.a {

    /** Future that also cancels the underlying call when cancelled with interruption. */
    public static final class CancelableFuture extends CompletableFuture {
        /**
         * Held so that cancel can reach the call that is in progress.
         */
        public final rf call;

        public CancelableFuture(rf call) {
            this.call = call;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Only interrupting cancellation reaches the call. cancel(false) just marks the future
            // cancelled.
            if (mayInterruptIfRunning) {
                this.call.cancel();
            }
            return super.cancel(mayInterruptIfRunning);
        }
    }

    @Override
    public sf a(Type type, Annotation[] annotations, u12 retrofit) {
        // A null result declines the type. Each unparameterized case below also reports a message
        // through Diagnostics before returning null.
        if (sf.a.c(type) != CompletableFuture.class) {
            return null;
        }
        // A raw CompletableFuture carries no type argument to adapt.
        if (type instanceof ParameterizedType) {
            Type innerType = sf.a.b(0, (ParameterizedType) type);
            // Example: CompletableFuture<String> yields BodyCallAdapter(String), while
            // CompletableFuture<b12<String>> is unwrapped twice to ResponseCallAdapter(String).
            if (sf.a.c(innerType) != b12.class) {
                return new BodyCallAdapter(innerType);
            }
            // A raw b12 argument has no inner type to extract.
            if (innerType instanceof ParameterizedType) {
                return new ResponseCallAdapter(sf.a.b(0, (ParameterizedType) innerType));
            }
            Diagnostics.report("Response must be parameterized as Response<Foo> or Response<? extends Foo>");
            return null;
        }
        Diagnostics.report("CompletableFuture return type must be parameterized as CompletableFuture<Foo> or CompletableFuture<? extends Foo>");
        return null;
    }

    /** Completes the future with the whole response. */
    public static final class ResponseCallAdapter implements sf {
        public final Type responseType;

        public ResponseCallAdapter(Type type) {
            this.responseType = type;
        }

        @Override
        public Type b() {
            // This is the type inside b12, not b12 itself.
            return this.responseType;
        }

        @Override
        public CompletableFuture a(rf call) {
            CancelableFuture cancelableFuture = new CancelableFuture(call);
            call.e(new ResponseCallback(cancelableFuture));
            return cancelableFuture;
        }

        public class ResponseCallback implements xf {

            public final CompletableFuture future;

            public ResponseCallback(CompletableFuture completableFuture) {
                this.future = completableFuture;
            }

            @Override
            public void b(rf call, b12 response) {
                // Every response delivered to b completes the future normally, whatever its
                // content. Only errors passed to a complete it exceptionally.
                this.future.complete(response);
            }

            @Override
            public void a(rf call, Throwable error) {
                this.future.completeExceptionally(error);
            }
        }
    }

    /** Completes the future with the response body, or fails it on an unsuccessful response. */
    public static final class BodyCallAdapter implements sf {
        public final Type responseType;

        public BodyCallAdapter(Type type) {
            this.responseType = type;
        }

        @Override
        public Type b() {
            return this.responseType;
        }

        @Override
        public CompletableFuture a(rf call) {
            CancelableFuture cancelableFuture = new CancelableFuture(call);
            call.e(new BodyCallback(cancelableFuture));
            return cancelableFuture;
        }

        public class BodyCallback implements xf {

            public final CompletableFuture future;

            public BodyCallback(CompletableFuture completableFuture) {
                this.future = completableFuture;
            }

            @Override
            public void b(rf call, b12 response) {
                // When d is true the future completes with a's result; otherwise it fails with an
                // nn0 built from the whole response.
                if (response.d()) {
                    this.future.complete(response.a());
                } else {
                    this.future.completeExceptionally(new nn0(response));
                }
            }

            @Override
            public void a(rf call, Throwable error) {
                this.future.completeExceptionally(error);
            }
        }
    }
}
