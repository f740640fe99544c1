package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.GameStats;
import unnamed.ResultCode;

/** The settlement snapshot goes to the host's submitDeltaSnapshot, and the match is reviewed once. */
@RunWith(RobolectricTestRunner.class)
public class DeltaSnapshotTest extends DeltaTestBase {

    @Test
    public void extractionResultSubmitsTheSettlementAndEndsTheMatch() {
        delta.visionListener.onMapResult(delta.visionPipeline.blurStage.parse("零号大坝"));
        startMatch("30:00");
        delta.visionListener.onKillEvent(delta.visionPipeline.rotateStage.parse("爆头 击败"));

        delta.visionListener.onExtractionResult(delta.visionPipeline.gateStage.parse("撤离成功"));
        GameStats saved = (GameStats) host.snapshots.get(host.snapshots.size() - 1);
        assertEquals(ResultCode.SUCCESS, saved.getMatchResult());
        assertEquals("零号大坝", saved.getCurrentMap());
        assertEquals(1, saved.getCurrentKillCount());
        assertFalse(delta.isInMatch());
        assertTrue(host.prompts.size() >= 2);

        int submitted = host.snapshots.size();
        int prompts = host.prompts.size();
        delta.visionListener.onExtractionResult(delta.visionPipeline.gateStage.parse("撤离成功"));
        assertEquals(submitted, host.snapshots.size());
        assertEquals(prompts, host.prompts.size());
    }
}
