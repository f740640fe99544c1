/*
 * These tests launch AssetPreparationActivity under Robolectric and check that it hands off to
 * LoginActivity whether the device is supported, unsupported, or unable to reach the catalog
 * server. ModelTestEnv supplies the app, the device settings and a local server whose catalog
 * request count can be read, and it is closed after each test. Background work is awaited by
 * polling with short sleeps.
 */
package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyrato.gameskill.modeldownload.CatalogStore;
import com.cyrato.gameskill.modeldownload.DeviceSupport;
import com.cyrato.gameskill.modeldownload.QnnRuntimes;
import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AssetPreparationStartTest {

    private final ModelTestEnv env = new ModelTestEnv();

    @After
    public void tearDown() {
        env.close();
    }

    /** On a supported phone the launcher stages the bundled QNN runtime, prefetches the catalog and opens login. */
    @Test
    public void supportedDevicePrefetchesCatalogAndMovesOn() throws Exception {
        env.supportedPhone().startServer();

        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(QnnRuntimes.isRuntimeInstalled(env.app, DeviceSupport.detectSupport(env.app)));
        CatalogStore store = new CatalogStore(env.app);
        // Polls up to 200 times at 25 ms, about five seconds, until the catalog index has been
        // filled in the background.
        for (int i = 0; i < 200 && store.indexCatalog().isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(new HashSet<>(Arrays.asList("zipformer", "whisper", "melotts", "qwen3")),
                store.indexCatalog().keySet());
    }

    /** An unsupported phone skips the prefetch; an unreachable catalog is only logged. Both move on to login. */
    @Test
    public void unsupportedDeviceOrUnreachableCatalogStillMovesOn() throws Exception {
        // This memory size together with chip model SM8550 gets no prefetch: no catalog request
        // arrives within 300 ms.
        env.supportedDevice(2048 * ModelTestEnv.MIB).startServer();
        ShadowBuild.setSystemOnChipModel("SM8550");
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        Thread.sleep(300);
        assertEquals(0, env.routes.catalogRequests.get());

        ShadowBuild.setSystemOnChipModel("SM8850");
        // With the server stopped, the catalog fetch cannot connect, yet the activity still moves
        // on to login and nothing is indexed.
        env.server.stop();
        env.server = null;
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        Thread.sleep(300);
        assertTrue(new CatalogStore(env.app).indexCatalog().isEmpty());
    }

    private Intent launch() throws InterruptedException {
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        Intent next = null;
        // Idles the main looper on each round so posted work runs, polling up to 200 times at 25
        // ms for the next started activity; the test fails if none appears.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(env.app).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }
}
