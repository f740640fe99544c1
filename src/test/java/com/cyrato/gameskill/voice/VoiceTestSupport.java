package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.cyrato.gameskill.data.model.vo.LoginData;
import com.example.rtczipformer.LocalRtcManager;
import com.cyrato.gameskill.service.MediaProjectionService;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import backend.VoiceCloudServer;
import unnamed.BackendHost;
import unnamed.CloudConfigManager;
import unnamed.MessageHistory;
import unnamed.UserStore;

/** Voice tests' setup: the cloud stand-in on localhost, a signed-in user with keys, a microphone fed from a file. */
public final class VoiceTestSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    public final VoiceCloudServer cloud;
    /** PCM bytes the app wrote to AudioTrack. */
    final AtomicLong speakerBytes = new AtomicLong();
    /**
     * Registered in the constructor and removed in close; it adds each written chunk's length, so
     * writes to every track count.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener =
            (track, data, format) -> speakerBytes.addAndGet(data.length);

    public VoiceTestSupport() throws Exception {
        cloud = new VoiceCloudServer();
        String transcript = new String(readResource("voice/question.txt"), StandardCharsets.UTF_8).trim();
        cloud.transcriber = pcm -> pcm.length > 0 ? transcript : "";
        System.setProperty(BackendHost.PROPERTY, cloud.getBaseUrl());
        // expiresTime is one hour past now in milliseconds, so the saved token is unexpired for
        // the whole test; at 1,000,000 ms it would be 4,600,000.
        LoginData login = new Gson().fromJson("{\"userId\":7,\"accessToken\":\"token-7\",\"refreshToken\":\"r\",\"expiresTime\":"
                + (System.currentTimeMillis() + 3600_000L) + "}", LoginData.class);
        UserStore.getInstance().saveLoginData(login);
        // Built without volcano fields; config(true) would add them.
        CloudConfigManager.cachedConfig = config(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioTrack.addAudioDataListener(speakerListener);
    }

    /**
     * Builds a config that expires an hour from now and carries fixed ark, gemini, deepgram and
     * cartesia keys. Only volcano true fills the four volcano fields; otherwise they are left
     * unset here.
     */
    static CloudConfigManager.CloudConfig config(boolean volcano) {
        CloudConfigManager.CloudConfig config = new CloudConfigManager.CloudConfig();
        config.configVersion = "1";
        config.expiresAt = System.currentTimeMillis() + 3600_000L;
        config.arkApiKey = "ark-key";
        config.arkEndpointId = "ark-endpoint";
        config.geminiApiKey = "gemini-key";
        config.deepgramApiKey = "deepgram-key";
        config.cartesiaApiKey = "cartesia-key";
        if (volcano) {
            config.volcanoAppId = "app";
            config.volcanoAccessToken = "access";
            config.volcanoAsrResourceId = "volc.bigasr.sauc";
            config.volcanoTtsVoiceType = "zh_female";
        }
        return config;
    }

    /** The microphone plays the test's speech file once, then silence. */
    void feedMicrophone() throws Exception {
        // Assumes a 44-byte WAV header followed by 16-bit little-endian samples; no header field
        // is parsed.
        byte[] wav = readResource("voice/question.wav");
        // An odd trailing byte is dropped by the integer division, so a 32,044-byte file yields
        // 16,000 samples.
        short[] pcm = new short[(wav.length - 44) / 2];
        for (int i = 0; i < pcm.length; i++) {
            // The low byte is masked to stay unsigned, while the high byte keeps its sign, so the
            // bytes 0x00 0x80 give -32768.
            pcm[i] = (short) ((wav[44 + 2 * i] & 0xFF) | (wav[45 + 2 * i] << 8));
        }
        // A read position shared across reads. getAndAdd claims each range atomically, so once the
        // file is used up, every later read yields only zeros.
        AtomicInteger position = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                int at = position.getAndAdd(sizeInShorts);
                for (int i = 0; i < sizeInShorts; i++) {
                    // Positions past the file are zero, which is silence; every read still reports
                    // the full requested size.
                    audioData[offsetInShorts + i] = at + i < pcm.length ? pcm[at + i] : 0;
                }
                try {
                    // Each read sleeps 2 ms, so the recording thread never loops without pause; an
                    // interrupt is restored, not swallowed.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /**
     * The same count feedMicrophone derives; tests use it to tell when the whole file has been
     * recorded.
     */
    int speechSamples() throws Exception {
        return (readResource("voice/question.wav").length - 44) / 2;
    }

    /** Records what the pipeline tells its VoiceEventListener, as "user:", "reply:", "listening:" and "speaking:" lines. */
    static List<String> recordVoiceEvents() {
        // A copy-on-write list lets the test iterate the events while callbacks keep adding to it.
        List<String> events = new CopyOnWriteArrayList<>();
        // Replaces any listener set before; close sets it back to null.
        LocalRtcManager.setVoiceListener(new LocalRtcManager.VoiceEventListener() {
            @Override
            public void onUserText(String text) {
                events.add("user:" + text);
            }

            @Override
            public void onReplyText(String text) {
                events.add("reply:" + text);
            }

            @Override
            public void onListeningChanged(boolean listening) {
                events.add("listening:" + listening);
            }

            @Override
            public void onSpeakingChanged(boolean speaking) {
                events.add("speaking:" + speaking);
            }
        });
        return events;
    }

    /** Waits (idling the main looper) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of idling the looper and sleeping 25 ms, about 15 seconds, before the
        // final check fails with the named step.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs main-thread work posted after the final check in the loop, before the
        // timeout assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Waits until the session's host has no speech under way (its cloud speaker free again). */
    public static void awaitIdleHost() throws InterruptedException {
        await("the host's speech to end", () -> !MediaProjectionService.currentHost().isSpeechBusy());
    }

    /** The lines the host stored for the plugin after the history entry afterId, as "source:text". */
    public List<String> savedLines(long afterId) {
        // Keeps only entries of type orchestration; an entry with source a and text b becomes
        // "a:b".
        return MessageHistory.entriesAfter(app, afterId).stream().filter(e -> "orchestration".equals(e.type))
                .map(e -> e.source + ":" + e.text).collect(Collectors.toList());
    }

    public void close() throws Exception {
        // The chain is shut down before the listener and audio sources are removed, and the server
        // closes last.
        LocalRtcManager.shutdownLocalRtc();
        LocalRtcManager.setVoiceListener(null);
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
        ShadowAudioRecord.clearSource();
        System.clearProperty(BackendHost.PROPERTY);
        UserStore.getInstance().clearSession();
        // Clearing the session and cached config makes the next test's constructor set them again
        // from scratch.
        CloudConfigManager.cachedConfig = null;
        cloud.close();
    }

    static byte[] readResource(String name) throws Exception {
        // A missing resource gives a null stream, so the read below throws a NullPointerException.
        try (InputStream in = VoiceTestSupport.class.getClassLoader().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and 0 only for a zero-length buffer, so > 0 stops
            // the loop at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
