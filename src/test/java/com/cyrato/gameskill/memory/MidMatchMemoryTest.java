/*
 * These tests follow how a match's short-memory file becomes a finished review. Snapshots are
 * saved to the file store, recordFinalRank marks the match finished with its rank, and the review
 * is then found through ReviewScope and loadLatestSummary. A second test drives
 * MidMatchSummaries.summarizeWith with a stubbed cloud function to show which replies are kept,
 * refused or rejected, depending on match status and JSON content. Each test signs in a fresh user
 * on a local BackendServer that is stopped afterwards.
 */
package com.cyrato.gameskill.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.service.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import backend.Accounts;
import backend.BackendServer;
import unnamed.MidMatchMemoryStore;
import unnamed.MidMatchSummaries;
import unnamed.ReviewScope;
import unnamed.ShortMatchMemoryStore;
import unnamed.ShortMemoryFileStoreFactory;

/** Mid-match summaries, the final rank and the review that GameDetailActivity reads. */
@RunWith(RobolectricTestRunner.class)
public class MidMatchMemoryTest {
    private BackendServer backend;
    private String userId;

    @Before
    public void setUp() throws Exception {
        MemoryTestSupport.reset();
        backend = BackendServer.start();
        Accounts.User user = backend.accounts.createUser();
        userId = String.valueOf(user.id);
        MemoryTestSupport.signIn(user.id, backend.accounts.login(user, "sms", false, true).get("accessToken").getAsString());
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("gameskill.backend");
    }

    @Test
    public void theFinalRankFinishesTheMatchAndSavesItsReview() {
        String scopeId = MemoryTestSupport.observeTftSession("projection_session_s18_b");
        // The season key comes from SessionState and is also passed to recordFinalRank and
        // findMatch, so all three address the same match file.
        String season = SessionState.currentStateKey();
        ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(MemoryTestSupport.app());
        store.saveSnapshot(scopeId, season, "match_1", "projection_session_s18_b", userId, snapshot("3-2", 7, 30, 56));
        // The later of the two snapshots is at stage 4-1, and the review title is expected to
        // mention that stage rather than 3-2.
        store.saveSnapshot(scopeId, season, "match_1", "projection_session_s18_b", userId, snapshot("4-1", 8, 12, 33));

        // Rank 3 is recorded against the same session, match, season and scope as the snapshots.
        MidMatchMemoryStore.recordFinalRank(MemoryTestSupport.app(), 3, userId, "projection_session_s18_b",
                "match_1", season, scopeId);

        ShortMatchMemoryFileVO file = store.findMatch(scopeId, season, "match_1");
        assertEquals("finished", file.getStatus());
        assertEquals(Integer.valueOf(3), file.getFinalRank());
        // The review is looked up by the game package alone, which reaches the scope set by the
        // observed session.
        MidMatchSummaryVO review = ReviewScope.of(MemoryTestSupport.app(), "com.tencent.jkchess").load(MemoryTestSupport.app());
        assertNotNull(review);
        assertEquals("match_1", review.getMatchId());
        assertEquals(Integer.valueOf(3), review.getFinalRank());
        assertTrue(review.getSummary().getSummaryTitle(), review.getSummary().getSummaryTitle().contains("4-1"));
        // The latest summary is the one just saved, so both lookups agree on match_1.
        assertEquals(review.getMatchId(), MidMatchMemoryStore.loadLatestSummary(MemoryTestSupport.app()).getMatchId());
    }

    @Test
    public void aCloudSummaryIsKeptOnlyOnceTheMatchHasFinished() {
        ShortMatchMemoryFileVO memory = new ShortMatchMemoryFileVO();
        memory.setStatus("active");
        AtomicInteger calls = new AtomicInteger();
        // The end-of-match words are blank, so every reply for a running match
        // counts as terminal language: it is refused and not retried.
        String reply = "{\"summaryTitle\":\"稳住经济\",\"summaryText\":\"四法师成型\",\"mainLineup\":\"法师\","
                + "\"mainTraits\":[\"法师\"],\"keyDecisions\":[],\"mistakes\":[],\"highlights\":[],\"nextGameSuggestions\":[]}";

        MidMatchSummaries.SummaryResult active = MidMatchSummaries.summarizeWith(memory, "u", "m", "s18", "auto", "",
                (system, user) -> { calls.incrementAndGet(); return reply; });
        assertNull(active.summary);
        assertEquals("active_match_terminal_language", active.reason);
        assertEquals(1, calls.get());

        // Finishing the match and setting rank 2 lets the same reply through; the rank on the
        // result comes from the memory file, since the reply has no rank field.
        memory.setStatus("finished");
        memory.setFinalRank(2);
        MidMatchSummaries.SummaryResult finished = MidMatchSummaries.summarizeWith(memory, "u", "m", "s18", "session_end", "",
                (system, user) -> reply);
        assertEquals("稳住经济", finished.summary.getSummary().getSummaryTitle());
        // The reply's mainLineup becomes the name of the fielded comp.
        assertEquals("法师", finished.summary.getSummary().getFieldedComp().getName());
        assertEquals(Integer.valueOf(2), finished.summary.getFinalRank());

        // An empty summaryTitle with the other fields missing fails validation even for a finished
        // match.
        MidMatchSummaries.SummaryResult broken = MidMatchSummaries.summarizeWith(memory, "u", "m", "s18", "session_end", "",
                (system, user) -> "{\"summaryTitle\":\"\"}");
        assertEquals("invalid_or_incomplete_json", broken.reason);
    }

    /**
     * Only stage, level, gold and hp are set; every other snapshot field keeps its default.
     */
    private static ShortMatchMemorySnapshotVO snapshot(String stage, int level, int gold, int hp) {
        ShortMatchMemorySnapshotVO snapshot = new ShortMatchMemorySnapshotVO();
        snapshot.setStage(stage);
        snapshot.setLevel(level);
        snapshot.setGold(gold);
        snapshot.setHp(hp);
        return snapshot;
    }
}
