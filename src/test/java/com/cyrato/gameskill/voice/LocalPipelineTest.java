package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.example.rtczipformer.IsolatedMeloTtsService;
import com.example.rtczipformer.LocalRtcManager;
import com.qualcomm.qti.voice.assist.tts.sdk.TTSResultCallback;
import com.qualcomm.tts.TTSConfig;
import com.qualcomm.tts.TTSNative;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import unnamed.RtcManager;
import unnamed.TtsConfigKey;

/** The on-device pipeline of a supported SoC: Zipformer ASR, cloud LLM, Melo TTS in its isolated service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalPipelineTest.ShadowTtsNative.class, LocalPipelineTest.ShadowZipformerBridge.class})
public class LocalPipelineTest {
    private VoiceTestSupport voice;
    private String transcript;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
        transcript = new String(VoiceTestSupport.readResource("voice/question.txt"), StandardCharsets.UTF_8).trim();
        ShadowBuild.setSystemOnChipModel("SM8850");
        ShadowTtsNative.failInit = false;
        StringBuilder tokens = new StringBuilder("<blk> 0\n");
        ShadowZipformerBridge.script = new int[transcript.length()];
        for (int i = 0; i < transcript.length(); i++) {
            tokens.append(transcript.charAt(i)).append(' ').append(i + 1).append('\n');
            ShadowZipformerBridge.script[i] = i + 1;
        }
        install("zipformer/tokens.txt", tokens.toString());
        for (String path : new String[]{"qnn_runtime/libQnnHtp.so", "qnn_runtime/libQnnSystem.so",
                "qnn_runtime/libQnnHtpPrepare.so", "qnn_runtime/libQnnHtpNetRunExtensions.so",
                "qnn_runtime/libQnnHtpV81Stub.so", "qnn_runtime/cdsp/libQnnHtpV81Skel.so",
                "qnn_runtime/cdsp/libtts_impl_skel.so", "zipformer/encoder.bin", "zipformer/decoder.bin",
                "zipformer/joiner.bin", "tts/melo.64_bit.qnn_v2.44.0.qnn"}) {
            install(path, "model");
        }
        // The :melo_tts service runs in this process; binding hands its Messenger over as the binder would.
        IsolatedMeloTtsService melo = Robolectric.buildService(IsolatedMeloTtsService.class).create().get();
        Intent intent = new Intent(voice.app, IsolatedMeloTtsService.class);
        shadowOf(voice.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(voice.app, IsolatedMeloTtsService.class), melo.onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        voice.close();
    }

    private void install(String path, String content) throws Exception {
        File file = new File(voice.app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void spokenQuestionIsHeardLocallyAndAnsweredByMelo() throws Exception {
        List<String> events = VoiceTestSupport.recordVoiceEvents();
        voice.feedMicrophone();

        RtcManager.startVoicePipeline(voice.app);
        VoiceTestSupport.await("the spoken reply", () -> events.contains("speaking:false"));

        assertTrue(String.valueOf(events), events.contains("user:" + transcript));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("reply:") && e.contains(transcript)));
        assertFalse(ShadowTtsNative.spoken.isEmpty());
        assertTrue(voice.speakerBytes.get() > 0);
        assertFalse(voice.cloud.requests.contains("WS /v1/listen"));
        assertTrue(voice.cloud.spokenTexts.isEmpty());
        RtcManager.stopPipeline();
    }

    /** A Melo start-up failure in the service comes back over the Messenger as the caller's error. */
    @Test
    public void meloInitFailureReachesThePreload() throws Exception {
        ShadowTtsNative.failInit = true;
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // As the RTC page does, on its own thread: binding completes on the main looper.
        new Thread(() -> {
            try {
                LocalRtcManager.preloadRtcBlocking(voice.app);
                failure.set(new AssertionError("preload succeeded"));
            } catch (Throwable error) {
                failure.set(error);
            }
        }, "rtc-page-preload").start();
        VoiceTestSupport.await("the preload", () -> failure.get() != null);
        assertTrue(String.valueOf(failure.get()), String.valueOf(failure.get().getMessage()).contains("TTS init failed"));
        assertFalse(LocalRtcManager.isTtsRuntimeReady());
    }

    /** Stand-in for the device's libtts_jni: a tone per character, PCM16 at the configured rate, from a native-like thread. */
    @Implements(TTSNative.class)
    public static class ShadowTtsNative {
        static final List<String> spoken = new CopyOnWriteArrayList<>();
        static volatile boolean failInit;
        private static volatile int state;
        private static volatile int sampleRate = 44100;
        private static volatile TTSResultCallback callback;

        @Implementation
        protected static long _getInstance() {
            return 1L;
        }

        @Implementation
        protected static int _init(long handle, TTSConfig config) {
            if (failInit) {
                return -1;
            }
            sampleRate = Integer.parseInt((String) TTSConfig.getParams(config).get(TtsConfigKey.SAMPLE_RATE));
            state = 1;
            return 0;
        }

        @Implementation
        protected static int _getState(long handle) {
            return state;
        }

        @Implementation
        protected static void _registerResultCallback(long handle, TTSResultCallback resultCallback) {
            callback = resultCallback;
        }

        @Implementation
        protected static void _setDebuggable(long handle, boolean debuggable) {
        }

        @Implementation
        protected static int _start(long handle, String text) {
            state = 2;
            spoken.add(text);
            TTSResultCallback target = callback;
            new Thread(() -> {
                int samples = sampleRate / 50;
                for (int i = 0; i < text.length(); i++) {
                    byte[] pcm = new byte[samples * 2];
                    for (int s = 0; s < samples; s++) {
                        short value = (short) (4000 * Math.sin(2 * Math.PI * (200 + 20 * (text.charAt(i) % 20)) * s / sampleRate));
                        pcm[2 * s] = (byte) value;
                        pcm[2 * s + 1] = (byte) (value >> 8);
                    }
                    target.onResult(pcm, i == text.length() - 1);
                }
            }, "tts-native-standin").start();
            return 1;
        }

        @Implementation
        protected static int _stop(long handle) {
            state = 1;
            return 1;
        }

        @Implementation
        protected static int _deInit(long handle) {
            state = 0;
            return 1;
        }
    }

    /** Stand-in for libwhisper_bridge's Zipformer sessions: speech frames yield the test's transcript tokens in order. */
    @Implements(className = "com.example.rtczipformer.NativeZipformerBridge")
    public static class ShadowZipformerBridge {
        static volatile int[] script = new int[0];
        private static final AtomicLong handles = new AtomicLong();
        private static int next;

        @Implementation
        protected static long createContextSession(String htp, String system, String cdsp, String model,
                                                   String inputList, String outputDir) {
            return handles.incrementAndGet();
        }

        @Implementation
        protected static void destroyContextSession(long handle) {
        }

        @Implementation
        protected static synchronized void resetContextSession(long handle) {
            next = 0;
        }

        /** One 512-float step per 4 feature frames, holding the loudest log-mel value of those frames. */
        @Implementation
        protected static float[] executeEncoderChunk(long handle, float[] features) {
            int steps = features.length / 80 / 4;
            float[] out = new float[steps * 512];
            for (int step = 0; step < steps; step++) {
                float loudest = -100f;
                for (int i = step * 320; i < (step + 1) * 320; i++) {
                    loudest = Math.max(loudest, features[i]);
                }
                out[step * 512] = loudest;
            }
            return out;
        }

        @Implementation
        protected static float[] executeDecoder(long handle, int[] context) {
            return new float[512];
        }

        @Implementation
        protected static synchronized int[] executeJoiner(long handle, float[] encoderFrame, float[] decoderOut) {
            if (encoderFrame[0] > -10f && next < script.length) {
                return new int[]{script[next++], 900};
            }
            return new int[]{0, 0};
        }
    }
}
