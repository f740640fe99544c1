/*
 * Logging facade whose log, count and flush methods do nothing and whose logLevel always reports
 * -1; only event and startSpan reach AnalyticsLogger. A span logs name.start when opened, and on
 * end, fail or error it logs the name with that suffix plus the elapsed milliseconds.
 */
package unnamed;

public abstract class TraceLog {

    public static void logEvent(String category, Object name, Object value) {
    }

    public static void logEventWithParams(String eventName, Object category, Object action, Object params) {
    }

    public static void logInfo(String message) {
    }

    public static int logLevel(String tag) {
        return -1;
    }

    public static void flush() {
    }

    public static void logCount(String name, int count) {
    }

    public static void event(String category, String name, String detail) {
        AnalyticsLogger.logEvent(category, name, detail);
    }

    /** Opens a timed span; its end, fail or error logs the outcome with the elapsed time. */
    public static Span startSpan(String category, String name, String detail) {
        AnalyticsLogger.logEvent(category, name + ".start", detail);
        return new Span(category, name);
    }

    public static final class Span {
        private final String category;
        private final String name;
        /**
         * Read from the elapsed-realtime clock, so wall-clock changes don't alter measured
         * durations.
         */
        private final long startedAt = android.os.SystemClock.elapsedRealtime();

        Span(String category, String name) {
            this.category = category;
            this.name = name;
        }

        private String elapsed() {
            // Example: a span started at 1000 ms and ended at 1250 ms reports elapsedMs=250.
            return "elapsedMs=" + (android.os.SystemClock.elapsedRealtime() - startedAt);
        }

        public void end(String detail) {
            // Nothing marks the span finished, so each end, fail or error call logs its own event.
            AnalyticsLogger.logEvent(category, name + ".end", elapsed() + ", " + detail);
        }

        public void fail(String reason) {
            AnalyticsLogger.logEvent(category, name + ".fail", elapsed() + ", " + reason);
        }

        public void error(Throwable error) {
            AnalyticsLogger.logEvent(category, name + ".error", elapsed() + ", " + error);
        }
    }

}
