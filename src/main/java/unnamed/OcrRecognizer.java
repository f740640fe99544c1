package unnamed;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OcrRecognizer {
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final al2 recognizer;
    public final String tag;

    public OcrRecognizer(String tag, LanguageProfile languageProfile) {
        this.tag = tag;
        this.recognizer = createRecognizer(languageProfile);
    }

    public interface Callback {
        void onResult(Object result);
    }

    public static al2 createRecognizer(LanguageProfile languageProfile) {
        return languageProfile.getScript() == LanguageProfile.Script.LATIN ? zk2.a(bl2.d) : zk2.a(new wi.a().a());
    }

    public final void deliverResult(Callback callback, kk2 recognitionResult) {
        Object parsed = parse(recognitionResult.a());
        if (parsed != null) {
            callback.onResult(parsed);
        } else {
            onEmptyResult(recognitionResult.a());
        }
    }

    public final void logFailure(Exception error) {
        AppLogger.warning(this.tag, "OCR failed: " + messageOf(error));
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String messageOf(Throwable throwable) {
        return (throwable == null || throwable.getMessage() == null) ? "unknown" : throwable.getMessage();
    }

    public static String normalize(String rawValue, boolean convertO) {
        if (rawValue == null) {
            return "";
        }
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

    public final void releaseBitmap(Bitmap bitmap, mj2 task) {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        this.busy.set(false);
    }

    public void close() {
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
        if (bitmap == null || bitmap.isRecycled() || !this.busy.compareAndSet(false, true)) {
            return;
        }
        Bitmap processed = null;
        try {
            if (shouldProcess(bitmap, SystemClock.elapsedRealtime())) {
                processed = preprocess(bitmap);
                if (processed != null) {
                    dq0 image = dq0.a(processed, 0);
                    Bitmap releasable = processed;
                    // The completion listener recycles the bitmap and clears the busy flag
                    this.recognizer.k0(image).d(result -> deliverResult(callback, (kk2) result))
                            .c(error -> logFailure(error)).a(task -> releaseBitmap(releasable, task));
                    return;
                }
            }
        } catch (Throwable error) {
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

    public void reset() {
        this.busy.set(false);
    }

    public boolean shouldProcess(Bitmap bitmap, long elapsedRealtime) {
        return true;
    }
}
