/*
 * Drives a text-to-speech engine that runs in a separate service by exchanging Messenger messages
 * with it. Each request gets a positive id and carries a reply Messenger whose handler runs on a
 * dedicated callback thread. handleMessage routes replies by their what code. Blocking controls
 * (initialize, stop, shutdown) register a PendingRequest whose latch completeRequest counts down
 * and awaitResponse waits on with a timeout. A speak request does not block: it is tracked in
 * activePlaybacks, and its listener gets the lifecycle callbacks. Status flags are guarded by the
 * instance monitor and refreshed from reply bundles; ensureBound must connect before anything is
 * sent, and after release no new work is accepted.
 */
package com.example.rtczipformer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppLogger;
import unnamed.Diagnostics;
import unnamed.PlaybackValidityBinder;

/**
 * Client for {@link IsolatedMeloTtsService}: sends control messages over a {@link Messenger}
 * and forwards playback callbacks to the caller's listener.
 */
public final class RemoteStreamingTtsPlayer implements SpeechEngine {
    private static final String TAG = "RemoteStreamingTtsPlayer";
    /**
     * Upper bound on how long ensureBound waits for onServiceConnected after bindService; on
     * expiry it reports diagnostics and returns instead of throwing.
     */
    private static final long BIND_TIMEOUT_MS = 10000L;
    /**
     * Used only by ensureInitialized when it waits for the reply to the initialize request.
     */
    private static final long INIT_TIMEOUT_MS = 30000L;
    /**
     * Short wait used by stop; if no answer comes in time, stop treats the host as failed and
     * tears the connection down.
     */
    private static final long HOST_STOP_TIMEOUT_MS = 1500L;
    /**
     * Used for the shutdown request that release sends.
     */
    private static final long NORMAL_TIMEOUT_MS = 10000L;

