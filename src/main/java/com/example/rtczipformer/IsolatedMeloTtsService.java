/*
 * Runs Melo-TTS inside its own service behind a Messenger. Clients send numbered requests (1 init,
 * 2 speak, 3 stop, 4 release, 5 status) with a request id in arg1, and the replies carry that id
 * back. The handler thread only dispatches; init, speak, stop and native release each run on their
 * own single-thread executor. Two counters act as generations: stop and release bump them, so
 * queued or in-flight work sees it is stale and skips or discards its result. One player is shared
 * and swapped under stateLock, and old players are released asynchronously; a stop that times out,
 * or a release that arrives during init, ends the whole process.
 */
package com.example.rtczipformer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppLogger;
import unnamed.Diagnostics;
import unnamed.PlaybackValidityBinder;
import unnamed.QnnSerialCoordinator;

public final class IsolatedMeloTtsService extends Service {
    /**
     * Speak generation: stop and release increment it, and a speak runs only while the value it
     * captured when queued is still current.
     */
    public final AtomicInteger speakCounter = new AtomicInteger();
    /**
     * Init generation: each accepted init and each release increment it, so an init that finishes
     * after a newer init or a release discards its player and sends no reply.
     */
    public final AtomicInteger initCounter = new AtomicInteger();
    /**
     * Guards the swap of player together with language and modelName so the three change as a set.
     */
    public final Object stateLock = new Object();
    public HandlerThread workerThread;
    public Handler handler;
    public Messenger replyMessenger;
    public ExecutorService initExecutor;
    public ExecutorService speakExecutor;
    public ExecutorService stopExecutor;
    public ExecutorService releaseExecutor;
    /**
     * Most recent detached release; ensurePlayer waits on it, for up to 10 s, before it builds a
     * new player.
     */
    public volatile Future releaseFuture;
    public volatile Future initFuture;
    public volatile StreamingTtsPlayer player;
    public String language;
    public String modelName;

    /**
     * Prefers the throwable's message; when that is null or blank it falls back to String.valueOf,
     * which gives the throwable's toString, or "null" for a null argument.
     */
    public static String messageOf(Throwable marker) {
        String msg = marker == null ? null : marker.getMessage();
        return isBlank(msg) ? String.valueOf(marker) : msg;
    }

    /**
     * Static entry points that let PlaybackReplyCallback reach this instance's reply and status
     * helpers.
     */
    public static void dispatchReply(IsolatedMeloTtsService service, Messenger reply, int requestId, int what, Bundle bundle) {
        service.sendReply(reply, requestId, what, bundle);
    }

    public static Bundle getStatusBundle(IsolatedMeloTtsService service) {
        return service.buildStatusBundle();
    }

