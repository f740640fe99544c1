// Stand-in for Google Play services Tasks (play-services-tasks), which the JVM build does not include. Only the
// members OcrRecognizer calls on the ML Kit text recognizer's result.
package com.google.android.gms.tasks;

public final class Tasks {
    /** A task that has already failed with the exception; listeners added to it run at once. */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<TResult>() {
            @Override
            public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
                return this;
            }

            @Override
            public Task<TResult> addOnFailureListener(OnFailureListener listener) {
                listener.onFailure(exception);
                return this;
            }

            @Override
            public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
                listener.onComplete(this);
                return this;
            }
        };
    }
}
