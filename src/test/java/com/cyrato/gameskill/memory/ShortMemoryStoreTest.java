/*
 * These tests drive ShortMemoryStore and the file store from ShortMemoryFileStoreFactory. A turn
 * goes into the current match file and is read back as recent messages. Finishing a match prunes
 * old match files by count, age and status. A file that no longer parses is moved aside, and the
 * match restarts empty. Files are aged by setting their last-modified time, and reset before each
 * test clears the cached store and session.
 */
package com.cyrato.gameskill.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryDialogVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import unnamed.ShortMatchMemoryStore;
import unnamed.ShortMemoryFileStoreFactory;
import unnamed.ShortMemoryStore;

/** Short-term dialog memory, and the per-match memory files and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ShortMemoryStoreTest {
    /**
     * One day in milliseconds, used to age files.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        MemoryTestSupport.reset();
    }

    @Test
    public void aTurnIsWrittenToTheMatchFileAndReadBackAsRecentMessages() {
        // After reset no match has been observed, so the turn goes to whatever scope
        // ShortMemoryStore.currentScope reports, which the test reads back below.
        ShortMemoryStore.appendTurnForCurrent(MemoryTestSupport.app(), "general", "我想玩法师阵容", "可以先凑四法师");

        // Asks for up to 40 messages; the single turn yields two, the user line first and then the
        // reply.
        List messages = ShortMemoryStore.readRecentMessages(MemoryTestSupport.app(), 40);
        assertEquals(2, messages.size());
        assertEquals("user", ((DialogMessageVO) messages.get(0)).getRole());
        assertEquals("我想玩法师阵容", ((DialogMessageVO) messages.get(0)).getContent());
        assertEquals("可以先凑四法师", ((DialogMessageVO) messages.get(1)).getContent());
        ShortMemoryStore.ShortMemoryScope scope = ShortMemoryStore.currentScope();
        ShortMatchMemoryFileVO file = ShortMemoryFileStoreFactory.get(MemoryTestSupport.app())
                .findMatch(scope.scopeId, scope.season, scope.matchId);
        assertEquals(2, file.getRecentDialog().size());
    }

    @Test
    public void pruningKeepsTheNewestHundredOrThoseUnderThirtyDaysAndDropsStaleOpenFiles() throws Exception {
        ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(MemoryTestSupport.app());
        long now = System.currentTimeMillis();
        // Creates 103 summarized files aged ten days, each one second newer than the one before,
        // so m0 is the oldest.
        for (int i = 0; i < 103; i++) {
            summarized(store, "m" + i);
            file(store, "m" + i).setLastModified(now - 10 * DAY + i * 1000L);
        }
        // Finishing a match, here with rank 2, is what runs the pruning checked below.
        store.finishMatch("scope", "s18", "first", "sess", "u1", 2);
        // Beyond the newest 100 but under 30 days old: all kept.
        for (int i = 0; i < 103; i++) {
            assertTrue("m" + i, file(store, "m" + i).exists());
            // m0 is the oldest; now all are older than 30 days.
            file(store, "m" + i).setLastModified(now - 40 * DAY + i * 1000L);
        }
        // These two files are never marked finished; one is eight days old and the other six, so
        // the open-file age limit must fall between them.
        store.appendDialogs("scope", "s18", "open_stale", "sess", "u1", Collections.singletonList(dialog("旧的")));
        file(store, "open_stale").setLastModified(now - 8 * DAY);
        store.appendDialogs("scope", "s18", "open_fresh", "sess", "u1", Collections.singletonList(dialog("新的")));
        file(store, "open_fresh").setLastModified(now - 6 * DAY);

        // Every file is now 40 days old, so of the 103 summarized files the three oldest, m0 to
        // m2, are removed and the newest 100 remain; the eight-day open file is removed and the
        // six-day one stays.
        store.finishMatch("scope", "s18", "last", "sess", "u1", 4);

        for (int i = 0; i < 3; i++) {
            assertFalse("m" + i, file(store, "m" + i).exists());
        }
        for (int i = 3; i < 103; i++) {
            assertTrue("m" + i, file(store, "m" + i).exists());
        }
        assertFalse(file(store, "open_stale").exists());
        assertTrue(file(store, "open_fresh").exists());
        // The newly finished match keeps its rank of 4 after pruning.
        assertEquals(Integer.valueOf(4), store.findMatch("scope", "s18", "last").getFinalRank());
    }

    @Test
    public void aBrokenFileIsQuarantinedAndTheMatchStartsAfresh() throws Exception {
        ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(MemoryTestSupport.app());
        store.appendDialogs("scope", "s18", "m1", "sess", "u1", Collections.singletonList(dialog("第一句")));
        // Overwrites the match file with invalid JSON.
        Files.write(file(store, "m1").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));

        // Reading the unparsable file returns null and leaves it renamed with a .broken suffix in
        // the same folder.
        assertNull(store.findMatch("scope", "s18", "m1"));
        File broken = new File(file(store, "m1").getParentFile(), "m1.json.broken");
        assertTrue(broken.exists());

        // Appending again starts a new file holding only the new line; the earlier line is not
        // recovered.
        ShortMatchMemoryFileVO fresh = store.appendDialogs("scope", "s18", "m1", "sess", "u1",
                Collections.singletonList(dialog("第二句")));
        assertEquals(1, fresh.getRecentDialog().size());
        assertNotNull(store.findMatch("scope", "s18", "m1"));
    }

    /**
     * Takes a match through append, finish and the summarized status, the state given to every
     * file the pruning test counts.
     */
    private static void summarized(ShortMatchMemoryStore store, String matchId) {
        store.appendDialogs("scope", "s18", matchId, "sess", "u1", Collections.singletonList(dialog("对局 " + matchId)));
        store.markMatchFinished("scope", "s18", matchId, "sess", "u1");
        store.updateSummaryStatus("scope", "s18", matchId, "sess", "u1", "summarized");
    }

    private static File file(ShortMatchMemoryStore store, String matchId) {
        // The path the store uses for a match file; the file may not exist.
        return store.resolveMatchFile("scope", "s18", matchId);
    }

    private static ShortMatchMemoryDialogVO dialog(String text) {
        ShortMatchMemoryDialogVO dialog = new ShortMatchMemoryDialogVO();
        dialog.setRole("user");
        dialog.setContent(text);
        return dialog;
    }
}
