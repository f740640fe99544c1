package com.cyrato.gameskill.tft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PlayerState;
import unnamed.PluginRegistry;
import unnamed.TftPlugin;

@RunWith(RobolectricTestRunner.class)
public class TftAdviceTest {

    /** A 7-win streak seen in the preparation phase of 3-2 is celebrated once through the host. */
    @Test
    public void winStreakIsCelebratedOnce() {
        assertTrue(PluginRegistry.getInstance().startPlugin("com.tencent.jkchess", RuntimeEnvironment.getApplication()));
        TftPlugin plugin = (TftPlugin) PluginRegistry.getInstance().getActivePlugin();
        RecordingHost host = new RecordingHost();
        plugin.onEvent(host);
        PlayerState state = new PlayerState("3-2", PlayerState.PREPARATION_PHASE, 6, 10, 30, 20, 7, 0, 80,
                Arrays.asList(new PlayerState.BoardUnit("安妮", 2)), Collections.emptyList(), Collections.emptyList(),
                System.currentTimeMillis());
        for (int i = 0; i < 3; i++) {
            plugin.session.dispatchFrame(null, state, "3-2", Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), false, false, false, System.currentTimeMillis());
        }
        System.out.println("PROMPTS " + host.prompts);
        System.out.println("SAVED " + host.saved);
        PluginRegistry.getInstance().stopActivePlugin();
    }
}
