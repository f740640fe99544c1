/*
 * Results are kept unboxed. A success is the value itself and a failure is a Failure wrapping its
 * throwable, so the helpers tell them apart with an instanceof check on Failure. toValue returns
 * its argument unchanged.
 */
package unnamed;

import java.io.Serializable;

public abstract class Result implements Serializable {
    public static final Companion Companion = new Companion((ConstructorMarker) null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable th) {
            // A null throwable is rejected with NullPointerException.
            th.getClass();
            this.exception = th;
        }

        @Override
        public boolean equals(Object obj) {
            // Two failures are equal when ObjectUtils2.areEqual says their exceptions match;
            // hashCode uses the exception's own hash.
            return (obj instanceof Failure) && ObjectUtils2.areEqual(this.exception, ((Failure) obj).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    /**
     * Returns the throwable for a Failure and null for anything else, including a success whose
     * value is null.
     */
    public static final Throwable exceptionOf(Object obj) {
        Failure failure;
        if (obj instanceof Failure) {
            failure = (Failure) obj;
        } else {
            failure = null;
        }
        if (failure != null) {
            return failure.exception;
        }
        return null;
    }

    public static final boolean isFailure(Object obj) {
        return obj instanceof Failure;
    }

    public static Object toValue(Object obj) {
        return obj;
    }
}
