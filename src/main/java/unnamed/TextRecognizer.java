/*
 * Wraps an ML Kit Chinese text recognizer behind a callback interface. recognize hands a bitmap to
 * the client and counts it in pending until a success or failure listener fires. Those listeners
 * also set or clear lastError, which status reads together with pending and the client. release
 * nulls the client, so later recognize calls fail at once.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The TFT OCR engine: ML Kit Chinese text recognition (it reads digits and Latin text too).
 * recognize delivers the result or the error on the recognizer's callback thread.
 */
public final class TextRecognizer {
    public interface RecognitionCallback {
        void onResult(RecognitionResult result, String rawText);

        void onError(Exception error);
    }

    public final String modelPackage;
    /**
     * Number of process calls whose listeners have not yet fired.
     */
    public final AtomicInteger pending = new AtomicInteger();
    public volatile com.google.mlkit.vision.text.TextRecognizer client;
    public volatile String lastError;

    public TextRecognizer(Context context, String modelPackage) {
        this.modelPackage = modelPackage;
        this.client = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
    }

    public void recognize(Bitmap bitmap, RecognitionCallback callback) {
        // Reads the volatile field once, so a concurrent release cannot null it between the check
        // and the process call.
        com.google.mlkit.vision.text.TextRecognizer current = client;
        if (current == null || bitmap == null || bitmap.isRecycled()) {
            // This error is delivered on the calling thread before recognize returns, not on the
            // recognizer's callback thread.
            callback.onError(new IllegalStateException(current == null ? "released" : "invalid bitmap"));
            return;
        }
        pending.incrementAndGet();
        current.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(text -> {
                    pending.decrementAndGet();
                    // A success clears the last error, so status goes back to ready.
                    lastError = null;
                    callback.onResult(RecognitionResult.from(text), text.getText());
                })
                .addOnFailureListener(error -> {
                    pending.decrementAndGet();
                    lastError = error.getMessage();
                    callback.onError(error);
                });
    }

    /** "released", "busy(n)", "error: ..." or "ready". */
    public String status() {
        // Checked in order: a released client wins over in-flight work, which in turn wins over
        // the last error.
        if (client == null) return "released";
        int inFlight = pending.get();
        if (inFlight > 0) return "busy(" + inFlight + ")";
        return lastError == null ? "ready" : "error: " + lastError;
    }

    public void release() {
        com.google.mlkit.vision.text.TextRecognizer current = client;
        // Cleared before close, so status and any new recognize call see the client as released.
        client = null;
        if (current != null) {
            current.close();
        }
    }
}