    private final Context context;
    private final String language;
    private final String modelName;
    private final HandlerThread callbackThread;
    private final Messenger callbackMessenger;
    /**
     * Starts at 1; nextRequestId resets it to 1 whenever it yields a non-positive value, so ids
     * stay positive.
     */
    private final AtomicInteger requestIds = new AtomicInteger(1);
    /**
     * Blocking control requests keyed by id; awaitResponse, the send-failure paths or
     * cancelPending remove entries.
     */
    private final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Speak requests keyed by id; an entry lives from send until done, error, stop or release, and
     * while any remain playbackActive is held true.
     */
    private final Map<Integer, Playback> activePlaybacks = new ConcurrentHashMap<>();
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection can arrive after release; it is then unbound at once rather than kept,
            // so a released player does not hold the binding.
            boolean abandonNewConnection;
            synchronized (RemoteStreamingTtsPlayer.this) {
                abandonNewConnection = released;
                if (!abandonNewConnection) {
                    serviceMessenger = new Messenger(service);
                    connected = true;
                    bindRequested = true;
                }
                // Counted down in both branches so a thread waiting in ensureBound wakes even when
                // the connection is discarded; ensureBound then throws because released is true.
                if (bindLatch != null) {
                    bindLatch.countDown();
                }
            }
            if (abandonNewConnection) {
                try {
                    context.unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    // Service was not registered.
                }
                synchronized (RemoteStreamingTtsPlayer.this) {
                    bindRequested = false;
                    connected = false;
                    serviceMessenger = null;
                }
                AppLogger.info(TAG, "ignored isolated Melo-TTS service connection after release");
                return;
            }
            AppLogger.info(TAG, "isolated Melo-TTS service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service has gone away: clear every flag, then fail each waiting control request
            // and close out each active playback through finishPlaybacks.
            synchronized (RemoteStreamingTtsPlayer.this) {
                serviceMessenger = null;
                connected = false;
                bindRequested = false;
                initialized = false;
                ready = false;
                playbackActive = false;
            }
            cancelPending("isolated Melo-TTS service disconnected");
            AppLogger.warning(TAG, "isolated Melo-TTS service disconnected");
        }
    };

    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; it and the plain flags
     * below are read and written under this object's monitor.
     */
    private Messenger serviceMessenger;
    /**
     * Non-null only while a bind is outstanding; onServiceConnected or unbindAndQuit counts it
     * down.
     */
    private CountDownLatch bindLatch;
    private boolean bindRequested;
    private boolean connected;
    /**
     * Read without the monitor in speak and copied into each speak request bundle.
     */
    private volatile boolean preservePunctuation;
    private boolean initialized;
    private boolean ready;
    private boolean playbackActive;
    /**
     * Once true it is never reset, and later binds, control requests and checked sends are
     * refused.
     */
    private boolean released;
    /**
     * These timing counters are also overwritten from service status bundles in applyStatus,
     * besides the local updates.
     */
    private long initMs;
    private long totalSynthesisMs;
    private long lastTtfaMs;

    public RemoteStreamingTtsPlayer(Context context, String language, String modelName) {
        // The application context keeps the binding independent of any single activity's
        // lifecycle.
        this.context = context.getApplicationContext();
        this.language = language;
        this.modelName = modelName;
        // Replies are handled on this thread, not the caller's, so a caller blocked in
        // awaitResponse can still be woken by handleMessage.
        callbackThread = new HandlerThread("remote-melo-tts-callback");
        callbackThread.start();
        callbackMessenger = new Messenger(new Handler(callbackThread.getLooper(),
                this::handleMessage));
    }

    @Override
    public void release() {
        boolean hadServiceMessenger;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            hadServiceMessenger = serviceMessenger != null;
        }
        try {
            if (hadServiceMessenger) {
                try {
                    // released is already true here, so sendShutdown uses the unchecked send; the
                    // callback thread is quit only afterwards, so the shutdown reply can still
                    // arrive.
                    sendShutdown();
                } catch (Exception e) {
                    AppLogger.warning(TAG, "control isolated Melo-TTS failed what=4", e);
                }
            }
        } finally {
            cancelPending("isolated Melo-TTS player released");
            activePlaybacks.clear();
            pendingRequests.clear();
            unbindAndQuit();
        }
    }

    @Override public void setPreservePunctuation(boolean preservePunctuation) { this.preservePunctuation = preservePunctuation; }
    /**
     * Deinitializing is the same as releasing, so the player cannot be reused afterwards.
     */
    @Override public boolean deinitialize() { release(); return true; }

    @Override
    public boolean speak(String utterance, PlaybackListener callback) {
        if (utterance == null || utterance.trim().isEmpty()) return false;
        try {
            ensureBound();
            int requestId = nextRequestId();
            Playback playback = new Playback(callback);
            playback.startedAtMs = SystemClock.elapsedRealtime();
            // Registered before sending so that an early reply from the service finds the playback
            // in activePlaybacks.
            activePlaybacks.put(requestId, playback);
            synchronized (this) { playbackActive = true; }
            // 2: speak request
            Message message = Message.obtain(null, 2);
            message.arg1 = requestId;
            message.replyTo = callbackMessenger;
            Bundle data = createBaseBundle();
            data.putString("text", utterance);
            // The bundle carries a binder built around the listener's shouldContinue check, which
            // answers true when there is no listener.
            data.putBinder("playbackValidity",
                    new PlaybackValidityBinder(() -> callback == null
                            || callback.shouldContinue()));
            data.putBoolean("preservePunctuation", preservePunctuation);
            message.setData(data);
            try {
                synchronized (this) { sendMessageChecked(message); }
            } catch (RemoteException | RuntimeException e) {
                // On send failure the registration is undone and the flag recomputed from the
                // remaining playbacks; the outer catch then logs and returns false.
                activePlaybacks.remove(requestId);
                synchronized (this) { playbackActive = !activePlaybacks.isEmpty(); }
                throw e;
            }
            return true;
        } catch (Exception e) {
            AppLogger.error(TAG, "enqueue isolated Melo-TTS failed", e);
            return false;
        }
    }

    @Override
    public void ensureInitialized() throws RemoteException, InterruptedException {
        ensureBound();
        synchronized (this) {
            if (ready) {
                initMs = 0L;
                return;
            }
        }
        int requestId = nextRequestId();
        PendingRequest pending = new PendingRequest();
        pendingRequests.put(requestId, pending);
        // 1: initialize request
        Message message = Message.obtain(null, 1);
        message.arg1 = requestId;
        message.replyTo = callbackMessenger;
        message.setData(createBaseBundle());
        long start = SystemClock.elapsedRealtime();
        try {
            synchronized (this) { sendMessageChecked(message); }
        } catch (RemoteException | RuntimeException e) {
            pendingRequests.remove(requestId);
            throw e;
        }
        awaitResponse(requestId, pending, INIT_TIMEOUT_MS);
        // initMs prefers the figure in the reply and falls back to local elapsed time; e.g. sent
        // at 1000 ms and finished at 4200 ms gives 3200 when the bundle lacks initMs.
        if (!ready) return;
        synchronized (this) {
            initMs = pending.result == null
                    ? SystemClock.elapsedRealtime() - start
                    : pending.result.getLong("initMs",
                            SystemClock.elapsedRealtime() - start);
        }
    }

    @Override public synchronized boolean isPlaybackActive() { return playbackActive; }
    @Override public synchronized boolean isReady() { return ready; }

    @Override
    public void stop() {
        RuntimeException hostFailure = null;
        try {
            // 3: stop request
            sendRequest(3, HOST_STOP_TIMEOUT_MS);
        } catch (RuntimeException e) {
            hostFailure = e;
            AppLogger.warning(TAG,
                    "stop isolated Melo-TTS failed; abandoning local playback state", e);
        } finally {
            finishPlaybacks();
            synchronized (this) {
                playbackActive = false;
                if (hostFailure != null) {
                    initialized = false;
                    ready = false;
                }
            }
            if (hostFailure != null) releaseService();
        }
        if (hostFailure != null) throw hostFailure;
    }

    /**
     * Unlike release, this sends no shutdown message; it stops the service through the context
     * instead.
     */
    private void releaseService() {
        synchronized (this) {
            released = true;
            initialized = false;
            ready = false;
            playbackActive = false;
        }
        unbindAndQuit();
        try {
            context.stopService(new Intent(context, IsolatedMeloTtsService.class));
        } catch (Exception e) {
            AppLogger.warning(TAG,
                    "stop isolated Melo-TTS service after abandoned playback failed", e);
        }
    }

    /**
     * Runs on callbackThread. Unknown codes return false so the Handler falls back to its own
     * handleMessage.
     */
    private boolean handleMessage(Message message) {
        int requestId = message.arg1;
        Bundle data = message.getData();
        switch (message.what) {
            case 101 -> { // status reply; arg2 == 1 means success
                applyStatus(data);
                // A status reply answers a blocking request; any arg2 other than 1 makes
                // awaitResponse throw.
                completeRequest(requestId, message.arg2 == 1, null, data);
                return true;
            }
            case 106 -> { // request completed
                applyStatus(data);
                completeRequest(requestId, true, null, data);
                return true;
            }
            case 107 -> { // playback started
                onPlaybackStarted(requestId);
                return true;
            }
            case 102 -> { // time to first token
                onTtft(requestId, data);
                return true;
            }
            case 103 -> { // time to first audio
                onTtfa(requestId, data);
                return true;
            }
            case 104 -> { // playback done
                onPlaybackDone(requestId, data);
                return true;
            }
            case 105 -> { // playback error
                // An error goes to the playback listener and also fails any blocking request with
                // the same id.
                onPlaybackError(requestId, data);
                completeRequest(requestId, false,
                        data == null ? null : data.getString("error"),
                        data);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * The service's started notice reaches the listener as onPrepare.
     */
    private void onPlaybackStarted(int requestId) {
        Playback playback = activePlaybacks.get(requestId);
        if (playback != null && playback.callback != null) playback.callback.onPrepare();
    }

    /**
     * The ttftMs value is passed to the listener's onComplete, and 0 when the bundle is missing.
     */
    private void onTtft(int requestId, Bundle data) {
        Playback playback = activePlaybacks.get(requestId);
        if (playback != null && playback.callback != null) {
            playback.callback.onComplete(data == null ? 0L
                    : data.getLong("ttftMs", 0L));
        }
    }

    private void onTtfa(int requestId, Bundle data) {
        Playback playback = activePlaybacks.get(requestId);
        if (playback == null) return;
        // firstChunkSeen is set only here; lastTtfaMs holds the latest value across all playbacks.
        playback.firstChunkSeen = true;
        long ttfaMs = data == null ? 0L : data.getLong("ttfaMs", 0L);
        synchronized (this) { lastTtfaMs = ttfaMs; }
        if (playback.callback != null) playback.callback.onSynthesized(ttfaMs);
    }

    private void onPlaybackDone(int requestId, Bundle data) {
        Playback playback = activePlaybacks.remove(requestId);
        applyStatus(data);
        // Missing fields default to zero; e.g. durationMs 850 adds 850 to totalSynthesisMs and is
        // passed to onProgress with the byte count and sample rate.
        long durationMs = data == null ? 0L :
                data.getLong("durationMs", 0L);
        long pcmBytes = data == null ? 0L :
                data.getLong("pcmBytes", 0L);
        int sampleRate = data == null ? 0 :
                data.getInt("sampleRateHz", 0);
        synchronized (this) {
            playbackActive = !activePlaybacks.isEmpty();
            totalSynthesisMs += durationMs;
        }
        if (playback != null && playback.callback != null) {
            playback.callback.onProgress(durationMs, pcmBytes, sampleRate);
        }
    }

    private void onPlaybackError(int requestId, Bundle data) {
        // Any playback error marks the engine neither initialized nor ready, so the next
        // ensureInitialized sends a fresh initialize request. The listener gets the time since
        // speak, or 0 when no start time was recorded.
        Playback playback = activePlaybacks.remove(requestId);
        synchronized (this) {
            playbackActive = !activePlaybacks.isEmpty();
            ready = false;
            initialized = false;
        }
        if (playback != null && playback.callback != null) {
            long elapsedMs = playback.startedAtMs == 0L ? 0L
                    : Math.max(0L, SystemClock.elapsedRealtime() - playback.startedAtMs);
            playback.callback.onPlaybackStarted(elapsedMs);
        }
        AppLogger.warning(TAG, "isolated Melo-TTS playback error: " + (data == null ? null
                : data.getString("error")));
    }

    /**
     * Removing each key and checking the result means a playback already removed by a concurrent
     * done or error notice is not reported twice. Each listener gets its elapsed time through the
     * same callback the error path uses.
     */
    private void finishPlaybacks() {
        for (Integer requestId : activePlaybacks.keySet()) {
            Playback playback = activePlaybacks.remove(requestId);
            if (playback != null && playback.callback != null) {
                playback.callback.onPlaybackStarted(playback.startedAtMs == 0L ? 0L
                        : Math.max(0L, SystemClock.elapsedRealtime() - playback.startedAtMs));
            }
        }
        synchronized (this) { playbackActive = false; }
    }

    /**
     * Ids with no waiter, such as speak ids or requests already timed out, are ignored. Fields are
     * written before countDown so the waiter sees them once await returns.
     */
    private void completeRequest(int requestId, boolean success, String error, Bundle result) {
        PendingRequest pending = pendingRequests.get(requestId);
        if (pending == null) return;
        pending.success = success;
        pending.error = error;
        pending.result = result;
        pending.done.countDown();
    }

    private void cancelPending(String reason) {
        // Fails each waiter with the given reason so awaitResponse throws at once instead of
        // timing out.
        for (Integer requestId : pendingRequests.keySet()) {
            completeRequest(requestId, false, reason, null);
        }
        pendingRequests.clear();
        finishPlaybacks();
    }

    /**
     * Bind, send, timeout and failure-reply errors are all wrapped in an IllegalStateException
     * that carries the what code.
     */
    private void sendRequest(int what, long timeoutMs) {
        synchronized (this) {
            if (released) throw new IllegalStateException("isolated Melo-TTS player released");
        }
        int requestId = nextRequestId();
        PendingRequest pending = new PendingRequest();
        pendingRequests.put(requestId, pending);
        try {
            ensureBound();
            Message message = Message.obtain(null, what);
            message.arg1 = requestId;
            message.replyTo = callbackMessenger;
            message.setData(createBaseBundle());
            synchronized (this) { sendMessageChecked(message); }
            awaitResponse(requestId, pending, timeoutMs);
        } catch (Exception e) {
            pendingRequests.remove(requestId);
            throw new IllegalStateException("control isolated Melo-TTS failed what="
                    + what, e);
        }
    }

    /**
     * Checks the messenger under the monitor instead of calling ensureBound, so shutdown never
     * opens a new binding; with no connection it returns quietly.
     */
    private void sendShutdown() {
        int requestId = nextRequestId();
        PendingRequest pending = new PendingRequest();
        pendingRequests.put(requestId, pending);
        try {
            // 4: shutdown request
            Message message = Message.obtain(null, 4);
            message.arg1 = requestId;
            message.replyTo = callbackMessenger;
            message.setData(createBaseBundle());
            synchronized (this) {
                if (serviceMessenger == null) {
                    pendingRequests.remove(requestId);
                    return;
                }
                sendMessage(message);
            }
            awaitResponse(requestId, pending, NORMAL_TIMEOUT_MS);
        } catch (Exception e) {
            pendingRequests.remove(requestId);
            throw new IllegalStateException("control isolated Melo-TTS failed what=4", e);
        }
    }

    /**
     * The finally removes the entry on every outcome, so completeRequest ignores any reply that
     * arrives after a timeout.
     */
    private void awaitResponse(int requestId, PendingRequest pending, long timeoutMs)
            throws InterruptedException {
        try {
            if (!pending.done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException(
                        "isolated Melo-TTS request timeout: " + requestId);
            }
            if (!pending.success) {
                throw new IllegalStateException(pending.error == null
                        ? "isolated Melo-TTS request failed" : pending.error);
            }
        } finally {
            pendingRequests.remove(requestId);
        }
    }

    /**
     * getAndIncrement wraps from Integer.MAX_VALUE to a negative value; any non-positive id is
     * replaced by resetting the counter to 1.
     */
    private int nextRequestId() {
        int id = requestIds.getAndIncrement();
        if (id <= 0) id = requestIds.updateAndGet(ignored -> 1);
        return id;
    }

    /**
     * Every request bundle starts with the language and model name this player was built with.
     */
    private Bundle createBaseBundle() {
        Bundle data = new Bundle();
        data.putString("language", language);
        data.putString("modelName", modelName);
        return data;
    }

    /**
     * Each field keeps its current value when the bundle lacks its key. playbackActive stays true
     * while any local playback is still tracked, whatever the service reports.
     */
    private void applyStatus(Bundle data) {
        if (data == null) return;
        synchronized (this) {
            initialized = data.getBoolean("initialized", initialized);
            ready = data.getBoolean("ready", ready);
            playbackActive = data.getBoolean("playbackActive",
                    playbackActive) || !activePlaybacks.isEmpty();
            initMs = data.getLong("initMs", initMs);
            totalSynthesisMs = data.getLong("totalSynthesisMs", totalSynthesisMs);
            lastTtfaMs = data.getLong("lastTtfaMs", lastTtfaMs);
        }
    }

    /**
     * Returns at once when already connected. Otherwise it starts the service and then binds,
     * going ahead with the bind even if starting was refused, and waits for onServiceConnected. A
     * refused bind or a timeout only reports diagnostics; the caller then fails at send time
     * because serviceMessenger is still null.
     */
    private void ensureBound() throws InterruptedException {
        CountDownLatch latch;
        synchronized (this) {
            if (released) throw new IllegalStateException("isolated Melo-TTS player released");
            if (connected && serviceMessenger != null) return;
            latch = bindLatch = new CountDownLatch(1);
            bindRequested = true;
        }
        Intent intent = new Intent(context, IsolatedMeloTtsService.class);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            AppLogger.warning(TAG, "start isolated Melo-TTS service failed; binding only", e);
        }
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            synchronized (this) {
                bindRequested = false;
                bindLatch = null;
            }
            Diagnostics.report("bind isolated Melo-TTS service failed");
            return;
        }
        if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Diagnostics.report("bind isolated Melo-TTS service timeout");
            return;
        }
        synchronized (this) {
            if (released) throw new IllegalStateException("isolated Melo-TTS player released");
            if (serviceMessenger == null) throw new IllegalStateException(
                    "isolated Melo-TTS service binder is null");
        }
    }

    /**
     * Reads serviceMessenger without locking, so callers invoke it while holding the monitor.
     */
    private void sendMessage(Message message) throws RemoteException {
        Messenger messenger = serviceMessenger;
        if (messenger == null) throw new RemoteException(
                "isolated Melo-TTS service is not connected");
        messenger.send(message);
    }

    private void sendMessageChecked(Message message) throws RemoteException {
        // Refuses every send once released; sendShutdown skips this check by calling sendMessage
        // directly.
        if (released) throw new RemoteException("isolated Melo-TTS player released");
        sendMessage(message);
    }

    /**
     * Unbinds only if a bind was requested or is live, ignoring the error for a connection that is
     * not registered, and wakes any ensureBound waiter. Quitting the callback thread ends reply
     * delivery, so it has to come after any reply being awaited.
     */
    private void unbindAndQuit() {
        boolean shouldUnbind;
        synchronized (this) {
            initialized = false;
            ready = false;
            playbackActive = false;
            serviceMessenger = null;
            shouldUnbind = bindRequested || connected;
            bindRequested = false;
            connected = false;
            if (bindLatch != null) { bindLatch.countDown(); bindLatch = null; }
        }
        if (shouldUnbind) {
            try { context.unbindService(serviceConnection); }
            catch (IllegalArgumentException ignored) { }
        }
        callbackThread.quitSafely();
    }

    /**
     * Per-speak record; speak sets startedAtMs right after construction, and firstChunkSeen is set
     * when the first-audio notice arrives.
     */
    private static final class Playback {
        final PlaybackListener callback;
        volatile boolean firstChunkSeen;
        volatile long startedAtMs;

        Playback(PlaybackListener callback) {
            this.callback = callback;
        }
    }

    /**
     * One-shot result slot for a blocking request; its latch fires once, in completeRequest.
     */
    private static final class PendingRequest {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean success;
        volatile String error;
        volatile Bundle result;
    }
}
