// Stand-in for Google Play services Tasks (play-services-tasks), which the JVM build does not include. Only the
// members OcrRecognizer calls on the ML Kit text recognizer's result.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
