/*
 * These tests run MemorySyncWorker and MemoryCleanupWorker against a BackendServer started locally
 * with a fresh user and token. Afterwards they inspect the app's memory database file with
 * read-only SQL and the sync cursor in SharedPreferences. Other devices' writes are posted
 * straight to the server's insert endpoint by insertRemote, while local writes go through
 * MemoryDatabase.open3, so each test can prepare both sides before calling doWork. setUp resets
 * shared state before signing in, and tearDown resets it again, stops the server and clears the
 * gameskill.backend property.
 */
package com.cyrato.gameskill.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrato.gameskill.data.local.memory.MemoryCleanupWorker;
import com.cyrato.gameskill.data.local.memory.MemorySyncWorker;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDialogueMemoryVO;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import backend.Accounts;
import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.MatchCodec;
import unnamed.MemoryDatabase;
import unnamed.UserStore;

/** The memory sync worker against the backend stand-in, and the cleanup worker. */
@RunWith(RobolectricTestRunner.class)
public class MemoryWorkersTest {
    private BackendServer backend;
    private String userId;
    private String token;

    @Before
    public void setUp() throws Exception {
        MemoryTestSupport.reset();
        // The token returned by the server's login is the same one signed in locally, so the
        // worker's requests are accepted until the tokens are revoked.
        backend = BackendServer.start();
        Accounts.User user = backend.accounts.createUser();
        userId = String.valueOf(user.id);
        token = backend.accounts.login(user, "sms", false, true).get("accessToken").getAsString();
        MemoryTestSupport.signIn(user.id, token);
    }

    @After
    public void tearDown() {
        MemoryTestSupport.reset();
        backend.stop();
        System.clearProperty("gameskill.backend");
    }

    @Test
    public void syncPullsOtherDevicesRecordsAndUploadsTheOutboxOnTheSchedulesAppSets() throws Exception {
        // 900000 ms is 15 * 60 * 1000, the periodic sync interval; the assertion that follows
        // shows that work tagged memory_sync_reason:app_start is also enqueued.
        assertEquals(15 * 60 * 1000L, MemoryTestSupport.periodOf("memory_sync_periodic"));
        assertFalse(WorkManager.getInstance(MemoryTestSupport.app())
                .getWorkInfosByTag("memory_sync_reason:app_start").get().isEmpty());
        insertRemote("core", "core:other:1", 0, "用户主玩金铲铲");
        try (MemoryDatabase db = MemoryDatabase.open3(MemoryTestSupport.app())) {
            // This local review is the record the worker uploads; the revision check below reads
            // it back from the server.
            db.upsertMidMatchSummary(review("match_9"));
        }

        ListenableWorker.Result result = MemoryTestSupport.worker(MemorySyncWorker.class).doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        // The remote core record lands in platform_core_memory, and no outbox row is left in any
        // state other than SENT.
        assertEquals(1, count("SELECT COUNT(*) FROM platform_core_memory WHERE user_id=? AND text='用户主玩金铲铲'"));
        assertEquals(0, count("SELECT COUNT(*) FROM memory_sync_outbox WHERE user_id=? AND state<>'SENT'"));
        try (MemoryDatabase db = MemoryDatabase.open3(MemoryTestSupport.app())) {
            // The second pull brought back the uploaded review at the server's first revision.
            assertEquals(1, db.currentRevision(userId, "game", "tft", "match_review", MatchCodec.toRecordId("match_9")));
        }
        // The cursor ends at 2, one step for each of the two server records: the remote core
        // insert and the uploaded review.
        assertEquals("2", MemoryTestSupport.app().getSharedPreferences("memory_sync_state", Context.MODE_PRIVATE)
                .getString("cursor_" + userId, null));
    }

    @Test
    public void pullPagesByCursor() throws Exception {
        // After one run the cursor reads 250, one step per record, and all 250 rows have arrived
        // locally.
        for (int i = 0; i < 250; i++) {
            insertRemote("pref", "pref:other:" + i, 0, "偏好" + i);
        }

        assertEquals(ListenableWorker.Result.success(), MemoryTestSupport.worker(MemorySyncWorker.class).doWork());

        assertEquals(250, count("SELECT COUNT(*) FROM platform_pref_memory WHERE user_id=?"));
        assertEquals("250", MemoryTestSupport.app().getSharedPreferences("memory_sync_state", Context.MODE_PRIVATE)
                .getString("cursor_" + userId, null));
        // A cursor the server never issued (410) is dropped and the pull starts over.
        MemoryTestSupport.app().getSharedPreferences("memory_sync_state", Context.MODE_PRIVATE).edit()
                .putString("cursor_" + userId, "999999").commit();
        insertRemote("pref", "pref:other:new", 0, "新偏好");
        assertEquals(ListenableWorker.Result.success(), MemoryTestSupport.worker(MemorySyncWorker.class).doWork());
        // A count of 251 means the restarted pull added the new record once and did not duplicate
        // the 250 records already stored.
        assertEquals(251, count("SELECT COUNT(*) FROM platform_pref_memory WHERE user_id=?"));
    }

