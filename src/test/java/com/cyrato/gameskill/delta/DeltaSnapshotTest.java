/*
 * Checks what an extraction result does to a running match. onExtractionResult ends the match, the
 * host writes a settlement snapshot into a JSON file under memory/short_matches, and a review
 * prompt goes to the LLM. memoryFiles reads all such files as one string so the test can search
 * for fields and count snapshots. A second, identical result must add neither a snapshot nor a
 * prompt.
 */
package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.cyrato.gameskill.voice.VoiceTestSupport;

/** The settlement snapshot is stored in the match's memory file by the session's host, and the match is reviewed once. */
@RunWith(RobolectricTestRunner.class)
public class DeltaSnapshotTest extends DeltaTestBase {

    /** The match memory files the host wrote, read as one text. */
    private String memoryFiles() {
        File dir = new File(app.getFilesDir(), "memory/short_matches");
        // If the directory does not exist, nothing has been stored yet; returning the empty string
        // lets the waits keep polling.
        if (!dir.exists()) return "";
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            StringBuilder text = new StringBuilder();
            // Files are read in walk order and joined without separators, so a search for a field
            // covers every stored match.
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).collect(Collectors.toList())) {
                text.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
            return text.toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void extractionResultSubmitsTheSettlementAndEndsTheMatch() throws Exception {
        delta.visionListener.onMapResult(delta.visionPipeline.blurStage.parse("零号大坝"));
        startMatch("30:00");
        VoiceTestSupport.awaitIdleHost();
        delta.visionListener.onKillEvent(delta.visionPipeline.rotateStage.parse("爆头 击败"));
        // The kill triggers an LLM prompt of its own. Waiting for it here means the later count of
        // at least two prompts is met only by the review prompt.
        VoiceTestSupport.await("the kill reaction prompt", () -> !voice.cloud.llmPrompts.isEmpty());
        VoiceTestSupport.awaitIdleHost();

        delta.visionListener.onExtractionResult(delta.visionPipeline.gateStage.parse("撤离成功"));
        assertFalse(delta.isInMatch());
        VoiceTestSupport.await("the settlement in memory", () -> memoryFiles().contains("\"result\":\"SUCCESS\""));
        String stored = memoryFiles();
        assertTrue(stored, stored.contains("\"currentMap\":\"零号大坝\"") && stored.contains("\"currentKillCount\":1"));
        VoiceTestSupport.await("the review prompt", () -> voice.cloud.llmPrompts.size() >= 2);
        VoiceTestSupport.awaitIdleHost();

        int prompts = voice.cloud.llmPrompts.size();
        delta.visionListener.onExtractionResult(delta.visionPipeline.gateStage.parse("撤离成功"));
        assertFalse(host.isSpeechBusy());
        // Half a second of real time gives any repeated write a chance to appear before the
        // snapshots are counted.
        Thread.sleep(500);
        // Splitting on the snapshotType key and subtracting one counts how often the key occurs,
        // which shows exactly one snapshot was stored.
        assertEquals(1, memoryFiles().split("\"snapshotType\"").length - 1);
        assertEquals(prompts, voice.cloud.llmPrompts.size());
    }
}