    /**
     * Ignores its argument and returns the same file name for every input, so the model key used
     * by ensurePlayer is constant.
     */
    public static String modelFileName(String value) {
        return "melo.64_bit.qnn_v2.44.0.qnn";
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through this Messenger, so every request is handled on
        // the worker thread's handler.
        return replyMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("isolated-melo-tts");
        workerThread.start();
        // All incoming messages are handled in order on this one thread; slow work is pushed to
        // the executors below so the thread stays free to accept stop and release.
        handler = new Handler(workerThread.getLooper(), this::handleMessage);
        replyMessenger = new Messenger(handler);
        // Separate single-thread executors keep a hung stop or native release from blocking init
        // or speak, and the daemon threads do not keep the VM alive on their own.
        initExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "isolated-melo-tts-init");
            thread.setDaemon(true);
            return thread;
        });
        speakExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "isolated-melo-tts-speak");
            thread.setDaemon(true);
            return thread;
        });
        stopExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "isolated-melo-tts-stop");
            thread.setDaemon(true);
            return thread;
        });
        releaseExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "isolated-melo-tts-release");
            thread.setDaemon(true);
            return thread;
        });
        AppLogger.info("IsolatedMeloTtsService", "service created in process=" + getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed,
        // including the self-kills in handleStop and handleRelease.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        StreamingTtsPlayer playerToRelease;
        // The player is detached before the executors are shut down, because scheduleRelease needs
        // releaseExecutor still open to queue its release.
        synchronized (stateLock) {
            playerToRelease = player;
            player = null;
            language = null;
            modelName = null;
        }
        scheduleRelease(playerToRelease, "destroy");
        if (initExecutor != null) {
            // shutdownNow interrupts running init, speak and stop work; releaseExecutor only gets
            // shutdown, so an already queued native release can still finish.
            initExecutor.shutdownNow();
            initExecutor = null;
        }
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
        }
        handler = null;
        if (speakExecutor != null) {
            speakExecutor.shutdownNow();
            speakExecutor = null;
        }
        if (stopExecutor != null) {
            stopExecutor.shutdownNow();
            stopExecutor = null;
        }
        if (releaseExecutor != null) {
            releaseExecutor.shutdown();
            releaseExecutor = null;
        }
        super.onDestroy();
    }

    public final boolean handleMessage(Message message) {
        // arg1 carries the client's request id and replyTo the return channel; both are echoed
        // into the replies for this message.
        Messenger reply = message.replyTo;
        int requestId = message.arg1;
        try {
            switch (message.what) {
                case 1: // init
                    handleInit(message, reply, requestId);
                    return true;
                case 2: // speak
                    handleSpeakRequest(message, reply, requestId);
                    return true;
                case 3: // stop
                    handleStop(reply, requestId);
                    return true;
                case 4: // release
                    handleRelease(reply, requestId);
                    return true;
                case 5: // status query
                    sendStatus(reply, requestId);
                    return true;
                default:
                    return false;
            }
        } catch (Throwable marker) {
            AppLogger.error("IsolatedMeloTtsService", "message failed what=" + message.what + ", requestId=" + requestId, marker);
            sendError(reply, requestId, messageOf(marker));
            return true;
        }
    }

    public final void handleInit(Message message, Messenger reply, int requestId) {
        Bundle data = message.getData();
        String requestLanguage = data == null ? null : data.getString("language");
        String requestModel = data == null ? null : data.getString("modelName");
        Future currentInit = initFuture;
        // Only one init may run at a time; a second request while the first is pending gets an
        // error instead of being queued.
        if (currentInit != null && !currentInit.isDone()) {
            sendError(reply, requestId, "isolated Melo-TTS init is already running");
            return;
        }
        ExecutorService executor = initExecutor;
        if (executor == null) {
            sendError(reply, requestId, "isolated Melo-TTS init executor is closed");
            return;
        }
        // The generation is taken here on the handler thread, so a release that arrives after this
        // point makes this init's result stale.
        int generation = initCounter.incrementAndGet();
        initFuture = executor.submit(() -> runInit(requestLanguage, requestModel, generation, requestId, reply));
    }

    public final void runInit(String language, String model, int generation, int requestId, Messenger reply) {
        try {
            // A one-slot array lets the lambda pass the player back out, since captured locals
            // must be effectively final.
            StreamingTtsPlayer[] reference = new StreamingTtsPlayer[1];
            QnnSerialCoordinator.runAction(
                    "tts",
                    "isolated-melo-tts-init",
                    () -> {
                        StreamingTtsPlayer current = ensurePlayer(language, model);
                        current.ensureInitialized();
                        reference[0] = current;
                    });
            StreamingTtsPlayer current = reference[0];
            // A newer init or a release bumped the counter while this one ran, so its player is
            // handed to async release and no reply is sent.
            if (generation != initCounter.get()) {
                scheduleRelease(current, "stale-init");
                return;
            }
            // 101: init finished
            Message reply1 = Message.obtain(null, 101);
            reply1.arg1 = requestId;
            // arg2 = 1 marks success; the status bundle then gets initMs from the player that was
            // just built.
            reply1.arg2 = 1;
            Bundle status = buildStatusBundle();
            status.putLong("initMs", current == null ? 0L : current.getInitDurationMs());
            reply1.setData(status);
            sendMessage(reply, reply1);
        } catch (Throwable marker) {
            // Failures of a superseded init are dropped, so only the current init can report an
            // error.
            if (generation == initCounter.get()) {
                AppLogger.error("IsolatedMeloTtsService", "init failed requestId=" + requestId, marker);
                sendError(reply, requestId, messageOf(marker));
            }
        }
    }

    public final void handleSpeakRequest(Message message, Messenger reply, int requestId) {
        Bundle data = message.getData();
        String text = data == null ? null : data.getString("text");
        String play = data == null ? null : data.getString("language");
        String model = data == null ? null : data.getString("modelName");
        boolean preservePunctuation = data != null && data.getBoolean("preservePunctuation", false);
        // The generation is captured at enqueue time, not when the task starts, so a stop that
        // arrives while this speak waits in the queue still cancels it.
        int generation = speakCounter.get();
        Executor executor = speakExecutor;
        if (executor != null) {
            executor.execute(() -> speak(generation, reply, requestId, play, model, text, preservePunctuation, data));
            return;
        }
        // With the executor closed the request is only reported, and the client gets no reply.
        Diagnostics.reportError("isolated Melo-TTS speak executor is closed");
    }

    public final void speak(int generation, Messenger reply, int requestId, String play, String model, String text,
            boolean preservePunctuation, Bundle payload) {
        try {
            // A stale request still gets a 104 finished reply with durationMs 0, so a waiting
            // client is answered rather than left hanging.
            if (generation != speakCounter.get()) {
                Bundle status = buildStatusBundle();
                status.putLong("durationMs", 0L);
                // 104: speak finished
                sendReply(reply, requestId, 104, status);
                return;
            }
            // The player is obtained through preparePlayer when speakMelo asks for it, and the
            // last argument lets it check isSpeakStale for this request's generation and binder.
            MeloTtsSpeaker.speakMelo(
                    () -> preparePlayer(play, model), text,
                    preservePunctuation, 60000L, QnnSerialCoordinator::runAction,
                    new PlaybackReplyCallback(this, reply, requestId),
                    () -> isSpeakStale(generation, payload));
        } catch (Throwable marker) {
            AppLogger.error("IsolatedMeloTtsService", "speak failed requestId=" + requestId, marker);
            sendError(reply, requestId, messageOf(marker));
        }
    }

    public final void handleStop(Messenger reply, int requestId) throws InterruptedException, ExecutionException {
        // Incrementing first makes every queued and running speak stale before the native stop is
        // even attempted.
        speakCounter.incrementAndGet();
        StreamingTtsPlayer current = player;
        if (current != null) {
            ExecutorService executor;
            Future<?> future;
            executor = stopExecutor;
            if (executor == null) {
                Diagnostics.reportError("isolated Melo-TTS stop executor is closed");
                return;
            }
            // Stop runs on its own executor so the handler thread can cap its wait at 1200 ms; a
            // hanging native stop would otherwise block every later message.
            future = executor.submit(() -> current.stop());
            try {
                future.get(1200L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException marker) {
                future.cancel(true);
                AppLogger.error(
                        "IsolatedMeloTtsService",
                        "Melo-TTS native stop timed out; killing isolated TTS process",
                        marker);
                // Status is sent before the process is killed so the client still gets an answer;
                // START_STICKY then lets the system bring the service back.
                sendStatus(reply, requestId);
                Process.killProcess(Process.myPid());
                return;
            } catch (Exception marker) {
                future.cancel(true);
                // Other failures cancel the task and propagate to handleMessage, which turns them
                // into an error reply.
                throw marker;
            }
        }
        sendStatus(reply, requestId);
    }

    public final void handleRelease(Messenger reply, int requestId) {
        Future currentInit = initFuture;
        // This is read before the counters are bumped, because an init that is still running at
        // release time is handled below by restarting the process.
        boolean initRunning = currentInit != null && !currentInit.isDone();
        // Both generations move forward, so a finishing init discards its player and any speak
        // sees it is stale.
        initCounter.incrementAndGet();
        speakCounter.incrementAndGet();
        StreamingTtsPlayer current;
        synchronized (stateLock) {
            current = player;
            player = null;
            language = null;
            modelName = null;
        }
        if (current != null) {
            AppLogger.info("IsolatedMeloTtsService", "detached isolated Melo-TTS player for async release");
        }
        // The reply goes out before the release runs, so it reports the detached state and the
        // client does not wait for native teardown.
        sendStatus(reply, requestId);
        scheduleRelease(current, "release");
        if (initRunning) {
            AppLogger.error(
                    "IsolatedMeloTtsService",
                    "release received while Melo-TTS init is still running; restarting isolated process");
            Handler currentHandler = handler;
            if (currentHandler != null) {
                // The 100 ms delay gives the status reply and the scheduled release a moment
                // before the process dies.
                currentHandler.postDelayed(() -> Process.killProcess(Process.myPid()), 100L);
            } else {
                Process.killProcess(Process.myPid());
            }
        }
    }

    /**
     * Null is a no-op; releaseFuture keeps only the latest submission, while an earlier queued
     * release still runs first on the single release thread.
     */
    public final void scheduleRelease(StreamingTtsPlayer target, String reason) {
        if (target == null) {
            return;
        }
        ExecutorService executor = releaseExecutor;
        if (executor == null) {
            AppLogger.warning("IsolatedMeloTtsService", "skip detached Melo-TTS release because executor is closed, reason=" + reason);
            return;
        }
        // Release errors are logged and swallowed, so one failed teardown does not break later
        // releases.
        releaseFuture = executor.submit(() -> {
            try {
                target.release();
                AppLogger.info("IsolatedMeloTtsService", "detached Melo-TTS release finished, reason=" + reason);
            } catch (Throwable marker) {
                AppLogger.warning("IsolatedMeloTtsService", "detached Melo-TTS release failed, reason=" + reason, marker);
            }
        });
    }

    public final void awaitDetachedRelease(String reason) {
        Future current = releaseFuture;
        if (current == null || current.isDone()) {
            return;
        }
        try {
            AppLogger.info("IsolatedMeloTtsService", "waiting for detached Melo-TTS release before " + reason);
            // The wait is capped at 10 s; on timeout the future stays in place, so a later call
            // waits on it again.
            current.get(10_000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException marker) {
            AppLogger.warning("IsolatedMeloTtsService", "detached Melo-TTS release still running before " + reason);
            return;
        } catch (Exception marker) {
            AppLogger.warning("IsolatedMeloTtsService", "detached Melo-TTS release finished with error before " + reason, marker);
        } finally {
            // The field is cleared only if this same future is still the latest, so a release
            // scheduled meanwhile is not forgotten.
            if (current.isDone() && releaseFuture == current) {
                releaseFuture = null;
            }
        }
    }

    /**
     * The arguments are not consulted: the key is always "Chinese" plus modelFileName's constant,
     * so after the first build a new player is made only when none is held.
     */
    public final StreamingTtsPlayer ensurePlayer(String language, String model) {
        String resolvedLanguage = "Chinese";
        String resolvedModel = modelFileName("Chinese");
        // An earlier detached release gets up to 10 s to finish before a new native player can be
        // created.
        awaitDetachedRelease("ensurePlayer");
        synchronized (stateLock) {
            if (player == null || !resolvedLanguage.equals(this.language) || !resolvedModel.equals(modelName)) {
                if (player != null) {
                    StreamingTtsPlayer stale = player;
                    player = null;
                    this.language = null;
                    modelName = null;
                    // The replaced player is released and waited on while stateLock is still held,
                    // so no other caller sees a half-swapped state.
                    scheduleRelease(stale, "replace");
                    awaitDetachedRelease("replace");
                }
                this.language = resolvedLanguage;
                this.modelName = resolvedModel;
                player = new StreamingTtsPlayer(getApplicationContext(), this.language, this.modelName);
                AppLogger.info("IsolatedMeloTtsService", "created isolated Melo-TTS player language=" + this.language + ", model=" + this.modelName);
            }
            return player;
        }
    }

    public final SpeechEngine preparePlayer(String language, String model) {
        return ensurePlayer(language, model);
    }

    /**
     * Stale when a stop or release has moved the speak generation, or when PlaybackValidityBinder
     * rejects the client's playbackValidity binder.
     */
    public final boolean isSpeakStale(int generation, Bundle payload) {
        return generation != speakCounter.get()
                || !PlaybackValidityBinder.isValid(payload == null ? null : payload.getBinder("playbackValidity"));
    }

    public final void sendStatus(Messenger reply, int requestId) {
        // 106: status reply
        Message message = Message.obtain(null, 106);
        message.arg1 = requestId;
        message.setData(buildStatusBundle());
        sendMessage(reply, message);
    }

    public final Bundle buildStatusBundle() {
        Bundle bundle = new Bundle();
        // The volatile field is read once, so every flag comes from the same player even if it is
        // swapped meanwhile; with no player every value is false or 0.
        StreamingTtsPlayer current = player;
        bundle.putBoolean("initialized", current != null && current.isInitialized());
        bundle.putBoolean("ready", current != null && current.isReady());
        bundle.putBoolean("playbackActive", current != null && current.isPlaybackActive());
        bundle.putLong("initMs", current == null ? 0L : current.getInitDurationMs());
        bundle.putLong("totalSynthesisMs", current == null ? 0L : current.getSynthLatencyMs());
        bundle.putLong("lastTtfaMs", current == null ? 0L : current.getPlaybackMs());
        return bundle;
    }

    public final void sendReply(Messenger reply, int requestId, int what, Bundle bundle) {
        Message message = Message.obtain(null, what);
        message.arg1 = requestId;
        message.setData(bundle);
        sendMessage(reply, message);
    }

    public final void sendError(Messenger reply, int requestId, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("error", message);
        // 105: error reply
        sendReply(reply, requestId, 105, bundle);
    }

    public final void sendMessage(Messenger reply, Message message) {
        // Without a replyTo the reply is dropped, and a dead client only causes a logged
        // RemoteException.
        if (reply == null) {
            return;
        }
        try {
            reply.send(message);
        } catch (RemoteException marker) {
            AppLogger.warning("IsolatedMeloTtsService", "reply failed what=" + message.what + ", requestId=" + message.arg1, marker);
        }
    }
}
