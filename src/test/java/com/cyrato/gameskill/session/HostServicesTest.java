/*
 * Checks the OrchestrationHostImpl that a started session creates: the plugin holds it, its speech
 * and reply requests obey the FeatureSwitches settings, and once it is closed it drops callbacks
 * and queued work. Callbacks are recorded into one ordered list of prefixed strings, so a single
 * equality check shows which requests reported what, and in what order.
 */
package com.cyrato.gameskill.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.service.OrchestrationHostImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import unnamed.DeltaPlugin;
import unnamed.FeatureSwitches;
import unnamed.FrameData;
import unnamed.PluginRegistry;

@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every callback made by speech and reply; each entry is a prefix followed by the
     * status, code or answer.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SessionRig.reset();
    }

    private FrameData.SpeechCallback speech() {
        return new FrameData.SpeechCallback() {
            @Override public void onStatus(String status) { events.add("status:" + status); }
            @Override public void onFailure(String code, String message) { events.add("failure:" + code); }
            @Override public void onResult(String answer) { events.add("result:" + answer); }
        };
    }

    private FrameData.SpeechListener reply() {
        return new FrameData.SpeechListener() {
            @Override public void onReply(String answer) { events.add("reply:" + answer); }
            @Override public void onError(String code, String message) { events.add("error:" + code); }
        };
    }

    /**
     * The session creates the host and hands it to the plugin; the host answers the plugin's requests by the
     * user's settings, and runs work only for the match it was asked in.
     */
    @Test
    public void sessionHandsHostToPluginWhichServesIt() throws Exception {
        SessionRig.startSession(SessionRig.DELTA);
        OrchestrationHostImpl host = MediaProjectionService.currentHost();
        DeltaPlugin plugin = (DeltaPlugin) PluginRegistry.getInstance().getActivePlugin();
        // The plugin's orchestrator returns the host itself as its settings source.
        assertSame(host, plugin.orchestrator.getSettings());

        FeatureSwitches.setProactiveTipsEnabled(app, false);
        assertFalse(host.speakProactive("注意左侧", speech()));
        assertFalse(host.requestReply("推荐路线", reply()));
        FeatureSwitches.setProactiveTipsEnabled(app, true);
        FeatureSwitches.setLlmTtsEnabled(app, false);
        assertFalse(host.requestStreamingReply("推荐路线", reply()));
        assertFalse(host.prewarmLocalLlm("test"));
        assertFalse(host.isSpeechBusy());
        // Only the three refused requests report; prewarmLocalLlm and isSpeechBusy add no entry,
        // and each of the two disabled switches gives its own code.
        assertEquals(List.of("failure:proactive_tips_disabled", "error:proactive_tips_disabled",
                "error:llm_tts_disabled"), events);

        CountDownLatch ran = new CountDownLatch(1);
        // The latch is counted down wherever the host runs the task; await allows 5 seconds, so a
        // task that is not run by then fails the test.
        host.runWhenCurrent(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    /** Once the session is closed, callbacks of requests made for it are dropped and queued work does not run. */
    @Test
    public void staleCallbacksAreDropped() throws Exception {
        SessionRig.startSession(SessionRig.DELTA);
        OrchestrationHostImpl host = MediaProjectionService.currentHost();
        // With tips off, speakProactive and requestReply would report failures, as in the test
        // above, so an empty list shows that the closed host dropped them.
        FeatureSwitches.setProactiveTipsEnabled(app, false);
        host.close();
        host.speakProactive("注意左侧", speech());
        host.requestReply("推荐路线", reply());
        // A one-element array lets the lambda set a flag.
        boolean[] ran = {false};
        host.runWhenCurrent(() -> ran[0] = true);
        // Gives any queued task 300 ms to run before the checks.
        Thread.sleep(300);
        assertTrue(events.isEmpty());
        assertFalse(ran[0]);
        // Restores the switch; this line is reached only if the assertions pass.
        FeatureSwitches.setProactiveTipsEnabled(app, true);
    }
}
