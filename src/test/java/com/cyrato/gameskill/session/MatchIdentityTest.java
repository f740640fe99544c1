/*
 * Checks how match and session ids are kept or replaced, first through whole service sessions and
 * then on SessionState directly. The static fields lastUsedAt and lastMatchId decide reuse across
 * instances.
 */
package com.cyrato.gameskill.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.service.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MatchIdentityTest {

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SessionRig.reset();
    }

    /** A session restarted soon after keeps its match; after the final rank the next session is a new match. */
    @Test
    public void reconnectKeepsMatchFinishedMatchIsReplaced() {
        ServiceController<MediaProjectionService> first = SessionRig.startSession(SessionRig.DELTA);
        String matchId = MediaProjectionService.getMatchId();
        String sessionId = MediaProjectionService.getSessionId();
        assertTrue(matchId.startsWith("match_"));
        // Destroying the service without a final rank leaves the match open for the next start.
        first.destroy();

        ServiceController<MediaProjectionService> second = SessionRig.startSession(SessionRig.DELTA);
        assertEquals(matchId, MediaProjectionService.getMatchId());
        assertEquals(sessionId, MediaProjectionService.getSessionId());
        // Submitting a final rank ends the match, so the next start must not reuse it.
        MediaProjectionService.currentHost().submitFinalRank(2);
        second.destroy();

        SessionRig.startSession(SessionRig.DELTA);
        assertNotEquals(matchId, MediaProjectionService.getMatchId());
        assertNotEquals(sessionId, MediaProjectionService.getSessionId());
    }

    /** Reuse is for "init" or a reconnect within 5 minutes of last use, and for the same season key only. */
    @Test
    public void reuseWindowAndReasons() {
        SessionState first = new SessionState();
        String matchId = first.getMatchId();

        // 300000 ms minus 2000 puts last use 298 seconds ago, inside the 5-minute window, so the
        // reconnect keeps the id.
        SessionState.lastUsedAt = System.currentTimeMillis() - 5 * 60 * 1000L + 2000L;
        SessionState reconnect = new SessionState();
        reconnect.refresh("network_reconnect");
        assertEquals(matchId, reconnect.getMatchId());

        // Here last use was 301 seconds ago, one second past the window, so a new SessionState
        // gets a new id.
        SessionState.lastUsedAt = System.currentTimeMillis() - 5 * 60 * 1000L - 1000L;
        assertNotEquals(matchId, new SessionState().getMatchId());

        String current = SessionState.lastMatchId;
        SessionState other = new SessionState();
        // A different season key with the init reason still gives a new match.
        other.refreshWith("s17", "init");
        assertNotEquals(current, other.getMatchId());
        SessionState manual = new SessionState();
        // The new_match reason replaces the match even with the same season key.
        manual.refreshWith("s17", "new_match");
        assertNotEquals(other.getMatchId(), manual.getMatchId());
    }

    /** A snapshot stops being current when its match is replaced, and stops being active when it finishes. */
    @Test
    public void snapshotFollowsItsMatch() {
        SessionState state = new SessionState();
        SessionState.Snapshot snapshot = state.snapshot();
        // Finishing alone keeps the same match, so the snapshot stays current while it loses its
        // active state.
        state.markFinished();
        assertTrue(snapshot.isCurrent());
        assertTrue(!snapshot.isActive());
        state.refresh("new_match");
        assertTrue(!snapshot.isCurrent());
        boolean[] ran = {false};
        // The snapshot's match has been replaced, so the task does not run.
        snapshot.runIfCurrent(() -> ran[0] = true);
        assertTrue(!ran[0]);
    }
}
