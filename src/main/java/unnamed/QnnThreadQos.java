package unnamed;

/**
 * Raises the serial QNN thread while a native call of a latency-sensitive owner (speech and the
 * LLM) runs, and puts it back when the task finishes.
 */
public final class QnnThreadQos {

    private QnnThreadQos() {
    }

    public static void onStage(String stage, String owner, String task, Thread thread) {
        if (thread == null) {
            return;
        }
        boolean interactive = "asr".equals(owner) || "tts".equals(owner) || "llm".equals(owner);
        if ("native.before".equals(stage) && interactive) {
            thread.setPriority(Thread.MAX_PRIORITY);
        } else if ("task.finish".equals(stage)) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
    }
}