    @Test
    public void aRevisionConflictIsRequeuedWithTheServersRevisionAndSentOnTheNextRun() throws Exception {
        // The record id is derived from the match id, so the remote insert below and the local
        // review address the same server record.
        String recordId = MatchCodec.toRecordId("match_5");
        try (MemoryDatabase db = MemoryDatabase.open3(MemoryTestSupport.app())) {
            db.upsertMidMatchSummary(review("match_5"));
        }
        // Another device wrote the same review first.
        insertRemote("match_review", recordId, 0, "另一台设备的复盘");

        // The remote insert with expected revision 0 put the server at revision 1, so the upload
        // conflicts; the worker returns retry and leaves the row PENDING, with error api_40901 and
        // expected_revision 1 in its payload.
        assertEquals(ListenableWorker.Result.retry(), MemoryTestSupport.worker(MemorySyncWorker.class).doWork());
        assertEquals(1, count("SELECT COUNT(*) FROM memory_sync_outbox WHERE user_id=? AND state='PENDING'"
                + " AND last_error='api_40901' AND payload_json LIKE '%\"expected_revision\":1%'"));

        // The second run sends with expected revision 1, which the server accepts and moves the
        // record to revision 2.
        assertEquals(ListenableWorker.Result.success(), MemoryTestSupport.worker(MemorySyncWorker.class).doWork());
        try (MemoryDatabase db = MemoryDatabase.open3(MemoryTestSupport.app())) {
            assertEquals(2, db.currentRevision(userId, "game", "tft", "match_review", recordId));
        }
    }

    @Test
    public void aRejectedTokenClearsTheSession() throws Exception {
        // Revoking every token makes the worker's next request fail authorization.
        backend.accounts.revokeTokens();

        // The failed run asks for a retry and clears the stored login; the next run, with nobody
        // signed in, returns success.
        assertEquals(ListenableWorker.Result.retry(), MemoryTestSupport.worker(MemorySyncWorker.class).doWork());

        assertNull(UserStore.getInstance().getLoginData());
        assertEquals(ListenableWorker.Result.success(), MemoryTestSupport.worker(MemorySyncWorker.class).doWork());
    }

    @Test
    public void cleanupKeepsTheNewestThreeHundredDialoguesEveryTwelveHours() throws Exception {
        // 43200000 ms is 12 * 60 * 60 * 1000, the cleanup interval.
        assertEquals(12 * 60 * 60 * 1000L, MemoryTestSupport.periodOf("memory_cleanup_periodic"));
        long now = System.currentTimeMillis();
        try (MemoryDatabase db = MemoryDatabase.open3(MemoryTestSupport.app())) {
            for (int i = 0; i < 305; i++) {
                PlatformDialogueMemoryVO row = new PlatformDialogueMemoryVO();
                row.setUserId(userId);
                row.setPlatformSessionId("platform_session_x");
                row.setRole("user");
                row.setContent("第" + i + "句");
                // Row i is 305 - i seconds old, so rows 0 to 4 are the five oldest.
                row.setCreatedAt(now - 1000L * (305 - i));
                db.insertDialogue(row);
            }
        }

        assertEquals(ListenableWorker.Result.success(), MemoryTestSupport.worker(MemoryCleanupWorker.class).doWork());

        // Cleanup flags rows with is_delete=1 rather than removing them: 300 stay live and exactly
        // the five oldest are flagged.
        assertEquals(300, count("SELECT COUNT(*) FROM platform_dialogue_memory WHERE user_id=? AND is_delete=0"));
        assertEquals(5, count("SELECT COUNT(*) FROM platform_dialogue_memory WHERE user_id=? AND is_delete=1"
                + " AND content IN ('第0句','第1句','第2句','第3句','第4句')"));
    }

    /**
     * Builds a review with rank 2 and the current time, in the same scope string that the platform
     * dialogue test expects for an observed session.
     */
    private MidMatchSummaryVO review(String matchId) {
        MidMatchSummaryVO summary = new MidMatchSummaryVO();
        summary.setUserId(userId);
        summary.setScopeId("g=jinchanchan;m=s18;s=gameplay");
        summary.setMatchId(matchId);
        summary.setSeason("current_s18");
        summary.setFinalRank(2);
        summary.setSummaryText("法师第二名");
        summary.setCreatedAt(System.currentTimeMillis());
        summary.setUpdatedAt(System.currentTimeMillis());
        return summary;
    }

    /** Another device's write, sent to the stand-in as the app sends it. */
    private void insertRemote(String type, String recordId, int expectedRevision, String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        body.addProperty("client_request_id", "other-" + recordId);
        body.addProperty("scope", "game");
        body.addProperty("game_id", "tft");
        body.addProperty("memory_type", type);
        body.addProperty("record_id", recordId);
        body.addProperty("expected_revision", expectedRevision);
        JsonArray items = new JsonArray();
        items.add(text);
        body.add("items", items);
        // event_time is sent in seconds, unlike the millisecond times stored locally.
        body.addProperty("event_time", System.currentTimeMillis() / 1000L);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("result", 4);
        body.add("metadata", metadata);
        Request request = new Request.Builder().url(backend.url() + "/app-api/system/memory/v1/insert")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string().contains("\"code\":0"));
        }
    }

    private int count(String sql) {
        // Opens the database file read-only, separately from MemoryDatabase, and binds userId as
        // the only parameter, so every query passed in must contain exactly one ? and return a
        // single number.
        File file = new File(MemoryTestSupport.app().getFilesDir(), "memory/memory.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, new String[]{userId})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
