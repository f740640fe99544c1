package com.cyrato.gameskill.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrato.gameskill.data.local.memory.vo.PlatformDialogueMemoryVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import unnamed.CloudMemoryExtractor;
import unnamed.HeuristicExtractor;
import unnamed.MemoryDatabase;
import unnamed.PlatformMemoryFlow;

/** A chat turn to long-term platform memory. */
@RunWith(RobolectricTestRunner.class)
public class PlatformMemoryFlowTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        MemoryTestSupport.reset();
        MemoryTestSupport.signIn(42L, "token-42");
        // The sync the turn enqueues goes to the stand-in on this machine.
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        MemoryTestSupport.reset();
        backend.stop();
        System.clearProperty("gameskill.backend");
    }

    @Test
    public void aTurnIsStoredMaskedAndNoVectorMemoryIsMade() throws Exception {
        MemoryTestSupport.observeTftSession("projection_session_s18_a");

        PlatformMemoryFlow.enqueueTurn(MemoryTestSupport.app(), "general",
                "记住我的手机号是13812345678，我喜欢玩法师阵容", "好的，记住了", false, "local_rtc", 6);
        MemoryTestSupport.drain(PlatformMemoryFlow.platformWriteExecutor);

        try (MemoryDatabase db = MemoryDatabase.open3(MemoryTestSupport.app())) {
            List rows = db.findRecentDialogue("42", "projection_session_s18_a", 10);
            assertEquals(2, rows.size());
            PlatformDialogueMemoryVO user = (PlatformDialogueMemoryVO) rows.get(0);
            assertEquals("user", user.getRole());
            assertEquals("记住我的手机号是[手机号]，我喜欢玩法师阵容", user.getContent());
            assertEquals("g=jinchanchan;m=s18;s=gameplay", user.getScopeId());
            // The personal-fact phrases (IntentPhrases) are blank and the extraction waits for the
            // session's end, so no preference or core memory is written.
            assertTrue(db.findPrefs("42", null, 10).isEmpty());
            assertTrue(db.findCoreMemories("42", null, 10).isEmpty());
        }
        List<WorkInfo> sync = WorkManager.getInstance(MemoryTestSupport.app())
                .getWorkInfosByTag("memory_sync_reason:platform_memory_write").get();
        assertFalse(sync.isEmpty());
    }

    @Test
    public void sensitiveDataIsMasked() {
        assertEquals("电话[手机号] 身份证[身份证号] 卡[银行卡号] 邮箱[邮箱] [密码]",
                HeuristicExtractor.maskSensitive("电话13812345678 身份证11010519491231002X 卡6222020200112233445 "
                        + "邮箱ab.c@qq.com 密码：abc123"));
        // Eleven digits inside a longer number are not a phone number, and a short id is no card.
        assertEquals("单号9138123456780", HeuristicExtractor.maskSensitive("单号9138123456780"));
        assertEquals("[银行卡号]", HeuristicExtractor.maskSensitive("1381234567800001"));
    }

    /** A cloud extraction reply whose "core" is text rather than a list still yields its preference candidates. */
    @Test
    public void nonArrayCoreGivesNoCoreFactsAndKeepsPrefs() {
        CloudMemoryExtractor.ExtractionResult result = new CloudMemoryExtractor().parseExtraction(
                "{\"core\":\"无\",\"pref\":[{\"text\":\"喜欢法师阵容\"}]}");
        assertTrue(result.core.isEmpty());
        assertEquals(1, result.prefs.size());
        assertEquals("喜欢法师阵容", result.prefs.get(0).text);
    }
}
