/*
 * Runs turns through LocalRtcManager against voice.cloud with one fault switched on per test: an
 * LLM error mid-stream, a TTS failure, a TTS body that is not JSON under the Chinese UI, a
 * signed-out Chinese UI, and a stop during playback. runTextTurn submits a text turn and waits
 * both for the listener to finish and for no reply to be in progress. It then returns the reported
 * error or null, and the tests match that error by its message text.
 */
package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.rtczipformer.LocalRtcManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CloudConfigManager;
import unnamed.UserStore;


@RunWith(RobolectricTestRunner.class)
public class CloudPipelineTest {
    private VoiceTestSupport voice;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        voice.close();
    }

    private Throwable runTextTurn(String text) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicBoolean finished = new AtomicBoolean();
        // Submission must be accepted before the turn is awaited.
        assertTrue(LocalRtcManager.submitTextTurn(voice.app, text, new LocalRtcManager.TextTurnListener() {
            @Override
            public void onUserText(String userText) {
            }

            @Override
            public void onReply(String replyText) {
            }

            @Override
            public void onCompleted() {
                finished.set(true);
            }

            @Override
            public void onFailed(Throwable error) {
                // The error is stored before finished is set, so a reader that sees finished also
                // sees the error.
                failure.set(error);
                finished.set(true);
            }
        }));
        VoiceTestSupport.await("the turn", finished::get);
        // The listener's completion alone is not enough: the helper returns only once no reply is
        // in progress either.
        VoiceTestSupport.await("the turn's end", () -> !LocalRtcManager.isReplyInProgress());
        return failure.get();
    }

    @Test
    public void llmErrorMidStreamFailsTheTurn() throws Exception {
        voice.cloud.failLlmMidStream = true;
        assertTrue(runTextTurn("这局怎么打") != null);
        // Voice interaction may end shortly after the failure, so it is polled for up to 100 × 20
        // ms = 2 s before the check.
        for (int i = 0; i < 100 && LocalRtcManager.isVoiceInteractionActive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(LocalRtcManager.isVoiceInteractionActive());
    }

    @Test
    public void ttsFailureFailsTheTurn() throws Exception {
        voice.cloud.failTts = true;
        Throwable failure = runTextTurn("这局怎么打");
        assertTrue(String.valueOf(failure), failure != null && failure.getMessage().contains("Cartesia error"));
    }

    @Test
    public void doubaoTtsBodyThatIsNotJsonFailsTheTurn() throws Exception {
        // The cached config and the zh UI language must both be in place before the turn starts.
        CloudConfigManager.cachedConfig = VoiceTestSupport.config(true);
        voice.app.getSharedPreferences("gameSkill", Context.MODE_PRIVATE).edit().putString("app_ui_language", "zh").commit();
        voice.cloud.ttsNotJson = true;
        Throwable failure = runTextTurn("这局怎么打");
        assertTrue(String.valueOf(failure), failure != null && failure.getMessage().contains("parse Doubao TTS response failed"));
    }

    @Test
    public void signedOutTurnFailsAsNeedingLogin() throws Exception {
        // The Chinese UI asks the backend LLM proxy, which needs the login.
        voice.app.getSharedPreferences("gameSkill", Context.MODE_PRIVATE).edit().putString("app_ui_language", "zh").commit();
        UserStore.getInstance().clearSession();
        Throwable failure = runTextTurn("这局怎么打");
        assertTrue(String.valueOf(failure), failure != null && failure.getMessage().contains("needs a login"));
    }

    @Test
    public void stopDuringPlaybackCutsTheSpeech() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        LocalRtcManager.speakDefault(voice.app, "这是一段很长的播报内容，用来测试播放途中停止。", new LocalRtcManager.TtsPlaybackCallback() {
            @Override
            public void onFirstAudio(long ttfaMs) {
                // Stopping on the first audio chunk cuts playback right after it begins.
                LocalRtcManager.stopExternalTts("test");
            }

            @Override
            public void onPlaybackDone(long totalPlayedMs) {
                done.set(true);
            }
        });
        assertFalse(done.get());
        // full is the size of synthesizing the whole spoken text at 24000; a speaker count above 0
        // but below it shows that playback began and was cut.
        long full = voice.cloud.synthesize(voice.cloud.spokenTexts.get(0), 24000).length;
        assertTrue(voice.speakerBytes.get() > 0 && voice.speakerBytes.get() < full);
    }
}
