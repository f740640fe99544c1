/*
 * Checks two results. A preparation frame sent to the TFT plugin must end up in a JSON match file
 * under files/memory/short_matches. A final rank submitted through an OrchestrationHostImpl must
 * be broadcast as a review update carrying that rank. The plugin is started by package name and
 * given the host through onEvent before any frame. Both results are polled for up to 200 × 25 ms =
 * 5 s, because the file and the broadcast arrive after the calls return.
 */
package com.cyrato.gameskill.tft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyrato.gameskill.service.OrchestrationHostImpl;

import unnamed.PlayerState;
import unnamed.PluginRegistry;
import unnamed.TftPlugin;
import unnamed.TftReviewBroadcaster;

@RunWith(RobolectricTestRunner.class)
public class TftMatchMemoryTest {

    @After
    public void stopPlugin() {
        PluginRegistry.getInstance().stopActivePlugin();
    }

    /**
     * Lists .json files at any depth below dir; a missing directory gives an empty list instead of
     * letting Files.walk throw.
     */
    private static List<File> matchFiles(File dir) throws Exception {
        if (!dir.exists()) return Collections.emptyList();
        return Files.walk(dir.toPath()).map(java.nio.file.Path::toFile)
                .filter(f -> f.isFile() && f.getName().endsWith(".json")).collect(Collectors.toList());
    }

    /** A preparation frame is kept in the match's memory file, and the final rank updates the review that GameDetailActivity listens for. */
    @Test
    public void prepareSnapshotAndFinalRankReachMemory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginRegistry.getInstance().startPlugin("com.tencent.jkchess", app);
        TftPlugin plugin = (TftPlugin) PluginRegistry.getInstance().getActivePlugin();
        OrchestrationHostImpl host = new OrchestrationHostImpl(app);
        plugin.onEvent(host);
        PlayerState state = new PlayerState("3-2", PlayerState.PREPARATION_PHASE, 6, 4, 30, 16, 0, 0, 90,
                Arrays.asList(new PlayerState.BoardUnit("安妮", 2)), Collections.emptyList(),
                Collections.emptyList(), System.currentTimeMillis());
        plugin.session.dispatchFrame(null, state, "3-2", Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), false, false, false, System.currentTimeMillis());

        File memoryDir = new File(app.getFilesDir(), "memory/short_matches");
        // Polls until a match file appears or about 5 s pass; the assertion below then requires
        // exactly one.
        for (int i = 0; i < 200 && matchFiles(memoryDir).isEmpty(); i++) Thread.sleep(25);
        List<File> files = matchFiles(memoryDir);
        assertEquals(1, files.size());
        String json = new String(Files.readAllBytes(files.get(0).toPath()), "UTF-8");
        assertTrue(json, json.contains("3-2"));

        host.submitFinalRank(3);
        Intent review = null;
        // Each pass idles the main looper so broadcasts posted there are sent, then scans every
        // broadcast so far; the last matching intent is kept.
        for (int i = 0; i < 200 && review == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (TftReviewBroadcaster.ACTION_TFT_REVIEW_UPDATED.equals(sent.getAction())) review = sent;
            }
        }
        assertNotNull(review);
        assertEquals("com.cyrato.gameskill.action.TFT_REVIEW_UPDATED", review.getAction());
        // The default of 0 makes a missing final_rank extra fail the check.
        assertEquals(3, review.getIntExtra("final_rank", 0));
    }
}
