/*
 * Runs a repeated-generation load test of the on-device Qwen3 model off the caller's thread and
 * reports progress both to the status consumer and to the log. start2 hands the whole test to the
 * runner thread, which loads the model once. Each generation is then submitted to a second
 * single-thread executor, so the runner can wait on the Future with a timeout. stop and close set
 * the shared volatile stopRequested flag, which the loop checks only between runs. finish closes
 * the model and clears running, so start2 can be called again afterwards.
 */
package com.cyrato.gameskill.llm;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import unnamed.AppLogger;
import unnamed.QnnSerialCoordinator;

/**
 * Load test of the on-device LLM for the debug panel: loads Qwen3 once, asks it the same prompt a
 * number of times (each with a timeout) on the "llm" QNN lane, and reports each run and a summary
 * as status lines.
 */
public final class LocalLlmBenchmarkRunner {
    private static final String TAG = "LocalLlmBenchmark";

    private final Context context;
    private final Consumer<String> status;
    /**
     * Runs runBenchmark. shutdownNow in close interrupts this thread, so a runner waiting in
     * reply.get ends through the InterruptedException branch.
     */
    private final ExecutorService runner = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "gameskill-llm-benchmark");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Generations run here rather than on the runner thread so the runner can give up on a
     * timeout. There is only one thread, so a timed-out generation that is still running delays
     * the next one. That wait counts against the next run's timeout, because startMs is taken
     * before submit.
     */
    private final ExecutorService generator = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "gameskill-llm-benchmark-generate");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set under the start2 monitor and cleared by finish on the runner thread; it is volatile so
     * isRunning and stop see it from other threads.
     */
    private volatile boolean running;
    private volatile boolean stopRequested;

    public LocalLlmBenchmarkRunner(Context context, Consumer<String> status) {
        this.context = context.getApplicationContext();
        this.status = status;
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts runs generations of prompt, each allowed timeoutMs; ignored while a test runs. */
    public synchronized void start2(int runs, long timeoutMs, String prompt) {
        // A second start while a test runs is dropped, not queued.
        if (running) {
            return;
        }
        running = true;
        stopRequested = false;
        runner.execute(() -> runBenchmark(runs, timeoutMs, prompt));
    }

    /** Asks the test to end after the current generation. */
    public void stop() {
        // A stop with no test running sets nothing and reports nothing.
        if (running) {
            stopRequested = true;
            report("本地 LLM 压测将在当前轮结束后停止");
        }
    }

    public void close() {
        stopRequested = true;
        runner.shutdownNow();
        generator.shutdownNow();
    }

    private void runBenchmark(int runs, long timeoutMs, String prompt) {
        Qwen3GenieWrapper llm = null;
        int succeeded = 0;
        long totalMs = 0L;
        String outcome;
        try {
            report("本地 LLM 加载中…");
            LocalLlmSetup.LocalLlmPaths paths = LocalLlmSetup.prepareLocalLlm(context);
            if (paths == null) {
                finish(null, "本地 LLM 不可用");
                return;
            }
            LocalLlmSetup.configureNativeLibraryPaths(context);
            llm = new Qwen3GenieWrapper(paths.modelDir.getAbsolutePath(),
                    paths.htpConfigFile.getAbsolutePath(), paths.runtimeDir.getAbsolutePath());
            // llm is assigned twice and so cannot be captured by the lambda; this final copy can.
            final Qwen3GenieWrapper model = llm;
            for (int run = 1; run <= runs && !stopRequested; run++) {
                long startMs = SystemClock.elapsedRealtime();
                Future<Object> reply = generator.submit(() -> QnnSerialCoordinator.runNormal("llm", "llm-benchmark",
                        () -> {
                            // Holding the model monitor keeps finish from closing the model
                            // mid-generation, and it makes a late timed-out task and the next run
                            // take turns.
                            synchronized (model) {
                                // cancel(true) on a task that has not started keeps it from
                                // running at all. This check covers a task that was interrupted
                                // while it waited for the monitor: it returns null without
                                // generating.
                                if (Thread.currentThread().isInterrupted()) {
                                    return null;
                                }
                                // Each run starts from an empty conversation, so every run
                                // measures the same prompt alone.
                                model.resetConversation();
                                return model.generate(prompt, token -> {
                                });
                            }
                        }));
                try {
                    // A failure inside the task arrives as ExecutionException and is handled by
                    // the generic catch, which unwraps its cause.
                    String text = (String) reply.get(timeoutMs, TimeUnit.MILLISECONDS);
                    long elapsedMs = SystemClock.elapsedRealtime() - startMs;
                    succeeded++;
                    totalMs += elapsedMs;
                    report("第 " + run + "/" + runs + " 轮完成，耗时 " + elapsedMs + "ms：" + (text == null ? "" : text.trim()));
                } catch (TimeoutException e) {
                    // Interrupts a running generation. A timed-out run counts neither as a success
                    // nor toward the average.
                    reply.cancel(true);
                    report("第 " + run + "/" + runs + " 轮超时（" + timeoutMs + "ms）");
                }
            }
            // The average is integer division over successful runs only. For example, three
            // successes totalling 1000 ms report 333 ms. With no success the average is left out,
            // which avoids dividing by zero.
            outcome = stopRequested ? "本地 LLM 压测已停止" : "本地 LLM 压测完成：成功 " + succeeded + "/" + runs
                    + (succeeded > 0 ? "，平均耗时 " + (totalMs / succeeded) + "ms" : "");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            outcome = "本地 LLM 压测已中断";
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            AppLogger.error(TAG, "benchmark failed", cause);
            outcome = "本地 LLM 压测失败: " + cause.getMessage();
        }
        finish(llm, outcome);
    }

    /** Frees the model, marks the test as ended, then reports how it ended. */
    private void finish(Qwen3GenieWrapper llm, String outcome) {
        if (llm != null) {
            // Waits for any generation still holding the model before closing it.
            synchronized (llm) {
                llm.close();
            }
        }
        // Cleared before the final report, so a listener reacting to that report can already start
        // a new test.
        running = false;
        stopRequested = false;
        report(outcome);
    }

    private void report(String message) {
        AppLogger.info(TAG, message);
        status.accept(message);
    }
}
