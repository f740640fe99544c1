package com.cyrato.gameskill.delta;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class DeltaSmokeScratchTest {
    @Test
    public void smoke() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DeltaPlugin plugin = new DeltaPlugin(RuntimeEnvironment.getApplication());
        RecordingHost host = new RecordingHost();
        plugin.onEvent(host);
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        plugin.recycle(frame);
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("SPOKEN " + host.spoken + " PROMPTS " + host.prompts);
        MarkupFormatter r = plugin.getTelemetry();
        System.out.println("RESP " + r);
    }
}
