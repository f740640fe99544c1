/*
 * Checks that turning the overlay on while a TFT plugin runs puts a TftPanelView in
 * ActionTracker.projectionView, visible once the main looper has run, and that appending one
 * MessageHistory line adds exactly one adapter item.
 */
package com.cyrato.gameskill.tft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import unnamed.ActionTracker;
import unnamed.MessageHistory;
import unnamed.PluginRegistry;
import unnamed.TftPanelView;

@RunWith(RobolectricTestRunner.class)
public class TftPanelTest {

    /**
     * Releases the overlay before stopping the plugin so ActionTracker state does not carry into
     * the next test.
     */
    @After
    public void tearDown() {
        ActionTracker.release();
        PluginRegistry.getInstance().stopActivePlugin();
    }

    /** While a TFT session runs, the overlay shows the TFT panel, which lists the assistant's new lines. */
    @Test
    public void panelShowsForTftSessionWithNewLines() {
        ShadowSettings.setCanDrawOverlays(true);
        MessageHistory.bindAccount("42");
        PluginRegistry.getInstance().startPlugin("com.riotgames.league.teamfighttactics", RuntimeEnvironment.getApplication());
        ActionTracker.setOverlayMode(true);
        // The message prints what the view actually was when it is not the TFT panel.
        assertTrue(String.valueOf(ActionTracker.projectionView), ActionTracker.projectionView instanceof TftPanelView);
        TftPanelView panel = (TftPanelView) ActionTracker.projectionView;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.views().getRoot().getVisibility());

        int before = panel.adapter.getItemCount();
        MessageHistory.append("tft", "orchestration", "可以买阿狸", true);
        // The new line reaches the adapter only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, panel.adapter.getItemCount());
    }
}
