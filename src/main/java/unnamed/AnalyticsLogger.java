package unnamed;

/**
 * Stage events of the on-device runtimes (category, event name, detail), logged as one debug line
 * each, e.g. "melo_tts init.after model=... durationMs=...".
 */
public class AnalyticsLogger {

    private static final String TAG = "GameSkillStage";

    public static void logEvent(String category, String event, String detail) {
        LogPrinter.log('D', TAG, category + " " + event + (detail == null || detail.isEmpty() ? "" : " " + detail), null);
    }

    public static void record(String category, String event) {
        logEvent(category, event, null);
    }

    public static void record(String category, String event, String detail) {
        logEvent(category, event, detail);
    }

    /** "model" or "model/graph" for the detail of a model's event. */
    public static String modelLabel(String model, String graph) {
        return graph == null || graph.isEmpty() ? String.valueOf(model) : model + "/" + graph;
    }
}
