package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.example.rtczipformer.IsolatedMeloTtsService;
import com.example.rtczipformer.LocalRtcManager;
import com.example.rtczipformer.StreamingTtsPlayer;

import device.ShadowZipformer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import unnamed.RtcManager;

/** The on-device pipeline of a supported SoC: Zipformer ASR, cloud LLM, Melo TTS in its isolated service. */
@RunWith(RobolectricTestRunner.class)
public class LocalPipelineTest {
    private VoiceTestSupport voice;
    private String transcript;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
        transcript = new String(VoiceTestSupport.readResource("voice/question.txt"), StandardCharsets.UTF_8).trim();
        ShadowBuild.setSystemOnChipModel("SM8850");
        // The microphone plays voice/question.wav; what it says is the text beside it.
        ShadowZipformer.transcript = transcript;
        StringBuilder tokens = new StringBuilder("<blk> 0\n");
        for (int i = 0; i < transcript.length(); i++) {
            tokens.append(transcript.charAt(i)).append(' ').append(i + 1).append('\n');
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
        assertTrue(voice.speakerBytes.get() > 0);
        assertFalse(voice.cloud.requests.contains("WS /v1/listen"));
        assertTrue(voice.cloud.spokenTexts.isEmpty());
        RtcManager.stopPipeline();
    }

    /** A Melo start-up failure in the service (its model file is empty) comes back over the Messenger as the caller's error. */
    @Test
    public void meloInitFailureReachesThePreload() throws Exception {
        install("tts/melo.64_bit.qnn_v2.44.0.qnn", "");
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

    /** A decimal number in a Chinese reply handed to Melo stays one number instead of being cut by a sentence stop. */
    @Test
    public void decimalNumberInChineseTextStaysWhole() {
        assertEquals("冷却还剩3.5秒。", StreamingTtsPlayer.normalizeText("冷却还剩3.5秒."));
    }
}
