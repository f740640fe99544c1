// Stand-in for Google Play services Tasks (play-services-tasks), which the JVM build does not include. Only the
// members OcrRecognizer calls on the ML Kit text recognizer's result.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
