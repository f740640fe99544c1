/*
 * Times one stage of a run: start records SystemClock.elapsedRealtime when the Trace is built.
 * finish, finishEmpty or fail then logs "category.stage", the elapsed milliseconds, the detail and
 * the outcome. Nothing marks a trace as ended, so each further call logs again, measured from the
 * same start.
 */
package unnamed;

import android.os.SystemClock;

/**
 * Times one stage of an on-device run and logs how it ended: finished with a summary, finished
 * with nothing to show, or failed.
 */
public final class PerfTracer {

    private PerfTracer() {
    }

    public static Trace start(String category, String stage, String detail) {
        return new Trace(category, stage, detail);
    }

    public static final class Trace {
        private final String category;
        private final String stage;
        private final String detail;
        /**
         * elapsedRealtime keeps counting in deep sleep and is not moved by wall-clock changes.
         */
        private final long startMs = SystemClock.elapsedRealtime();

        Trace(String category, String stage, String detail) {
            this.category = category;
            this.stage = stage;
            this.detail = detail;
        }

        private long elapsedMs() {
            return SystemClock.elapsedRealtime() - startMs;
        }

        public void finish(String result) {
            AppLogger.info("PerfTracer", category + "." + stage + " done in " + elapsedMs() + "ms, " + detail + ", " + result);
        }

        public void finishEmpty(String reason) {
            AppLogger.info("PerfTracer", category + "." + stage + " empty after " + elapsedMs() + "ms, " + detail + ", " + reason);
        }

        /**
         * Logged at warning level; the error appears through its toString.
         */
        public void fail(Throwable error) {
            AppLogger.warning("PerfTracer", category + "." + stage + " failed after " + elapsedMs() + "ms, " + detail + ", " + error);
        }
    }
}
