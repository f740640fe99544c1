/*
 * Runs ML Kit text recognition on bitmaps one request at a time and hands parsed results to a
 * callback. A subclass supplies preprocess, which turns the input bitmap into the image to scan,
 * and parse, which turns recognized text into a result object or null. shouldProcess and
 * onEmptyResult are optional hooks. recognize claims the busy flag, preprocesses, and starts an
 * asynchronous request. Its success path calls deliverResult, its failure path logs, and its
 * completion recycles the preprocessed bitmap and clears the flag. Calls made while a request is
 * in flight are dropped.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OcrRecognizer {
    /**
     * True while a request is pending. It is set by compareAndSet in recognize and cleared by
     * releaseBitmap, by reset, or by recognize itself when no request starts.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final TextRecognizer recognizer;
    public final String tag;

    public OcrRecognizer(String tag, LanguageProfile languageProfile) {
        this.tag = tag;
        this.recognizer = createRecognizer(languageProfile);
    }

    public interface Callback {
        void onResult(Object result);
    }

    public static TextRecognizer createRecognizer(LanguageProfile languageProfile) {
        // The Latin script gets the default Latin recognizer; every other script gets the Chinese
        // recognizer.
        return languageProfile.getScript() == LanguageProfile.Script.LATIN ? TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) : TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
    }

    public final void deliverResult(Callback callback, Text recognitionResult) {
        // A null parse result counts as nothing found: the callback is skipped and onEmptyResult
        // receives the raw text instead.
        Object parsed = parse(recognitionResult.getText());
        if (parsed != null) {
            callback.onResult(parsed);
        } else {
            onEmptyResult(recognitionResult.getText());
        }
    }

    public final void logFailure(Exception error) {
        AppLogger.warning(this.tag, "OCR failed: " + messageOf(error));
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String messageOf(Throwable throwable) {
        // Falls back to "unknown" when the throwable or its message is null, so the log lines
        // built from it never contain "null".
        return (throwable == null || throwable.getMessage() == null) ? "unknown" : throwable.getMessage();
    }

    public static String normalize(String rawValue, boolean convertO) {
        if (rawValue == null) {
            return "";
        }
        // Lowercases with the root locale so the result does not depend on the device language,
        // then strips spaces, line breaks, tabs, colons, commas and periods and trims. A null
        // input returns an empty string instead.
        String result = rawValue.toLowerCase(Locale.ROOT).replace(" ", "").replace("\n", "").replace("\r", "").replace("\t", "")
                .replace("", "").replace(":", "").replace("", "").replace(",", "").replace("", "")
                .replace(".", "").replace("", "").replace("", "").trim();
        if (convertO) {
            result = result.replace("", "0");
        }
        return result;
    }

    public void onEmptyResult(String rawValue) {
    }

    /**
     * Runs as the completion listener after either success or failure, so the preprocessed bitmap
     * is recycled and the flag cleared once per started request.
     */
    public final void releaseBitmap(Bitmap bitmap, Task task) {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        this.busy.set(false);
    }

    public void close() {
        // Errors from closing the recognizer are swallowed, so close can be called during teardown
        // without throwing.
        try {
            this.recognizer.close();
        } catch (Throwable ignored) {
        }
    }

    public final String getTag() {
        return this.tag;
    }

    public abstract Object parse(String raw);

    public abstract Bitmap preprocess(Bitmap bitmap);

    public final void recognize(Bitmap bitmap, Callback callback) {
        // A null or recycled bitmap, or a request already in flight, returns without calling the
        // callback. compareAndSet claims the flag atomically, so two threads cannot both start a
        // request.
        if (bitmap == null || bitmap.isRecycled() || !this.busy.compareAndSet(false, true)) {
            return;
        }
        Bitmap processed = null;
        try {
            // When shouldProcess declines or preprocess returns null, control falls through to the
            // cleanup below, which clears the flag so the next call can proceed.
            if (shouldProcess(bitmap, SystemClock.elapsedRealtime())) {
                processed = preprocess(bitmap);
                if (processed != null) {
                    // The bitmap returned by preprocess is owned from here on: it is recycled
                    // after the request or on any failure, so preprocess must not return a bitmap
                    // the caller still needs.
                    InputImage image = InputImage.fromBitmap(processed, 0);
                    Bitmap releasable = processed;
                    // The completion listener recycles the bitmap and clears the busy flag
                    this.recognizer.process(image).addOnSuccessListener(result -> deliverResult(callback, (Text) result))
                            .addOnFailureListener(error -> logFailure(error)).addOnCompleteListener(task -> releaseBitmap(releasable, task));
                    // Returns with the flag still set; the completion listener releases it later.
                    return;
                }
            }
        } catch (Throwable error) {
            // Any throwable from the hooks or from starting the request is logged. The finally
            // block recycles the processed bitmap and clears the flag even if logging throws.
            try {
                AppLogger.warning(this.tag, "OCR request failed: " + messageOf(error));
            } finally {
                if (processed != null && !processed.isRecycled()) {
                    processed.recycle();
                }
                this.busy.set(false);
            }
            return;
        }
        if (processed != null && !processed.isRecycled()) {
            processed.recycle();
        }
        this.busy.set(false);
    }

    /**
     * Clears the busy flag without touching a pending request, which lets a new request start
     * while the old one is still running.
     */
    public void reset() {
        this.busy.set(false);
    }

    /**
     * The default accepts every frame; a subclass can use the elapsed realtime passed in to skip
     * frames.
     */
    public boolean shouldProcess(Bitmap bitmap, long elapsedRealtime) {
        return true;
    }
}
