package com.cyrato.gameskill.session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        ShadowSettings.setCanDrawOverlays(true);
        System.out.println("PROBE readiness=" + com.cyrato.gameskill.modeldownload.ModelReadiness.checkReadiness(RuntimeEnvironment.getApplication()).state);
        try {
            new unnamed.DeltaPlugin(RuntimeEnvironment.getApplication());
            System.out.println("PROBE delta ok");
        } catch (Throwable t) { t.printStackTrace(System.out); }
        android.app.Activity a = SessionRig.pressStart(SessionRig.DELTA);
        System.out.println("PROBE toast=" + ShadowToast.getTextOfLatestToast() + " plugin=" + unnamed.PluginRegistry.getInstance().getActivePlugin());
        System.out.println("PROBE next=" + org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
    }
}
