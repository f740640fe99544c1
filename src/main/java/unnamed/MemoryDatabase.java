/*
 * Keeps a per-user memory store in one SQLite database. The store holds short-lived match
 * snapshots and dialog contexts, match summaries, platform dialogue, core, preference and diary
 * memories, float vectors for similarity search, and a sync outbox with a table of remote
 * revisions. open3 finds or seeds the database file, opens it and runs createTables, which also
 * upgrades older layouts in place. Writers validate their input and turn value objects into
 * ContentValues; a memory and its vector are inserted together in one transaction. Local rows are
 * queued in the outbox as JSON payloads, and remote records are applied back only when their
 * revision is newer. Many public methods synchronize on this instance.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrato.gameskill.data.local.memory.vo.ContextSlotVO;
import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;
import com.cyrato.gameskill.data.local.memory.vo.MemoryMetaVO;
import com.cyrato.gameskill.data.local.memory.vo.MemoryRetrievedItemVO;
import com.cyrato.gameskill.data.local.memory.vo.MemorySyncOutboxVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryPayloadVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformCoreMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDialogueMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDiaryMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformMemoryVectorVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformPrefMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortDialogContextVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMatchSnapshotVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadRequestVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadResultVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

public final class MemoryDatabase implements Closeable {
    /**
     * Reflective list types handed to Gson so that JSON array columns decode into typed lists
     * rather than raw maps. The message and slot types serve dialogContextFromCursor, and the
     * snapshot type serves parseSnapshotPayload.
     */
    public static final Type dialogMessageListType = new TypeToken<List<DialogMessageVO>>() { }.getType();
    public static final Type contextSlotListType = new TypeToken<List<ContextSlotVO>>() { }.getType();
    public static final Type retrievedItemListType = new TypeToken<List<MemoryRetrievedItemVO>>() { }.getType();
    public static final Type snapshotPayloadListType = new TypeToken<List<ShortMemorySnapshotPayloadVO>>() { }.getType();

    /**
     * One Gson instance is shared by every serialize and parse helper. db is the open handle that
     * all SQL goes through, and close() closes it.
     */
    public final Gson json = new Gson();
    public final SQLiteDatabase db;

    /**
     * Turns the row the cursor is on into one value object. queryList and queryFirst move the
     * cursor and call this once per row, and the *FromCursor methods are passed in as method
     * references.
     */
    public interface CursorMapper {
        Object map(Cursor cursor);
    }

    /**
     * Stores an already-open handle and does no schema work. open3 runs createTables right after
     * construction, so code that calls this constructor directly has to make sure the tables
     * exist.
     */
    public MemoryDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns null only when the memory directory under the app files dir is missing and cannot be
     * created. If memory.db is absent, it is first seeded from the bundled asset. If that copy
     * fails, the file stays absent and CREATE_IF_NECESSARY opens an empty database, which
     * createTables then fills with the full schema.
     */
    public static MemoryDatabase open3(Context context) {
        File dir = new File(context.getFilesDir(), "memory");
        if (!dir.exists() && !dir.mkdirs()) {
            ValueLogger.log("Failed to create memory dir: ", dir.getAbsolutePath());
            return null;
        }

        File file = new File(dir, "memory.db");
        if (!file.exists()) {
            copyBundledDatabase(context, file);
        }

        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                file.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);

        MemoryDatabase memoryDatabase = new MemoryDatabase(db);
        memoryDatabase.createTables();
        return memoryDatabase;
    }

    /**
     * Streams the asset memory/memory.db into target through an 8 KiB buffer. An IOException is
     * caught rather than thrown, so the only sign of success is whether the target file now
     * exists.
     */
    public static void copyBundledDatabase(Context context, File target) {
        try (InputStream input = new BufferedInputStream(context.getAssets().open("memory/memory.db"));
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (IOException ignored) {
            // Any partially written target is deleted. Since open3 copies only when the file is
            // absent, this lets the next call try the copy again.
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
        }
    }

    /**
     * Safe to repeat, because every statement uses IF NOT EXISTS, so it runs on each open against
     * both fresh and existing files. The base tables come first. createSchema then adds the
     * platform tables and applies column and index migrations. Last, the schema_version meta row
     * is rewritten.
     */
    public final void createTables() {
        db.execSQL("CREATE TABLE IF NOT EXISTS memory_meta (" +
                "key TEXT PRIMARY KEY," +
                "value TEXT NOT NULL," +
                "updated_at INTEGER NOT NULL" +
                ")");

        // Outbox of uploads waiting to go out. state starts as PENDING. retry_count, next_retry_at
        // and last_error are written by updateOutboxState, and next_retry_at decides when
        // pendingOutbox returns a row. expected_revision holds the remote revision the payload was
        // built against.
        db.execSQL("CREATE TABLE IF NOT EXISTS memory_sync_outbox (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT NOT NULL," +
                "scope TEXT NOT NULL," +
                "game_id TEXT NOT NULL," +
                "memory_type TEXT NOT NULL," +
                "record_id TEXT NOT NULL," +
                "client_request_id TEXT NOT NULL," +
                "expected_revision INTEGER NOT NULL DEFAULT 0," +
                "payload_json TEXT NOT NULL," +
                "state TEXT NOT NULL DEFAULT 'PENDING'," +
                "retry_count INTEGER NOT NULL DEFAULT 0," +
                "next_retry_at INTEGER NOT NULL DEFAULT 0," +
                "last_error TEXT," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL" +
                ")");
        // This unique index is what makes the CONFLICT_IGNORE inserts in the enqueue methods skip
        // a row whose payload text matches exactly for the same user and record. A payload that
        // differs only in expected_revision would still insert a new row, which is why
        // hasSamePendingPayload compares payloads with that field removed.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_memory_sync_outbox_payload ON memory_sync_outbox(user_id, record_id, payload_json)");
        // Matches pendingOutbox's filter on user, state and next_retry_at, plus its ordering by
        // id.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_memory_sync_outbox_pending ON memory_sync_outbox(user_id, state, next_retry_at, id)");
        // Holds the last revision and deleted flag seen from the remote side for each record. The
        // five-column key lets upsertRemoteRecord replace a row instead of adding a second one.
        // isNewerRevision, currentRevision and saveMatchReview read this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS memory_sync_remote (" +
                "user_id TEXT NOT NULL, scope TEXT NOT NULL, game_id TEXT NOT NULL," +
                "memory_type TEXT NOT NULL, record_id TEXT NOT NULL," +
                "revision INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0," +
                "updated_at INTEGER NOT NULL, PRIMARY KEY(user_id,scope,game_id,memory_type,record_id)" +
                ")");

        // Short-lived snapshot for each match. findMatchSnapshot only shows rows with expire_at
        // later than the given time, and purgeSnapshots hard-deletes the rest. The scope-aware
        // uniqueness for this table is added in createSchema after scope_id has been backfilled.
        db.execSQL("CREATE TABLE IF NOT EXISTS short_match_snapshot (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT NOT NULL," +
                "session_id TEXT," +
                "match_id TEXT NOT NULL," +
                "season TEXT NOT NULL," +
                "scope_id TEXT," +
                "stage TEXT," +
                "snapshot_json TEXT NOT NULL," +
                "updated_at INTEGER NOT NULL," +
                "expire_at INTEGER NOT NULL," +
                "is_delete INTEGER NOT NULL DEFAULT 0" +
                ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sms_expire ON short_match_snapshot(expire_at)");

        // recent_messages_json and context_slots_json hold JSON arrays, decoded with the type
        // tokens above. Uniqueness per user, scope and session is added in createSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS short_dialog_context (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT NOT NULL," +
                "session_id TEXT NOT NULL," +
                "scope_id TEXT," +
                "recent_messages_json TEXT NOT NULL," +
                "last_intent TEXT," +
                "context_slots_json TEXT," +
                "updated_at INTEGER NOT NULL," +
                "expire_at INTEGER NOT NULL," +
                "is_delete INTEGER NOT NULL DEFAULT 0" +
                ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sdc_expire ON short_dialog_context(expire_at)");

        // final_rank may be NULL, and summary_json holds the serialized payload object.
        // createSchema adds the (user, scope, match) unique index that lets insertReplace
        // overwrite an earlier summary of the same match.
        db.execSQL("CREATE TABLE IF NOT EXISTS mid_match_summary (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT NOT NULL," +
                "match_id TEXT NOT NULL," +
                "season TEXT NOT NULL," +
                "scope_id TEXT," +
                "final_rank INTEGER," +
                "summary_text TEXT," +
                "summary_json TEXT," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL," +
                "is_delete INTEGER NOT NULL DEFAULT 0" +
                ")");

        // One row per user and season, enforced by the unique index created right after the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS long_user_memory (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT NOT NULL," +
                "season TEXT NOT NULL," +
                "metrics_json TEXT NOT NULL," +
                "updated_at INTEGER NOT NULL," +
                "is_delete INTEGER NOT NULL DEFAULT 0" +
                ")");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_lum_user_season ON long_user_memory(user_id, season)");

        db.execSQL("CREATE TABLE IF NOT EXISTS user_profile (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT NOT NULL," +
                "season TEXT NOT NULL," +
                "profile_json TEXT NOT NULL," +
                "confidence_score REAL," +
                "updated_at INTEGER NOT NULL," +
                "is_delete INTEGER NOT NULL DEFAULT 0" +
                ")");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_up_user_season ON user_profile(user_id, season)");

        db.execSQL("CREATE TABLE IF NOT EXISTS memory_vector_entries (" +
                "id TEXT PRIMARY KEY," +
                "source_type TEXT NOT NULL," +
                "source_id TEXT NOT NULL," +
                "content TEXT," +
                "vector BLOB NOT NULL," +
                "dim INTEGER NOT NULL," +
                "vector_version TEXT NOT NULL," +
                "weight REAL NOT NULL DEFAULT 1.0," +
                "is_delete INTEGER NOT NULL DEFAULT 0," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL" +
                ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mve_source ON memory_vector_entries(source_type, source_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mve_dim ON memory_vector_entries(dim)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mve_updated ON memory_vector_entries(updated_at DESC)");

        // Log rows are removed by purgeRetrievalLog, which compares created_at against a cut-off.
        // The created_at index serves that comparison.
        db.execSQL("CREATE TABLE IF NOT EXISTS memory_retrieval_log (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id TEXT," +
                "session_id TEXT," +
                "match_id TEXT," +
                "query_text TEXT," +
                "route_plan_json TEXT," +
                "retrieved_json TEXT," +
                "final_prompt_size INTEGER," +
                "latency_ms INTEGER," +
                "created_at INTEGER NOT NULL" +
                ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mrl_user_time ON memory_retrieval_log(user_id, created_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mrl_created_time ON memory_retrieval_log(created_at DESC)");

        // Must run after the base tables exist, because it alters and backfills mid_match_summary,
        // short_match_snapshot and short_dialog_context, which are created above.
        createSchema();
        // Rewritten on every open, so its updated_at records the most recent open, not the moment
        // the schema first reached this version.
        putMeta("schema_version", "2");
    }

    /**
     * Creates the platform tables and then upgrades older files in place. CREATE TABLE IF NOT
     * EXISTS leaves an existing table's layout unchanged, so columns are added before any index or
     * UPDATE names them; both statements fail on a missing column. Blank scopes are backfilled
     * before the scope-aware unique indexes are built, so legacy rows carry a concrete scope value
     * when uniqueness is checked.
     */
    public final void createSchema() {
        db.execSQL("CREATE TABLE IF NOT EXISTS platform_dialogue_memory (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,platform_session_id TEXT NOT NULL,scope_id TEXT,seq INTEGER NOT NULL,role TEXT NOT NULL,content TEXT NOT NULL,intent TEXT,created_at INTEGER NOT NULL,is_delete INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_pdlg_user_session_seq ON platform_dialogue_memory(user_id, platform_session_id, seq)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pdlg_user_created ON platform_dialogue_memory(user_id, created_at DESC)");
        db.execSQL("CREATE TABLE IF NOT EXISTS platform_core_memory (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,text TEXT NOT NULL,vector_id INTEGER,weight REAL NOT NULL DEFAULT 1.0,source_session_id TEXT,scope_id TEXT,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,expire_at INTEGER,is_delete INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pcm_user_updated ON platform_core_memory(user_id, is_delete, updated_at DESC)");
        db.execSQL("CREATE TABLE IF NOT EXISTS platform_pref_memory (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,text TEXT NOT NULL,signal_type TEXT,confidence REAL NOT NULL DEFAULT 0.5,vector_id INTEGER,source_session_id TEXT,scope_id TEXT,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,is_delete INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ppm_user_updated ON platform_pref_memory(user_id, is_delete, updated_at DESC)");
        db.execSQL("CREATE TABLE IF NOT EXISTS platform_diary_memory (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,day TEXT NOT NULL,ts INTEGER NOT NULL,text_tag TEXT,summary TEXT NOT NULL,dialogue_id_from INTEGER,dialogue_id_to INTEGER,platform_session_id TEXT,scope_id TEXT,vector_id INTEGER,created_at INTEGER NOT NULL,is_delete INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pdm_user_day ON platform_diary_memory(user_id, day)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pdm_user_ts ON platform_diary_memory(user_id, ts)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pdm_user_session_range ON platform_diary_memory(user_id, platform_session_id, dialogue_id_from, dialogue_id_to)");
        db.execSQL("CREATE TABLE IF NOT EXISTS platform_memory_vector (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,source_type TEXT NOT NULL,scope_id TEXT,source_id INTEGER NOT NULL,content TEXT NOT NULL,vector BLOB NOT NULL,dim INTEGER NOT NULL,vector_version TEXT NOT NULL,weight REAL NOT NULL DEFAULT 1.0,created_at INTEGER NOT NULL,is_delete INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pmv_user_type_dim ON platform_memory_vector(user_id, source_type, dim, is_delete)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_pmv_source ON platform_memory_vector(user_id, source_type, source_id, vector_version)");
        // Each call does nothing once the column exists, which lets this block run on every open.
        addColumnIfMissing("platform_dialogue_memory", "scope_id", "TEXT");
        addColumnIfMissing("platform_core_memory", "scope_id", "TEXT");
        addColumnIfMissing("platform_pref_memory", "scope_id", "TEXT");
        addColumnIfMissing("platform_diary_memory", "scope_id", "TEXT");
        addColumnIfMissing("platform_core_memory", "cloud_record_id", "TEXT");
        addColumnIfMissing("platform_pref_memory", "cloud_record_id", "TEXT");
        addColumnIfMissing("platform_diary_memory", "cloud_record_id", "TEXT");
        addColumnIfMissing("platform_memory_vector", "scope_id", "TEXT");
        addColumnIfMissing("mid_match_summary", "scope_id", "TEXT");
        addColumnIfMissing("short_match_snapshot", "scope_id", "TEXT");
        addColumnIfMissing("short_dialog_context", "scope_id", "TEXT");
        // Rows with a NULL or whitespace-only scope_id are assigned the platform default scope
        // string. This gives every row a concrete value before the scope-aware unique indexes are
        // created below.
        db.execSQL("UPDATE short_match_snapshot SET scope_id='g=platform;m=default;s=chat' WHERE scope_id IS NULL OR TRIM(scope_id)=''");
        db.execSQL("UPDATE short_dialog_context SET scope_id='g=platform;m=default;s=chat' WHERE scope_id IS NULL OR TRIM(scope_id)=''");
        // Dropping these names first leaves the (user, scope, match) and (user, scope, session)
        // indexes created next as the uniqueness in force. The same match or session id can then
        // appear once per scope.
        db.execSQL("DROP INDEX IF EXISTS uk_sms_user_match");
        db.execSQL("DROP INDEX IF EXISTS uk_sdc_user_session");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_sms_user_scope_match ON short_match_snapshot(user_id, scope_id, match_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sms_user_scope_match ON short_match_snapshot(user_id, scope_id, match_id)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_sdc_user_scope_session ON short_dialog_context(user_id, scope_id, session_id)");
        // Summaries whose season starts with current_ get a game gameplay scope whose m= part is
        // the lower-cased rest of the season. SUBSTR(season, 9) starts just past the
        // eight-character prefix, so season current_S13 yields m=s13. The next statement gives
        // every row still blank the platform default, so this rule has to run first.
        db.execSQL("UPDATE mid_match_summary SET scope_id='g=jinchanchan;m=' || LOWER(SUBSTR(season, 9)) || ';s=gameplay' WHERE (scope_id IS NULL OR TRIM(scope_id)='') AND season LIKE 'current_%'");
        db.execSQL("UPDATE mid_match_summary SET scope_id='g=platform;m=default;s=chat' WHERE scope_id IS NULL OR TRIM(scope_id)=''");
        // After this drop, the CONFLICT_REPLACE writes to mid_match_summary replace rows only
        // within the same user, scope and match.
        db.execSQL("DROP INDEX IF EXISTS uk_mms_user_match");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_mms_user_scope_match ON mid_match_summary(user_id, scope_id, match_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mms_user_scope_season_ct ON mid_match_summary(user_id, scope_id, season, created_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pdlg_user_scope_created ON platform_dialogue_memory(user_id, scope_id, created_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pcm_user_scope_updated ON platform_core_memory(user_id, scope_id, is_delete, updated_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ppm_user_scope_updated ON platform_pref_memory(user_id, scope_id, is_delete, updated_at DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pdm_user_scope_ts ON platform_diary_memory(user_id, scope_id, ts DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pmv_user_scope_type_dim ON platform_memory_vector(user_id, scope_id, source_type, dim, is_delete)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pmv_recall_versioned ON platform_memory_vector(user_id, scope_id, vector_version, source_type, is_delete, dim, created_at DESC)");
        // Allows one local row per (user, cloud_record_id), which is the pair applyRemoteRecord
        // updates by. SQLite treats NULLs as distinct in unique indexes, so any number of unsynced
        // rows with NULL cloud_record_id can coexist.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_pcm_cloud_record ON platform_core_memory(user_id, cloud_record_id)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_ppm_cloud_record ON platform_pref_memory(user_id, cloud_record_id)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uk_pdm_cloud_record ON platform_diary_memory(user_id, cloud_record_id)");
    }

    public final void addColumnIfMissing(String table, String column, String type) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (column.equals(name)) {
                    return;
                }
            }
        } finally {
            cursor.close();
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }

    /**
     * Stamps the current time and delegates to upsertMeta. Returns the row id from the replace.
     */
    public synchronized long putMeta(String key, String value) {
        MemoryMetaVO meta = new MemoryMetaVO();
        meta.setKey(key);
        meta.setValue(value);
        meta.setUpdatedAt(nowMillis());
        return upsertMeta(meta);
    }

    /**
     * key must be non-blank and value non-null. CONFLICT_REPLACE on the key primary key overwrites
     * an existing entry, so the latest write wins.
     */
    public synchronized long upsertMeta(MemoryMetaVO meta) {
        requireNonNull(meta, "memoryMeta");
        requireText(meta.getKey(), "memoryMeta.key");
        requireNonNull(meta.getValue(), "memoryMeta.value");
        return insertReplace("memory_meta", metaValues(meta));
    }

    public final ContentValues metaValues(MemoryMetaVO meta) {
        ContentValues values = new ContentValues();
        values.put("key", meta.getKey());
        values.put("value", meta.getValue());
        // A non-positive updatedAt counts as unset and is replaced with now. The same rule appears
        // in each *Values builder below.
        values.put("updated_at", meta.getUpdatedAt() > 0 ? meta.getUpdatedAt() : nowMillis());
        return values;
    }

    /**
     * When seq is zero or negative, it is set to the session's highest seq plus one, or to 1 for
     * an empty session. For example, existing seqs 1 to 4 give 5. The chosen value is written back
     * into the caller's object. A repeated explicit seq collides with the (user, session, seq)
     * unique index, and db.insert then returns -1.
     */
    public synchronized long insertDialogue(PlatformDialogueMemoryVO dialogue) {
        validateDialogue(dialogue);
        if (dialogue.getSeq() <= 0) {
            dialogue.setSeq(nextDialogueSeq(dialogue.getUserId(), dialogue.getPlatformSessionId()));
        }
        return insertRow("platform_dialogue_memory", dialogueValues(dialogue));
    }

    /**
     * Takes the newest limit rows by created_at across all of the user's sessions. A limit of zero
     * or less means no limit, as set in queryList. A blank user returns an immutable empty list.
     */
    public synchronized List findRecentDialogueByUser(String userId, int limit) {
        if (isBlank(userId)) {
            return Collections.emptyList();
        }
        List list = queryList(
                "platform_dialogue_memory",
                "user_id=? AND is_delete=0",
                new String[]{userId},
                "created_at DESC",
                limit,
                this::dialogueFromCursor);
        // Reversing turns the newest-first query into chronological order while still keeping only
        // the newest rows. For example, limit 3 over messages at t1 to t5 returns t3, t4, t5 in
        // that order.
        Collections.reverse(list);
        return list;
    }

    /**
     * Uses the same newest-then-reverse approach within one session, but ordered by seq instead of
     * created_at, so the order of insertion decides even when timestamps tie.
     */
    public synchronized List findRecentDialogue(String userId, String platformSessionId, int limit) {
        if (isBlank(userId) || isBlank(platformSessionId)) {
            return Collections.emptyList();
        }
        List list = queryList(
                "platform_dialogue_memory",
                "user_id=? AND platform_session_id=? AND is_delete=0",
                new String[]{userId, platformSessionId},
                "seq DESC",
                limit,
                this::dialogueFromCursor);
        Collections.reverse(list);
        return list;
    }

    /**
     * Inserts the core memory, then its vector, then writes the vector id back into the core row,
     * all in one transaction. The vector's source_type is forced to core and its source_id set to
     * the new core id, so the caller's vector object is changed. Any step that returns a
     * non-positive id or updates zero rows throws before markTransactionSuccessful, so
     * endTransaction rolls back and neither row remains. Returns the core id.
     */
    public synchronized long insertCoreMemory(PlatformCoreMemoryVO core, PlatformMemoryVectorVO vector) {
        validateCoreMemory(core);
        validateVector(vector, "core");
        // Validation and this check both run before the transaction begins, so nothing has been
        // written if either of them throws.
        WriteGuard.check();
        beginTransaction();
        try {
            long coreId = insertRow("platform_core_memory", coreValues(core));
            if (coreId <= 0) {
                throw new IllegalStateException("insert platform core memory failed");
            }

            vector.setSourceType("core");
            vector.setSourceId(coreId);
            long vectorId = insertRow("platform_memory_vector", vectorValues(vector));
            if (vectorId <= 0) {
                throw new IllegalStateException("insert platform core vector failed");
            }

            // vector_id cannot be part of the first insert because the vector row needs the core
            // id as its source_id. Hence the order: insert, insert, then update. The update also
            // restates updated_at, using the caller's value when it is positive and now otherwise.
            ContentValues values = new ContentValues();
            values.put("vector_id", vectorId);
            values.put("updated_at", core.getUpdatedAt() > 0 ? core.getUpdatedAt() : nowMillis());
            int updated = updateRows("platform_core_memory", values, "id=?", new String[]{String.valueOf(coreId)});
            if (updated <= 0) {
                throw new IllegalStateException("update platform core vector_id failed");
            }

            markTransactionSuccessful();
            return coreId;
        } finally {
            endTransaction();
        }
    }

    /**
     * Leaves out deleted rows and rows whose expire_at is at or before now; a NULL expire_at never
     * expires. With sourceType core, appendPrefScopeFilter adds none of its preference widening,
     * so only appendScopeFilter's clause applies.
     */
    public synchronized List findCoreMemories(String userId, String scopeId, int limit) {
        if (isBlank(userId)) {
            return Collections.emptyList();
        }
        List args = new ArrayList();
        args.add(userId);
        // now is added before any scope arguments because its placeholder comes before the scope
        // clause in the where string.
        args.add(String.valueOf(nowMillis()));
        StringBuilder where = new StringBuilder("user_id=? AND is_delete=0 AND (expire_at IS NULL OR expire_at>?)");
        appendPrefScopeFilter(where, args, scopeId, "core");
        return queryList("platform_core_memory", where.toString(), toStringArray(args), "updated_at DESC", limit, this::coreFromCursor);
    }

    /**
     * Same three-step transaction as insertCoreMemory, with source_type pref. Returns the pref id.
     */
    public synchronized long insertPrefWithVector(PlatformPrefMemoryVO pref, PlatformMemoryVectorVO vector) {
        validatePref(pref);
        validateVector(vector, "pref");
        WriteGuard.check();
        beginTransaction();
        try {
            long prefId = insertRow("platform_pref_memory", prefValues(pref));
            if (prefId <= 0) {
                throw new IllegalStateException("insert platform pref memory failed");
            }

            vector.setSourceType("pref");
            vector.setSourceId(prefId);
            long vectorId = insertRow("platform_memory_vector", vectorValues(vector));
            if (vectorId <= 0) {
                throw new IllegalStateException("insert platform pref vector failed");
            }

            ContentValues values = new ContentValues();
            values.put("vector_id", vectorId);
            values.put("updated_at", pref.getUpdatedAt() > 0 ? pref.getUpdatedAt() : nowMillis());
            int updated = updateRows("platform_pref_memory", values, "id=?", new String[]{String.valueOf(prefId)});
            if (updated <= 0) {
                throw new IllegalStateException("update platform pref vector_id failed");
            }

            markTransactionSuccessful();
            return prefId;
        } finally {
            endTransaction();
        }
    }

    /**
     * appendPrefScopeFilter with pref may widen the scope match, depending on ScopeMatcher, to
     * also include rows in the platform default scope or under two fixed game scope prefixes.
     * These alternatives go inside the same parenthesis as the base scope match.
     */
    public synchronized List findPrefs(String userId, String scopeId, int limit) {
        if (isBlank(userId)) {
            return Collections.emptyList();
        }
        List args = new ArrayList();
        args.add(userId);
        StringBuilder where = new StringBuilder("user_id=? AND is_delete=0");
        appendPrefScopeFilter(where, args, scopeId, "pref");
        return queryList("platform_pref_memory", where.toString(), toStringArray(args), "updated_at DESC", limit, this::prefFromCursor);
    }

    /**
     * Plain diary insert with no vector row. vector_id is stored only if the object already
     * carries a positive one.
     */
    public synchronized long insertDiary(PlatformDiaryMemoryVO diary) {
        validateDiary(diary);
        return insertRow("platform_diary_memory", diaryValues(diary));
    }

    /**
     * Same transaction shape as the core and pref variants, except that the follow-up update sets
     * only vector_id and leaves every other column as inserted.
     */
    public synchronized long insertDiaryWithVector(PlatformDiaryMemoryVO diary, PlatformMemoryVectorVO vector) {
        validateDiary(diary);
        validateVector(vector, "diary");
        WriteGuard.check();
        beginTransaction();
        try {
            long diaryId = insertRow("platform_diary_memory", diaryValues(diary));
            if (diaryId <= 0) {
                throw new IllegalStateException("insert platform diary memory failed");
            }

            vector.setSourceType("diary");
            vector.setSourceId(diaryId);
            long vectorId = insertRow("platform_memory_vector", vectorValues(vector));
            if (vectorId <= 0) {
                throw new IllegalStateException("insert platform diary vector failed");
            }

            ContentValues values = new ContentValues();
            values.put("vector_id", vectorId);
            int updated = updateRows("platform_diary_memory", values, "id=?", new String[]{String.valueOf(diaryId)});
            if (updated <= 0) {
                throw new IllegalStateException("update platform diary vector_id failed");
            }

            markTransactionSuccessful();
            return diaryId;
        } finally {
            endTransaction();
        }
    }

    /**
     * Newest first by ts, the diary's event time, rather than by created_at. Unlike findPrefs,
     * only the exact scope matches, plus NULL or blank scopes when the platform default is
     * requested.
     */
    public synchronized List findDiarys(String userId, String scopeId, int limit) {
        if (isBlank(userId)) {
            return Collections.emptyList();
        }
        List args = new ArrayList();
        args.add(userId);
        StringBuilder where = new StringBuilder("user_id=? AND is_delete=0");
        appendScopeFilter(where, args, scopeId);
        return queryList("platform_diary_memory", where.toString(), toStringArray(args), "ts DESC", limit, this::diaryFromCursor);
    }

    /**
     * Uses the half-open window ts >= from and ts < to, newest first. fromTsMillis must be
     * positive and toTsMillis strictly greater; otherwise an empty list comes back. For example,
     * from 1000 to 1000 yields nothing.
     */
    public synchronized List findDiaryInRange(String userId, long fromTsMillis, long toTsMillis, int limit) {
        if (isBlank(userId) || fromTsMillis <= 0 || toTsMillis <= fromTsMillis) {
            return Collections.emptyList();
        }
        return queryList(
                "platform_diary_memory",
                "user_id=? AND ts>=? AND ts<? AND is_delete=0",
                new String[]{userId, String.valueOf(fromTsMillis), String.valueOf(toTsMillis)},
                "ts DESC",
                limit,
                this::diaryFromCursor);
    }

    /**
     * Soft-deletes every live preference of the given signal type for the user, along with their
     * vectors. Vectors are marked first because their subquery selects prefs still at is_delete=0;
     * done the other way round, it would find no prefs and leave their vectors live. Returns only
     * the count of pref rows changed, since execSQL reports no count. A blank user or signal type
     * returns 0 and changes nothing.
     */
    public synchronized int markUserPrefsDeleted(String userId, String signalType) {
        if (isBlank(userId) || isBlank(signalType)) {
            return 0;
        }
        WriteGuard.check();
        db.execSQL(
                "UPDATE platform_memory_vector SET is_delete=1 WHERE user_id=? AND source_type='pref' AND is_delete=0 AND source_id IN (SELECT id FROM platform_pref_memory WHERE user_id=? AND signal_type=? AND is_delete=0)",
                new String[]{userId, userId, signalType});
        ContentValues values = new ContentValues();
        values.put("is_delete", 1);
        return updateRows("platform_pref_memory", values, "user_id=? AND signal_type=? AND is_delete=0", new String[]{userId, signalType});
    }

    /**
     * Hard-deletes expired rows from both short-term tables and returns the combined count. A null
     * or non-positive timestamp means the current time.
     */
    public synchronized int purgeExpired(Long nowTimestamp) {
        return purgeSnapshots(nowTimestamp) + purgeDialogContexts(nowTimestamp);
    }

    public synchronized int purgeSnapshots(Long nowTimestamp) {
        // A row is deleted when expire_at <= now, while the finders show only expire_at > now. A
        // row expiring exactly now is therefore neither visible nor kept.
        return deleteRows("short_match_snapshot", "expire_at<=?", new String[]{String.valueOf(nowOrDefault(nowTimestamp))});
    }

    public synchronized int purgeDialogContexts(Long nowTimestamp) {
        return deleteRows("short_dialog_context", "expire_at<=?", new String[]{String.valueOf(nowOrDefault(nowTimestamp))});
    }

    /**
     * Runs in one transaction. First it soft-deletes core memories whose expire_at has passed,
     * along with their vectors. Then, for each positive keep count, it keeps only that many newest
     * live rows per user in the dialogue or diary table. Diary trimming is followed by marking the
     * orphaned diary vectors; the dialogue table has no vector column. Returns the summed count of
     * rows changed across all steps.
     */
    public synchronized int purgeOld(Long nowTimestamp, int keepDialogue, int keepDiary) {
        long now = nowOrDefault(nowTimestamp);
        WriteGuard.check();
        beginTransaction();
        try {
            int affected = 0;
            affected += expireCoreMemory(now);
            // Runs after expiry so that the vectors of rows just expired are included. It also
            // catches any core row soft-deleted earlier whose vector is still live.
            affected += deleteOrphanVectors("core", "platform_core_memory");

            if (keepDialogue > 0) {
                affected += trimOldRows("platform_dialogue_memory", keepDialogue);
            }

            if (keepDiary > 0) {
                affected += trimOldRows("platform_diary_memory", keepDiary);
                affected += deleteOrphanVectors("diary", "platform_diary_memory");
            }

            markTransactionSuccessful();
            return affected;
        } finally {
            endTransaction();
        }
    }

    // 每个用户只保留最近 keepCount 条未删除记录，其余标记删除。
    public final int trimOldRows(String table, int keepCount) {
        if (keepCount <= 0) {
            return 0;
        }
        // Reads the distinct user ids among live rows. Each user is trimmed separately, so one
        // user's volume never pushes out another user's rows.
        Cursor cursor = db.query(true, table, new String[]{"user_id"}, "is_delete=0", null, null, null, null, null);
        int affected = 0;
        try {
            while (cursor.moveToNext()) {
                String userId = cursor.getString(0);
                if (isBlank(userId)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("is_delete", 1);
                // The subquery skips the newest keepCount live rows by created_at; LIMIT -1 means
                // no limit in SQLite. The update soft-deletes whatever rows remain. For example,
                // keepCount 2 over live rows at t1 to t5 marks t1, t2 and t3. The user id is bound
                // twice: once for the outer filter and once for the subquery. The table name is
                // concatenated into the SQL.
                affected += db.update(table, values,
                        "user_id=? AND is_delete=0 AND id IN (SELECT id FROM " + table
                                + " WHERE user_id=? AND is_delete=0 ORDER BY created_at DESC LIMIT -1 OFFSET ?)",
                        new String[]{userId, userId, String.valueOf(keepCount)});
            }
        } finally {
            cursor.close();
        }
        return affected;
    }

    /**
     * Applies one remote record to its local table and returns whether anything was written.
     * Unknown memory types, blank ids, non-positive revisions and revisions not newer than the
     * stored one are rejected. Inside one transaction it updates the local row keyed by (user,
     * cloud_record_id) or inserts one if none matched. It then records the revision and deleted
     * flag and marks the record's outbox rows as SENT.
     */
    public synchronized boolean applyRemoteRecord(String userId, String scope, String gameId, String memoryType,
                                                  String recordId, String text, String metadataJson,
                                                  long eventTimeSeconds, int revision, boolean deleted) {
        String table = tableForType(memoryType);
        if (table == null || isBlank(userId) || isBlank(recordId) || revision <= 0) return false;
        // A blank scope becomes global and a null game becomes an empty string, the same
        // normalization currentRevision uses, so reads and writes address the same
        // memory_sync_remote key.
        String safeScope = isBlank(scope) ? "global" : scope.trim();
        String safeGame = gameId == null ? "" : gameId.trim();
        if (!isNewerRevision(userId, safeScope, safeGame, memoryType, recordId, revision)) return false;

        // When metadataJson is blank or malformed, parseJson returns null and every json* helper
        // falls back to its default. A non-positive eventTimeSeconds is replaced by now; otherwise
        // it is converted to milliseconds, so 1234 becomes 1234000.
        JsonObject metadata = (JsonObject) parseJson(metadataJson, JsonObject.class);
        long now = eventTimeSeconds > 0 ? eventTimeSeconds * 1000L : nowMillis();
        String remoteScopeId = jsonString(metadata, "scope_id");
        // Without a scope_id in the metadata, a record whose scope is game gets the gameplay scope
        // that ScopeKey builds from its game id. Every other record gets the platform default.
        if (isBlank(remoteScopeId)) {
            remoteScopeId = "game".equalsIgnoreCase(safeScope)
                    ? new ScopeKey(safeGame, null, "gameplay").toScopeId()
                    : ScopeKey.platformDefault().toScopeId();
        }
        beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("cloud_record_id", recordId);
            values.put("scope_id", remoteScopeId);
            values.put("is_delete", deleted ? 1 : 0);
            // Each branch fills only the columns of its own table. On update, columns not set here
            // keep their stored values; on insert, they take their schema defaults.
            if ("core".equals(memoryType)) {
                values.put("text", text == null ? "" : text);
                values.put("weight", jsonDouble(metadata, "weight", 1d));
                putNullableString(values, "source_session_id", jsonString(metadata, "source_session_id"));
                // jsonMillis accepts either seconds or milliseconds, so remote timestamps are
                // stored in milliseconds either way.
                values.put("created_at", jsonMillis(metadata, "created_at", now));
                values.put("updated_at", jsonMillis(metadata, "updated_at", now));
                putPositiveLong(values, "expire_at", jsonLong(metadata, "expire_at"));
            } else if ("pref".equals(memoryType)) {
                values.put("text", text == null ? "" : text);
                putNullableString(values, "signal_type", jsonString(metadata, "signal_type"));
                values.put("confidence", jsonDouble(metadata, "confidence", 0.5d));
                putNullableString(values, "source_session_id", jsonString(metadata, "source_session_id"));
                values.put("created_at", jsonMillis(metadata, "created_at", now));
                values.put("updated_at", jsonMillis(metadata, "updated_at", now));
            } else {
                // When no day is supplied, it is derived from the event time in the device's
                // default time zone and formatted as yyyy-MM-dd with US digits.
                String day = jsonString(metadata, "day");
                values.put("day", isBlank(day) ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)) : day);
                values.put("ts", now);
                putNullableString(values, "text_tag", jsonString(metadata, "text_tag"));
                values.put("summary", text == null ? "" : text);
                putPositiveLong(values, "dialogue_id_from", jsonLong(metadata, "dialogue_id_from"));
                putPositiveLong(values, "dialogue_id_to", jsonLong(metadata, "dialogue_id_to"));
                putNullableString(values, "platform_session_id", jsonString(metadata, "platform_session_id"));
                values.put("created_at", jsonMillis(metadata, "created_at", now));
            }
            // Updates first and inserts only when nothing matched. Because the match key is the
            // cloud record id, a record first created locally and later returned from the remote
            // side updates its row in place instead of duplicating it.
            int updated = updateRows(table, values, "user_id=? AND cloud_record_id=?", new String[]{userId, recordId});
            if (updated == 0) insertRow(table, values);
            // Recording the revision inside the same transaction means a later call with the same
            // or an older revision is rejected by isNewerRevision.
            upsertRemoteRecord(userId, safeScope, safeGame, memoryType, recordId, revision, deleted);
            ContentValues out = new ContentValues();
            out.put("state", "SENT");
            out.put("expected_revision", revision);
            out.put("updated_at", nowMillis());
            // Every outbox row for the record, whatever its state, is set to SENT with the applied
            // revision. enqueueUnsyncedRows later compares against the updated_at of SENT rows to
            // decide whether the local row changed since.
            updateRows("memory_sync_outbox", out, "user_id=? AND record_id=?", new String[]{userId, recordId});
            markTransactionSuccessful();
            return true;
        } finally {
            endTransaction();
        }
    }

    /**
     * Returns the stored remote revision, or 0 when none is known or a required id is blank. A
     * result of 0 becomes the expected_revision of a first upload.
     */
    public synchronized int currentRevision(String userId, String scope, String gameId, String memoryType, String recordId) {
        if (isBlank(userId) || isBlank(memoryType) || isBlank(recordId)) return 0;
        Cursor cursor = db.query("memory_sync_remote", new String[]{"revision"},
                "user_id=? AND scope=? AND game_id=? AND memory_type=? AND record_id=?",
                new String[]{userId, isBlank(scope) ? "global" : scope, gameId == null ? "" : gameId, memoryType, recordId}, null, null, null, "1");
        try { return cursor.moveToFirst() ? cursor.getInt(0) : 0; } finally { cursor.close(); }
    }

    /**
     * Fills the outbox for one user within a shared budget: a limit of zero or less means 50, and
     * anything above 200 is capped at 200. New and changed core, pref and diary rows come first,
     * then deletions in the same type order. Each stage gets only what earlier stages left; for
     * example, limit 10 with 7 core rows queued leaves 3 for prefs. Everything runs in one
     * transaction, and the total created is returned.
     */
    public synchronized int enqueueSyncCandidates(String userId, int limit) {
        if (isBlank(userId)) return 0;
        int remain = limit <= 0 ? 50 : Math.min(limit, 200);
        int created = 0;
        beginTransaction();
        try {
            created += enqueueUnsyncedRows("platform_core_memory", "core", userId.trim(), remain);
            remain -= created;
            if (remain > 0) {
                int c = enqueueUnsyncedRows("platform_pref_memory", "pref", userId.trim(), remain);
                created += c; remain -= c;
            }
            if (remain > 0) {
                int d = enqueueUnsyncedRows("platform_diary_memory", "diary", userId.trim(), remain);
                created += d; remain -= d;
            }
            if (remain > 0) {
                int d = enqueueDeletes("platform_core_memory", "core", userId.trim(), remain);
                created += d; remain -= d;
            }
            if (remain > 0) {
                int d = enqueueDeletes("platform_pref_memory", "pref", userId.trim(), remain);
                created += d; remain -= d;
            }
            if (remain > 0) created += enqueueDeletes("platform_diary_memory", "diary", userId.trim(), remain);
            markTransactionSuccessful();
        } finally { endTransaction(); }
        return created;
    }

    /**
     * Lists PENDING rows whose next_retry_at has arrived, oldest id first. The limit defaults to
     * 20 and is capped at 100. Scope, game and expected revision are not read as columns; they
     * travel inside payload_json.
     */
    public synchronized List<MemorySyncOutboxVO> pendingOutbox(String userId, int limit) {
        if (isBlank(userId)) return Collections.emptyList();
        int safeLimit = limit <= 0 ? 20 : Math.min(limit, 100);
        List result = new ArrayList();
        Cursor cursor = db.query("memory_sync_outbox", new String[]{"id", "user_id", "record_id", "client_request_id", "payload_json", "state", "retry_count"},
                "user_id=? AND state='PENDING' AND next_retry_at<=?",
                new String[]{userId.trim(), String.valueOf(nowMillis())}, null, null, "id ASC", String.valueOf(safeLimit));
        try {
            while (cursor.moveToNext()) {
                MemorySyncOutboxVO item = new MemorySyncOutboxVO();
                item.setId(cursor.getLong(0)); item.setUserId(cursor.getString(1)); item.setRecordId(cursor.getString(2));
                item.setClientRequestId(cursor.getString(3)); item.setPayloadJson(cursor.getString(4));
                item.setState(cursor.getString(5)); item.setRetryCount(cursor.getInt(6)); result.add(item);
            }
        } finally { cursor.close(); }
        return result;
    }

    /**
     * Sets the state of one outbox row. Negative retry counts and retry times are clamped to 0,
     * and a next_retry_at of 0 makes the row eligible for pendingOutbox straight away. A null
     * lastError clears the previous error. Returns the number of rows updated, or 0 for a
     * non-positive id or a blank state.
     */
    public synchronized int updateOutboxState(long id, String state, int retryCount, long nextRetryAt, String lastError) {
        if (id <= 0 || isBlank(state)) return 0;
        ContentValues values = new ContentValues();
        values.put("state", state.trim());
        values.put("retry_count", Math.max(0, retryCount));
        values.put("next_retry_at", Math.max(0, nextRetryAt));
        if (lastError == null) values.putNull("last_error"); else values.put("last_error", lastError);
        values.put("updated_at", nowMillis());
        return updateRows("memory_sync_outbox", values, "id=?", new String[]{String.valueOf(id)});
    }

    /** 删除早于指定时间的检索日志。 */
    public synchronized int purgeRetrievalLog(Long olderThanTimestamp) {
        // A null or non-positive cut-off deletes nothing. The comparison is strict, so a log
        // created exactly at the cut-off is kept.
        if (olderThanTimestamp == null || olderThanTimestamp <= 0) return 0;
        return deleteRows("memory_retrieval_log", "created_at < ?", new String[]{String.valueOf(olderThanTimestamp)});
    }

    /**
     * Unlike pendingOutbox, this ignores next_retry_at, so a row still waiting for its retry time
     * counts as pending.
     */
    public synchronized boolean hasPendingOutbox(String userId) {
        if (isBlank(userId)) return false;
        Cursor cursor = db.query("memory_sync_outbox", new String[]{"id"}, "user_id=? AND state='PENDING'",
                new String[]{userId.trim()}, null, null, null, "1");
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    /**
     * Queues a delete for each locally soft-deleted row that memory_sync_remote still shows as
     * live. The join requires a remote row, so records never seen remotely produce nothing. NOT
     * EXISTS skips records that already have a delete payload in the outbox, in any state. Rows
     * with a non-positive remote revision are skipped. Only inserts that take effect are counted.
     */
    public final int enqueueDeletes(String table, String memoryType, String userId, int limit) {
        if (limit <= 0) return 0; int created = 0;
        Cursor cursor = db.rawQuery("SELECT t.id,t.cloud_record_id,r.scope,r.game_id,r.revision FROM " + table + " t JOIN memory_sync_remote r ON r.user_id=t.user_id AND r.memory_type=? AND r.record_id=t.cloud_record_id WHERE t.user_id=? AND t.is_delete=1 AND t.cloud_record_id IS NOT NULL AND TRIM(t.cloud_record_id)<>'' AND r.deleted=0 AND NOT EXISTS (SELECT 1 FROM memory_sync_outbox o WHERE o.user_id=t.user_id AND o.record_id=t.cloud_record_id AND o.payload_json LIKE '%\"_operation\":\"delete\"%') ORDER BY t.id ASC LIMIT ?", new String[]{memoryType, userId, String.valueOf(limit)});
        try { while (cursor.moveToNext()) { String recordId = cursor.getString(1), scope = cursor.getString(2), game = cursor.getString(3); int revision = cursor.getInt(4); if (revision <= 0) continue;
            // An empty game is sent as JSON null but stored as an empty string in the NOT NULL
            // game_id column, the same form memory_sync_remote uses.
            JsonObject payload = new JsonObject(); payload.addProperty("_operation", "delete"); payload.addProperty("scope", scope); if (isBlank(game)) payload.add("game_id", JsonNull.INSTANCE); else payload.addProperty("game_id", game);
            payload.addProperty("memory_type", memoryType); payload.addProperty("record_id", recordId); payload.addProperty("expected_revision", revision); long now = nowMillis();
            ContentValues out = new ContentValues(); out.put("user_id", userId); out.put("scope", scope); out.put("game_id", game == null ? "" : game); out.put("memory_type", memoryType); out.put("record_id", recordId); out.put("client_request_id", UUID.randomUUID().toString()); out.put("expected_revision", revision); out.put("payload_json", json.toJson(payload)); out.put("state", "PENDING"); out.put("created_at", now); out.put("updated_at", now);
            if (db.insertWithOnConflict("memory_sync_outbox", null, out, SQLiteDatabase.CONFLICT_IGNORE) > 0) created++; }
        } finally { cursor.close(); } return created;
    }

    /**
     * Queues uploads for live rows that either have no cloud_record_id yet, or have one with a
     * SENT outbox row and a change time later than the newest SENT update. The change time is ts
     * for diaries and updated_at otherwise. Where a row has no id, a new one of the form
     * type:android:random-UUID is made. Rows with blank text or a non-positive id are skipped, as
     * are payloads equal to the latest non-delete payload already queued.
     */
    public final int enqueueUnsyncedRows(String table, String memoryType, String userId, int limit) {
        if (limit <= 0) return 0; int created = 0;
        String changedColumn = "diary".equals(memoryType) ? "ts" : "updated_at";
        // A row that has a cloud id but no SENT outbox row fails the EXISTS test, so a record
        // still waiting in the outbox is not queued again. For example, a row updated at 5000
        // against a SENT update at 4000 is queued; against one at 6000 it is not. The table name
        // is concatenated into the SQL.
        Cursor cursor = db.query(table, null, "user_id=? AND is_delete=0 AND ((cloud_record_id IS NULL OR TRIM(cloud_record_id)='') OR (EXISTS (SELECT 1 FROM memory_sync_outbox sent WHERE sent.user_id=" + table + ".user_id AND sent.record_id=" + table + ".cloud_record_id AND sent.state='SENT') AND " + changedColumn + ">COALESCE((SELECT MAX(o.updated_at) FROM memory_sync_outbox o WHERE o.user_id=" + table + ".user_id AND o.record_id=" + table + ".cloud_record_id AND o.state='SENT'),0)))", new String[]{userId}, null, null, "id ASC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) { long id = readLong(cursor, "id", 0L); String recordId = readString(cursor, "cloud_record_id"); if (isBlank(recordId)) recordId = memoryType + ":android:" + UUID.randomUUID();
                // gameFromScope turns the scope's g= part into a cloud game id. Whether it finds
                // one decides between game and global scope, both for the payload and for the
                // revision lookup.
                String scopeId = readString(cursor, "scope_id"); String gameId = gameFromScope(scopeId); String scope = gameId == null ? "global" : "game"; JsonObject meta = new JsonObject(); setNonBlank(meta, "scope_id", scopeId); String text; long updatedAt;
                if ("core".equals(memoryType)) { text = readString(cursor, "text"); updatedAt = readLong(cursor, "updated_at", readLong(cursor, "created_at", nowMillis())); meta.addProperty("weight", readFloat(cursor, "weight", 1f)); setNonBlank(meta, "source_session_id", readString(cursor, "source_session_id")); setPositiveLong(meta, "created_at", readLongOrNull(cursor, "created_at")); setPositiveLong(meta, "updated_at", readLongOrNull(cursor, "updated_at")); setPositiveLong(meta, "expire_at", readLongOrNull(cursor, "expire_at")); }
                else if ("pref".equals(memoryType)) { text = readString(cursor, "text"); updatedAt = readLong(cursor, "updated_at", readLong(cursor, "created_at", nowMillis())); setNonBlank(meta, "signal_type", readString(cursor, "signal_type")); Double confidence = readDouble(cursor, "confidence"); if (confidence != null) meta.addProperty("confidence", confidence); setNonBlank(meta, "source_session_id", readString(cursor, "source_session_id")); setPositiveLong(meta, "created_at", readLongOrNull(cursor, "created_at")); setPositiveLong(meta, "updated_at", readLongOrNull(cursor, "updated_at")); }
                else { text = readString(cursor, "summary"); updatedAt = readLong(cursor, "ts", readLong(cursor, "created_at", nowMillis())); setNonBlank(meta, "day", readString(cursor, "day")); setNonBlank(meta, "text_tag", readString(cursor, "text_tag")); setPositiveLong(meta, "dialogue_id_from", readLongOrNull(cursor, "dialogue_id_from")); setPositiveLong(meta, "dialogue_id_to", readLongOrNull(cursor, "dialogue_id_to")); setNonBlank(meta, "platform_session_id", readString(cursor, "platform_session_id")); setPositiveLong(meta, "created_at", readLongOrNull(cursor, "created_at")); }
                // This check comes after the metadata is built because the text is read from a
                // different column per type: text for core and pref, summary for diary.
                if (isBlank(text) || id <= 0) continue;
                JsonObject payload = new JsonObject(); payload.addProperty("scope", scope); if (gameId == null) payload.add("game_id", JsonNull.INSTANCE); else payload.addProperty("game_id", gameId);
                // expected_revision is the last revision known from the remote side, or 0 for a
                // record never seen there.
                payload.addProperty("memory_type", memoryType); payload.addProperty("record_id", recordId); int revision = currentRevision(userId, scope, gameId == null ? "" : gameId, memoryType, recordId); payload.addProperty("expected_revision", revision);
                // items holds the single text, and event_time is converted from the row's change
                // time by MatchCodec. The duplicate check ignores expected_revision, so a revision
                // change alone does not queue identical content again.
                payload.add("items", json.toJsonTree(Collections.singletonList(text))); payload.addProperty("event_time", MatchCodec.toEventTime(updatedAt)); payload.add("metadata", meta); String payloadJson = json.toJson(payload); if (hasSamePendingPayload(userId, recordId, payload)) continue;
                long now = nowMillis(); ContentValues values = new ContentValues(); values.put("user_id", userId); values.put("scope", scope); values.put("game_id", gameId == null ? "" : gameId); values.put("memory_type", memoryType); values.put("record_id", recordId); values.put("client_request_id", UUID.randomUUID().toString()); values.put("expected_revision", revision); values.put("payload_json", payloadJson); values.put("state", "PENDING"); values.put("created_at", now); values.put("updated_at", now);
                // The new cloud id is linked to the row only when the row had none and the outbox
                // insert took effect. If the insert is ignored, the row stays unlinked and a fresh
                // id is made on the next pass.
                if (db.insertWithOnConflict("memory_sync_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE) > 0) { if (isBlank(readString(cursor, "cloud_record_id"))) { ContentValues link = new ContentValues(); link.put("cloud_record_id", recordId); updateRows(table, link, "id=? AND user_id=?", new String[]{String.valueOf(id), userId}); } created++; }
            }
        } finally { cursor.close(); } return created;
    }

    /**
     * Returns true only when the newest non-delete outbox payload for the record equals the given
     * one, once both have expected_revision removed. Gson's JsonObject equality compares members
     * regardless of their order. No prior row, or a payload that fails to parse, gives false, so
     * the caller queues. The comparison works on a deep copy, so the caller's object is not
     * changed.
     */
    public final boolean hasSamePendingPayload(String userId, String recordId, JsonObject payload) {
        Cursor cursor = db.query("memory_sync_outbox", new String[]{"payload_json"}, "user_id=? AND record_id=? AND payload_json NOT LIKE '%\"_operation\":\"delete\"%'", new String[]{userId, recordId}, null, null, "id DESC", "1");
        try { if (!cursor.moveToFirst()) return false; JsonObject old = JsonParser.parseString(cursor.getString(0)).getAsJsonObject(); old.remove("expected_revision"); JsonObject current = payload.deepCopy(); current.remove("expected_revision"); return old.equals(current);
        } catch (RuntimeException ex) { return false; } finally { cursor.close(); }
    }

    /**
     * CONFLICT_REPLACE on the five-column key keeps one row per record, holding the latest applied
     * revision and deleted flag.
     */
    public final void upsertRemoteRecord(String userId, String scope, String gameId, String memoryType, String recordId, int revision, boolean deleted) {
        ContentValues values = new ContentValues(); values.put("user_id", userId); values.put("scope", scope); values.put("game_id", gameId); values.put("memory_type", memoryType); values.put("record_id", recordId); values.put("revision", revision); values.put("deleted", deleted ? 1 : 0); values.put("updated_at", nowMillis()); db.insertWithOnConflict("memory_sync_remote", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * A record never seen remotely counts as newer; otherwise only a strictly higher revision
     * does, so replaying the same revision writes nothing.
     */
    public final boolean isNewerRevision(String userId, String scope, String gameId, String memoryType, String recordId, int revision) {
        Cursor cursor = db.query("memory_sync_remote", new String[]{"revision"}, "user_id=? AND scope=? AND game_id=? AND memory_type=? AND record_id=?", new String[]{userId, scope, gameId, memoryType, recordId}, null, null, null, "1");
        try { return !cursor.moveToFirst() || cursor.getInt(0) < revision; } finally { cursor.close(); }
    }
    /**
     * Maps the three synced memory types to their tables. Anything else gives null, which
     * applyRemoteRecord treats as a rejection.
     */
    public static String tableForType(String memoryType) { if ("core".equals(memoryType)) return "platform_core_memory"; if ("pref".equals(memoryType)) return "platform_pref_memory"; if ("diary".equals(memoryType)) return "platform_diary_memory"; return null; }
    public static void putNullableString(ContentValues values, String column, String value) { if (value == null) values.putNull(column); else values.put(column, value); }
    /**
     * Zero and negative values are stored as NULL, so an absent optional time or id in remote
     * metadata never becomes a literal 0.
     */
    public static void putPositiveLong(ContentValues values, String column, Long value) { if (value == null || value <= 0) values.putNull(column); else values.put(column, value); }
    /**
     * Gives null when the object is null, the key is missing or its value is JSON null.
     */
    public static String jsonString(JsonObject obj, String key) { return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null; }
    /**
     * Any conversion failure, such as a non-numeric string, gives null instead of throwing.
     */
    public static Long jsonLong(JsonObject obj, String key) { try { return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : null; } catch (RuntimeException e) { return null; } }
    public static double jsonDouble(JsonObject obj, String key, double fallback) { try { return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsDouble() : fallback; } catch (RuntimeException e) { return fallback; } }
    // 小于 1e12 的值按秒处理并换算为毫秒。
    public static long jsonMillis(JsonObject obj, String key, long fallback) {
        Long value = jsonLong(obj, key);
        // Missing, unparsable, zero or negative values take the fallback.
        if (value == null || value <= 0) return fallback;
        // For example, 1234567890 is below 10^12 and becomes 1234567890000, while 1234567890000 is
        // returned unchanged.
        return value < 1_000_000_000_000L ? value * 1000L : value;
    }
    /**
     * Keys with blank or non-positive values are left out of the JSON object entirely rather than
     * written as null.
     */
    public static void setNonBlank(JsonObject obj, String key, String value) { if (!isBlank(value)) obj.addProperty(key, value); }
    public static void setPositiveLong(JsonObject obj, String key, Long value) { if (value != null && value > 0) obj.addProperty(key, value); }
    /**
     * Builds a match-review upload for a summary and inserts it into the outbox under a fixed game
     * scope and game id. It returns 0 without writing for a guest user (any case), a null final
     * rank or blank summary text. The record id comes from MatchCodec.toRecordId. The end time is
     * the payload's match end time if present, else the summary's updatedAt, else now.
     */
    public synchronized long enqueueMatchReview(MidMatchSummaryVO summary) {
        validateMidMatchSummary(summary);
        if ("guest".equalsIgnoreCase(summary.getUserId()) || summary.getFinalRank() == null || isBlank(summary.getSummaryText())) return 0L;
        long now = nowMillis();
        String recordId = MatchCodec.toRecordId(summary.getMatchId());
        long endTime = summary.getSummary() != null && summary.getSummary().getMatchEndTime() != null ? summary.getSummary().getMatchEndTime() : summary.getUpdatedAt() > 0 ? summary.getUpdatedAt() : now;
        // result carries the final rank and mode carries the season. The full payload and its
        // fielded composition are attached only when present.
        JsonObject meta = new JsonObject(); meta.addProperty("match_id", summary.getMatchId()); meta.addProperty("match_end_time", MatchCodec.toEventTime(endTime)); meta.addProperty("result", summary.getFinalRank()); meta.addProperty("mode", summary.getSeason());
        if (summary.getSummary() != null) meta.add("review_payload", json.toJsonTree(summary.getSummary())); if (summary.getSummary() != null && summary.getSummary().getFieldedComp() != null) meta.add("fielded_comp", json.toJsonTree(summary.getSummary().getFieldedComp()));
        JsonObject payload = new JsonObject(); payload.addProperty("scope", "game"); payload.addProperty("game_id", "tft"); payload.addProperty("memory_type", "match_review"); payload.addProperty("record_id", recordId); int revision = currentRevision(summary.getUserId(), "game", "tft", "match_review", recordId); payload.addProperty("expected_revision", revision); payload.add("items", json.toJsonTree(Collections.singletonList(summary.getSummaryText()))); payload.addProperty("event_time", MatchCodec.toEventTime(endTime)); payload.add("metadata", meta);
        ContentValues values = new ContentValues(); values.put("user_id", summary.getUserId()); values.put("scope", "game"); values.put("game_id", "tft"); values.put("memory_type", "match_review"); values.put("record_id", recordId); values.put("client_request_id", UUID.randomUUID().toString()); values.put("expected_revision", revision); values.put("payload_json", json.toJson(payload)); values.put("state", "PENDING"); values.put("created_at", now); values.put("updated_at", now);
        return db.insertWithOnConflict("memory_sync_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Applies a remote match review to mid_match_summary. Only the game scope with the fixed game
     * id is accepted (case-insensitive), and only a revision strictly above the stored one. The
     * match id is the part of recordId after its last colon, so an id ending in :M42 gives M42 and
     * an id without a colon is used whole. Unless it returns false early, it records the remote
     * revision in the same transaction, even when no summary row is written.
     */
    public synchronized boolean saveMatchReview(String userId, String scope, String gameId, String recordId, String text, String metadataJson, long eventTimeSeconds, int revision, boolean deleted) {
        if (isBlank(userId) || isBlank(recordId) || revision <= 0 || !"game".equalsIgnoreCase(scope) || !"tft".equalsIgnoreCase(gameId)) return false;
        Cursor cursor = db.query("memory_sync_remote", new String[]{"revision"}, "user_id=? AND scope=? AND game_id=? AND memory_type=? AND record_id=?",
                new String[]{userId, scope, gameId, "match_review", recordId}, null, null, null, "1");
        try { if (cursor.moveToFirst() && cursor.getInt(0) >= revision) return false; } finally { cursor.close(); }
        MidMatchSummaryVO input = new MidMatchSummaryVO(); input.setUserId(userId); input.setMatchId(recordId.substring(recordId.lastIndexOf(':') + 1)); input.setSeason("cloud");
        JsonObject parsed = metadataJson == null ? null : (JsonObject) parseJson(metadataJson, JsonObject.class);
        // A mode starting with current_ has that prefix stripped before it selects the gameplay
        // scope, for example current_S13 becomes S13. The SQL backfill in createSchema also builds
        // the scope from the text after the prefix.
        String metadataMode = parsed != null && parsed.has("mode") && !parsed.get("mode").isJsonNull() ? parsed.get("mode").getAsString() : null;
        if (metadataMode != null && metadataMode.startsWith("current_")) metadataMode = metadataMode.substring("current_".length());
        String safeScopeId = "game".equalsIgnoreCase(scope) && "tft".equalsIgnoreCase(gameId)
                ? ScopeKey.forGameplayMode(metadataMode).toScopeId() : ScopeKey.platformDefault().toScopeId();
        if (isBlank(metadataMode) && "game".equalsIgnoreCase(scope) && "tft".equalsIgnoreCase(gameId)) {
            // metadata 里没有 mode 时，只用同用户同 match_id 的唯一本地复盘回填 scope；多于一条则放弃本次写入。
            Cursor local = db.query("mid_match_summary", null,
                    "user_id=? AND match_id=? AND is_delete=0 AND scope_id LIKE ?",
                    new String[]{userId, input.getMatchId(), "g=jinchanchan;m=%;s=gameplay"}, null, null, null, "2");
            try {
                // Fetching at most two rows is enough to tell zero, one and many apart. With two
                // matches the scope is ambiguous, and the call returns false before any write or
                // revision update.
                if (local.getCount() > 1) return false;
                if (local.moveToFirst()) { MidMatchSummaryVO matched = midMatchFromCursor(local); safeScopeId = matched.getScopeId(); input.setSeason(matched.getSeason()); }
            } finally { local.close(); }
        }
        // Times are the event seconds multiplied by 1000. A zero event time leaves them at 0,
        // which midMatchValues turns into now when the row is written.
        input.setScopeId(safeScopeId); input.setSummaryText(text == null ? "" : text); long reviewNow = eventTimeSeconds * 1000L; input.setUpdatedAt(reviewNow); input.setCreatedAt(reviewNow);
        // For a live record, the rank comes from the metadata result and the season from the raw
        // mode, with any current_ prefix kept. This overrides the cloud or local season set
        // earlier.
        if (!deleted && parsed != null) { if (parsed.has("result") && !parsed.get("result").isJsonNull()) input.setFinalRank(parsed.get("result").getAsInt()); if (parsed.has("mode") && !parsed.get("mode").isJsonNull()) input.setSeason(parsed.get("mode").getAsString()); }
        beginTransaction();
        try {
            if (deleted) {
                ContentValues deleteValues = new ContentValues(); deleteValues.put("is_delete", 1); deleteValues.put("updated_at", reviewNow);
                updateRows("mid_match_summary", deleteValues, "user_id=? AND scope_id=? AND match_id=?", new String[]{userId, input.getScopeId(), input.getMatchId()});
            } else if (input.getFinalRank() != null && !isBlank(input.getSummaryText())) {
                // existing is looked up in the resolved scope. When found, the new row keeps its
                // original created_at and the later of the two updated times.
                MidMatchSummaryVO existing = findMidMatchSummary(userId, input.getScopeId(), input.getMatchId());
                JsonObject parsedPayload = parsed == null || !parsed.has("review_payload") || !parsed.get("review_payload").isJsonObject() ? null : parsed.getAsJsonObject("review_payload").deepCopy();
                if (existing != null) {
                    input.setCreatedAt(existing.getCreatedAt()); input.setUpdatedAt(Math.max(existing.getUpdatedAt(), input.getUpdatedAt()));
                    // 云端 payload 优先，本地复盘只补缺失或为 null 的字段。
                    if (existing.getSummary() != null) {
                        JsonObject local = json.toJsonTree(existing.getSummary()).getAsJsonObject(); if (parsedPayload == null) parsedPayload = local;
                        else for (Map.Entry entry : (Set<Map.Entry>) (Set) local.entrySet()) if (!parsedPayload.has((String) entry.getKey()) || parsedPayload.get((String) entry.getKey()).isJsonNull()) parsedPayload.add((String) entry.getKey(), (JsonElement) entry.getValue());
                    }
                }
                // The merged JSON is parsed into the payload type. If there was nothing to parse,
                // the local summary is reused; if only fielded_comp arrived, an empty payload is
                // created to hold it.
                MidMatchSummaryPayloadVO payload = parsedPayload == null ? null : (MidMatchSummaryPayloadVO) parseJson(parsedPayload.toString(), MidMatchSummaryPayloadVO.class);
                if (payload == null && existing != null) payload = existing.getSummary();
                if (payload == null && parsed != null && parsed.has("fielded_comp") && parsed.get("fielded_comp").isJsonObject()) payload = new MidMatchSummaryPayloadVO();
                // The payload's identity fields are overwritten from the input so they agree with
                // the row's match id, rank and season. A missing end time becomes the review time,
                // and a missing composition is parsed from the metadata.
                if (payload != null) { payload.setMatchId(input.getMatchId()); payload.setResult(input.getFinalRank()); payload.setMode(input.getSeason()); if (payload.getMatchEndTime() == null) payload.setMatchEndTime(reviewNow); if (payload.getFieldedComp() == null && parsed != null && parsed.has("fielded_comp")) payload.setFieldedComp((MidMatchSummaryPayloadVO.FieldedCompVO) parseJson(parsed.get("fielded_comp").toString(), MidMatchSummaryPayloadVO.FieldedCompVO.class)); }
                input.setSummary(payload);
                // When the stored row differs in text, rank or the compared payload fields,
                // updated_at is pushed past both the previous value and now. For example, 5000
                // with now at 3000 becomes 5001.
                if (existing != null && !sameSummary(existing, input)) input.setUpdatedAt(Math.max(input.getUpdatedAt() + 1, nowMillis()));
                // The (user, scope, match) unique index makes this replace the existing row rather
                // than add one. input never had an id set, so the replacement row gets a new id.
                insertReplace("mid_match_summary", midMatchValues(input));
            }
            // Writes the same remote row upsertRemoteRecord would, with memory_type fixed to
            // match_review. A replay of this revision then fails the check at the top.
            ContentValues values = new ContentValues(); values.put("user_id", userId); values.put("scope", scope); values.put("game_id", gameId); values.put("memory_type", "match_review"); values.put("record_id", recordId); values.put("revision", revision); values.put("deleted", deleted ? 1 : 0); values.put("updated_at", nowMillis());
            db.insertWithOnConflict("memory_sync_remote", null, values, SQLiteDatabase.CONFLICT_REPLACE); markTransactionSuccessful(); return true;
        } finally { endTransaction(); }
    }
    /**
     * Two summaries count as the same when their text, rank and five payload fields match under
     * Objects.equals. A null payload compares as null on every field, and other payload fields,
     * such as end time or composition, do not affect the result.
     */
    public static boolean sameSummary(MidMatchSummaryVO left, MidMatchSummaryVO right) {
        if (!Objects.equals(left.getSummaryText(), right.getSummaryText()) || !Objects.equals(left.getFinalRank(),right.getFinalRank())) return false;
        MidMatchSummaryPayloadVO leftPayload = left.getSummary(), rightPayload = right.getSummary();
        return Objects.equals(leftPayload == null ? null : leftPayload.getSummaryTitle(), rightPayload == null ? null : rightPayload.getSummaryTitle()) &&
                Objects.equals(leftPayload == null ? null : leftPayload.getKeyDecisions(), rightPayload == null ? null : rightPayload.getKeyDecisions()) &&
                Objects.equals(leftPayload == null ? null : leftPayload.getMistakes(), rightPayload == null ? null : rightPayload.getMistakes()) &&
                Objects.equals(leftPayload == null ? null : leftPayload.getHighlights(), rightPayload == null ? null : rightPayload.getHighlights()) &&
                Objects.equals(leftPayload == null ? null : leftPayload.getNextGameSuggestions(), rightPayload == null ? null : rightPayload.getNextGameSuggestions());
    }
    /**
     * Resets one existing outbox row, whose id is given as sourceId, back to PENDING with
     * next_retry_at 0. It also sets a new client request id, expected revision and payload.
     * Returns the number of rows updated; it never inserts, so an unknown id gives 0.
     */
    public synchronized int enqueueOutbox(long sourceId, String clientRequestId, int expectedRevision, String payloadJson, String lastError) {
        if (sourceId <= 0 || isBlank(clientRequestId) || isBlank(payloadJson)) return 0;
        ContentValues values = new ContentValues(); values.put("client_request_id", clientRequestId); values.put("expected_revision", Math.max(0, expectedRevision)); values.put("payload_json", payloadJson); values.put("state", "PENDING"); values.put("next_retry_at", 0L); values.put("last_error", lastError); values.put("updated_at", nowMillis());
        return updateRows("memory_sync_outbox", values, "id=?", new String[]{String.valueOf(sourceId)});
    }

    /**
     * Stores the summary and queues its review upload in one transaction, so an exception in
     * either step rolls back both. Returns what enqueueMatchReview returns; 0 means the row was
     * stored but nothing was queued.
     */
    public synchronized long upsertMidMatchSummary(MidMatchSummaryVO summary) {
        validateMidMatchSummary(summary);
        beginTransaction();
        try {
            insertReplace("mid_match_summary", midMatchValues(summary));
            long outboxId = enqueueMatchReview(summary); markTransactionSuccessful(); return outboxId;
        } finally { endTransaction(); }
    }

    /**
     * Each filter is added only when non-blank, so with every argument blank it lists all live
     * summaries. The user clause replaces the base string so its placeholder comes first, matching
     * the order of args.
     */
    public synchronized List findMidMatchSummaries(String userId, String scopeId, String season, int limit) {
        String where = "is_delete=0";
        List args = new ArrayList();
        if (!isBlank(userId)) {
            where = "is_delete=0 AND user_id=?";
            args.add(userId);
        }
        if (!isBlank(season)) {
            where = where + " AND season=?";
            args.add(season);
        }
        if (!isBlank(scopeId)) {
            where = where + " AND scope_id=?";
            args.add(normalizeScope(scopeId));
        }
        return queryList("mid_match_summary", where, toStringArray(args), "created_at DESC", limit, this::midMatchFromCursor);
    }

    /**
     * Applies the same filters inside a half-open created_at window. The window arguments are
     * added first, so the user clause goes after them to keep the placeholder order aligned.
     */
    public synchronized List findMidMatchSummariesInRange(String userId, String scopeId, String season, long fromTimestampMillis, long toTimestampMillis, int limit) {
        if (fromTimestampMillis <= 0 || toTimestampMillis <= fromTimestampMillis) return Collections.emptyList();
        String where = "is_delete=0 AND created_at>=? AND created_at<?";
        List args = new ArrayList();
        args.add(String.valueOf(fromTimestampMillis));
        args.add(String.valueOf(toTimestampMillis));
        if (!isBlank(userId)) {
            where = "is_delete=0 AND created_at>=? AND created_at<? AND user_id=?";
            args.add(userId);
        }
        if (!isBlank(season)) {
            where = where + " AND season=?";
            args.add(season);
        }
        if (!isBlank(scopeId)) {
            where = where + " AND scope_id=?";
            args.add(normalizeScope(scopeId));
        }
        return queryList("mid_match_summary", where, toStringArray(args), "created_at DESC", limit, this::midMatchFromCursor);
    }

    /**
     * Keeps the newest keepCount summaries by created_at across all users and hard-deletes the
     * rest, including soft-deleted rows. 0 deletes the whole table, and a negative count throws.
     * For example, keepCount 100 over 130 rows deletes the 30 oldest.
     */
    public synchronized int pruneMidMatchSummaries(int keepCount) {
        if (keepCount < 0) {
            throw new IllegalArgumentException("keepCount must be >= 0");
        }
        if (keepCount == 0) {
            return deleteRows("mid_match_summary", null, null);
        }
        String sql = "id IN (SELECT id FROM mid_match_summary ORDER BY created_at DESC LIMIT -1 OFFSET ?)";
        return deleteRows("mid_match_summary", sql, new String[]{String.valueOf(keepCount)});
    }

    /**
     * Returns the newest live row by updated_at for the user and match. Without a scope any scope
     * matches, so when one match id exists in two scopes, the more recently updated row wins.
     */
    public synchronized MidMatchSummaryVO findMidMatchSummary(String userId, String scopeId, String matchId) {
        if (isBlank(userId) || isBlank(matchId)) {
            return null;
        }
        String where = "user_id=? AND match_id=? AND is_delete=0";
        List args = new ArrayList();
        args.add(userId);
        args.add(matchId);
        if (!isBlank(scopeId)) {
            where = "user_id=? AND match_id=? AND is_delete=0 AND scope_id=?";
            args.add(normalizeScope(scopeId));
        }
        return (MidMatchSummaryVO) queryFirst("mid_match_summary", where, toStringArray(args), "updated_at DESC", this::midMatchFromCursor);
    }

    /**
     * Only rows not yet expired at the given time are considered, optionally including
     * soft-deleted ones. Without a scope any scope matches, and the newest by updated_at is taken.
     */
    public final ShortMatchSnapshotVO findMatchSnapshot(String userId, String matchId, String scopeId, boolean includeDeleted, Long nowTimestamp) {
        if (isBlank(userId) || isBlank(matchId)) {
            return null;
        }
        long now = nowOrDefault(nowTimestamp);
        String where = includeDeleted
                ? "user_id=? AND match_id=? AND expire_at>?"
                : "user_id=? AND match_id=? AND is_delete=0 AND expire_at>?";
        List args = new ArrayList();
        args.add(userId);
        args.add(matchId);
        args.add(String.valueOf(now));
        if (!isBlank(scopeId)) {
            where = where + " AND scope_id=?";
            args.add(normalizeScope(scopeId));
        }
        return (ShortMatchSnapshotVO) queryFirst("short_match_snapshot", where, toStringArray(args), "updated_at DESC", this::matchSnapshotFromCursor);
    }

    /**
     * Follows the same rules as findMatchSnapshot, keyed by session instead of match.
     */
    public final ShortDialogContextVO findDialogContext(String userId, String sessionId, String scopeId, boolean includeDeleted, Long nowTimestamp) {
        if (isBlank(userId) || isBlank(sessionId)) {
            return null;
        }
        long now = nowOrDefault(nowTimestamp);
        String where = includeDeleted
                ? "user_id=? AND session_id=? AND expire_at>?"
                : "user_id=? AND session_id=? AND is_delete=0 AND expire_at>?";
        List args = new ArrayList();
        args.add(userId);
        args.add(sessionId);
        args.add(String.valueOf(now));
        if (!isBlank(scopeId)) {
            where = where + " AND scope_id=?";
            args.add(normalizeScope(scopeId));
        }
        return (ShortDialogContextVO) queryFirst("short_dialog_context", where, toStringArray(args), "updated_at DESC", this::dialogContextFromCursor);
    }

    /**
     * Null include flags mean that the snapshot and the dialog context are read and soft-deleted
     * rows are left out. Both lookups share one time and one scope. Because the scope is
     * normalized first, a blank scope reads only the platform default rather than every scope.
     */
    public synchronized ShortMemoryReadResultVO readShortMemory(ShortMemoryReadRequestVO request) {
        requireNonNull(request, "shortMemoryReadRequest");
        ShortMemoryReadResultVO result = new ShortMemoryReadResultVO();
        boolean readSnapshot = request.getIncludeSnapshot() == null || request.getIncludeSnapshot();
        boolean readDialog = request.getIncludeDialog() == null || request.getIncludeDialog();
        boolean includeDeleted = request.getIncludeDeleted() != null && request.getIncludeDeleted();
        long now = nowOrDefault(request.getNowTimestamp());
        String scopeId = normalizeScope(request.getScopeId());

        if (readSnapshot) {
            ShortMatchSnapshotVO snapshot = findMatchSnapshot(request.getUserId(), request.getMatchId(), scopeId, includeDeleted, now);
            result.setSnapshot(snapshot);
            result.setSnapshotPayload(snapshot == null ? null : snapshot.getSnapshotPayload());
        }

        if (readDialog) {
            ShortDialogContextVO dialogContext = findDialogContext(request.getUserId(), request.getSessionId(), scopeId, includeDeleted, now);
            result.setDialogContext(dialogContext);
            // A missing dialog context gives an empty slot list. Messages are cut to the last
            // recentMessageLimit entries; a null or non-positive limit keeps them all.
            result.setContextSlots(dialogContext == null ? Collections.EMPTY_LIST : dialogContext.getContextSlots());
            List messages = dialogContext == null ? null : dialogContext.getRecentMessages();
            result.setRecentMessages(lastN(messages, request.getRecentMessageLimit()));
        }
        return result;
    }

    /**
     * Lists raw vector rows, newest first and with no limit, for one dimension and optionally one
     * version and set of source types; nothing is scored here. Source types are trimmed and
     * deduplicated before they become IN placeholders. appendSyncScopeFilter may widen the scope
     * to shared preference rows.
     */
    public List searchPlatformVectors(String userId, int queryDim, String targetVectorVersion,
                                      List sourceTypes, String scopeId) {
        synchronized (this) {
            if (isBlank(userId) || queryDim <= 0) return Collections.emptyList();
            List safeSourceTypes = distinctNonBlank(sourceTypes);
            StringBuilder where = new StringBuilder("user_id=? AND is_delete=0 AND dim=?");
            List args = new ArrayList();
            args.add(userId);
            args.add(String.valueOf(queryDim));
            if (!isBlank(targetVectorVersion)) {
                where.append(" AND vector_version=?");
                args.add(targetVectorVersion.trim());
            }
            appendSyncScopeFilter(where, args, scopeId);
            if (!safeSourceTypes.isEmpty()) {
                where.append(" AND source_type IN (");
                for (int i = 0; i < safeSourceTypes.size(); i++) {
                    if (i > 0) where.append(",");
                    where.append("?");
                    args.add(safeSourceTypes.get(i));
                }
                where.append(")");
            }
            return queryList(
                    "platform_memory_vector",
                    where.toString(),
                    toStringArray(args),
                    "created_at DESC",
                    0,
                    this::vectorFromCursor
            );
        }
    }

    /**
     * Lets appendSyncScopeFilter decide the scope clause. searchVectorsInScope below instead
     * matches scope_id exactly when a scope is given. Both return at most topK items.
     */
    public synchronized List searchVectors(String userId, float[] queryVector, String vectorVersion,
                                           List sourceTypes, String scopeId, int topK) {
        return searchVectorsInternal(userId, queryVector, vectorVersion, sourceTypes, scopeId, topK, false);
    }

    public synchronized List searchVectorsInScope(String userId, float[] queryVector, String vectorVersion,
                                                  List sourceTypes, String scopeId, int topK) {
        return searchVectorsInternal(userId, queryVector, vectorVersion, sourceTypes, scopeId, topK, true);
    }

    /**
     * Scores every candidate row by brute force. It loads all rows matching the user, dimension
     * and filters, decodes each blob and scores it as cosine similarity times the row weight, with
     * negative weights clamped to 0. It returns the topK highest. A zero-length or zero-norm query
     * vector, or a non-positive topK, returns an empty list.
     */
    public final List searchVectorsInternal(String userId, float[] query, String vectorVersion,
                                            List sourceTypes, String scopeId, int topK,
                                            boolean exactScope) {
        if (isBlank(userId) || query == null || query.length == 0 || topK <= 0) return Collections.emptyList();
        float queryNorm = vectorNorm(query);
        if (queryNorm <= 0f) return Collections.emptyList();

        List safeSourceTypes = distinctNonBlank(sourceTypes);
        StringBuilder sql = new StringBuilder(
                "SELECT source_type, source_id, content, vector, dim, weight, created_at FROM platform_memory_vector " +
                        "WHERE user_id=? AND is_delete=0 AND dim=?"
        );
        List args = new ArrayList();
        args.add(userId); args.add(String.valueOf(query.length));
        if (!isBlank(vectorVersion)) { sql.append(" AND vector_version=?"); args.add(vectorVersion.trim()); }
        if (exactScope && !isBlank(scopeId)) { sql.append(" AND scope_id=?"); args.add(scopeId.trim()); }
        else appendSyncScopeFilter(sql, args, scopeId);
        if (!safeSourceTypes.isEmpty()) {
            sql.append(" AND source_type IN (");
            for (int i = 0; i < safeSourceTypes.size(); i++) { if (i > 0) sql.append(","); sql.append("?"); args.add(safeSourceTypes.get(i)); }
            sql.append(")");
        }
        sql.append(" ORDER BY created_at DESC");

        Cursor cursor = db.rawQuery(sql.toString(), toStringArray(args));
        try {
            int typeIndex = cursor.getColumnIndexOrThrow("source_type"); int idIndex = cursor.getColumnIndexOrThrow("source_id");
            int textIndex = cursor.getColumnIndexOrThrow("content"); int vectorIndex = cursor.getColumnIndexOrThrow("vector");
            int dimIndex = cursor.getColumnIndexOrThrow("dim"); int weightIndex = cursor.getColumnIndexOrThrow("weight");
            int timeIndex = cursor.getColumnIndexOrThrow("created_at"); List scored = new ArrayList();
            while (cursor.moveToNext()) {
                // Both the stored dim and the decoded length are checked per row, so a row whose
                // dim disagrees with its actual bytes is skipped rather than scored against
                // misaligned data.
                if (cursor.getInt(dimIndex) != query.length) continue;
                float[] vector = bytesToFloats(cursor.getBlob(vectorIndex));
                if (vector == null || vector.length != query.length) continue;
                float vectorNorm = vectorNorm(vector); if (vectorNorm <= 0f) continue;
                float weight = cursor.isNull(weightIndex) ? 1f : cursor.getFloat(weightIndex);
                // For example, cosine 0.8 with weight 0.5 scores 0.4. A weight of -1 scores 0, and
                // a NULL weight counts as 1.
                double score = cosineSimilarity(query, queryNorm, vector, vectorNorm) * Math.max(weight, 0f);
                MemoryRetrievedItemVO item = new MemoryRetrievedItemVO(); item.setSourceType(cursor.getString(typeIndex));
                item.setSourceId(String.valueOf(cursor.getLong(idIndex))); item.setContent(cursor.isNull(textIndex) ? "" : cursor.getString(textIndex));
                item.setScore(score); item.setWeight((double) weight); item.setReason("platform_vector"); item.setCreatedAt(cursor.isNull(timeIndex) ? 0L : cursor.getLong(timeIndex));
                scored.add(item);
            }
            // Sorted by descending score. Ties keep query order, newest first, because List.sort
            // is stable. The sublist is copied so the result does not stay a view over the full
            // scored list.
            if (scored.isEmpty()) return Collections.emptyList(); scored.sort((Comparator<MemoryRetrievedItemVO>) (left, right) -> Double.compare(scoreOf(right), scoreOf(left)));
            return scored.size() > topK ? new ArrayList(scored.subList(0, topK)) : scored;
        } finally { cursor.close(); }
    }

    /**
     * A non-positive limit passes null to the query, meaning no LIMIT. All columns are selected so
     * mappers can read any of them by name. The cursor is closed even if a mapper throws.
     */
    public final List queryList(String table, String where, String[] args, String orderBy, int limit, CursorMapper mapper) {
        String limitValue = limit > 0 ? String.valueOf(limit) : null;
        Cursor cursor = db.query(table, null, where, args, null, null, orderBy, limitValue);
        try {
            List list = new ArrayList();
            while (cursor.moveToNext()) {
                list.add(mapper.map(cursor));
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Uses LIMIT 1 with the given ordering and returns null when nothing matches.
     */
    public final Object queryFirst(String table, String where, String[] args, String orderBy, CursorMapper mapper) {
        Cursor cursor = db.query(table, null, where, args, null, null, orderBy, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return mapper.map(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Blank input and any parse failure both give null, so callers cannot tell malformed JSON from
     * absent JSON.
     */
    public final Object parseJson(String json, Class type) {
        if (isBlank(json)) {
            return null;
        }
        try {
            return this.json.fromJson(json, type);
        } catch (Exception ignored) {
            return null;
        }
    }

    public final Object parseJsonType(String json, Type type) {
        if (isBlank(json)) {
            return null;
        }
        try {
            return this.json.fromJson(json, type);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts three stored shapes, tried in order: a JSON array of payloads, an object whose
     * stageSnapshots field is such an array, and a single payload object wrapped into a
     * one-element list. Parsing an object as a list fails and yields null, which lets the later
     * branches run. Returns null only when no shape parses.
     */
    public final List parseSnapshotPayload(String json) {
        List payloadList = (List) parseJsonType(json, snapshotPayloadListType);
        if (payloadList != null) {
            return payloadList;
        }

        JsonObject envelope = (JsonObject) parseJson(json, JsonObject.class);
        if (envelope != null) {
            JsonElement stageSnapshots = envelope.get("stageSnapshots");
            if (stageSnapshots != null && stageSnapshots.isJsonArray()) {
                List legacy = (List) this.json.fromJson(stageSnapshots, snapshotPayloadListType);
                // An array that decodes to null gives an empty list, so an object with
                // stageSnapshots never falls through to the single-payload branch.
                if (legacy == null) {
                    return new ArrayList();
                }
                return legacy;
            }
        }

        ShortMemorySnapshotPayloadVO singlePayload = (ShortMemorySnapshotPayloadVO) parseJson(json, ShortMemorySnapshotPayloadVO.class);
        if (singlePayload == null) {
            return null;
        }
        List normalized = new ArrayList();
        normalized.add(singlePayload);
        return normalized;
    }

    public final String toJson(Object value) {
        return json.toJson(value);
    }

    /**
     * Decodes little-endian 32-bit floats, four bytes each. Returns null for a null or empty blob
     * or a length not divisible by 4. For example, 12 bytes give 3 floats.
     */
    public static float[] bytesToFloats(byte[] blob) {
        if (blob == null || blob.length == 0 || blob.length % 4 != 0) {
            return null;
        }
        int dim = blob.length / 4;
        float[] out = new float[dim];
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < dim; i++) {
            out[i] = buffer.getFloat();
        }
        return out;
    }

    /**
     * Computes the Euclidean length, summed in float. Returns 0 for null or empty input, and
     * callers skip vectors with a zero norm.
     */
    public static float vectorNorm(float[] values) {
        if (values == null || values.length == 0) {
            return 0f;
        }
        float sum = 0f;
        for (float v : values) {
            sum += v * v;
        }
        return (float) Math.sqrt(sum);
    }

    /**
     * Returns 0 for mismatched lengths or a zero norm instead of dividing. The caller supplies the
     * norms, so the query's norm is computed once per search. For example, (1,0) and (1,1) give 1
     * / (1 × 1.414), about 0.707.
     */
    public static float cosineSimilarity(float[] left, float norm1, float[] right, float norm2) {
        if (left == null || right == null || left.length == 0 || right.length == 0 || left.length != right.length) {
            return 0f;
        }
        if (norm1 <= 0f || norm2 <= 0f) {
            return 0f;
        }
        float sum = 0f;
        for (int i = 0; i < left.length; i++) {
            sum += left[i] * right[i];
        }
        return sum / (norm1 * norm2);
    }

    public static String normalizeScope(String scopeId) {
        // 为空时回落到平台默认 scope。
        if (isBlank(scopeId)) return ScopeKey.platformDefault().toScopeId();
        // Non-blank values are only trimmed, not case-folded, so scope equality in SQL stays
        // case-sensitive.
        return scopeId.trim();
    }

    // 从 "g=<game>;..." 形式的 scope 中取出游戏；平台 scope 或无法解析时返回 null。
    public static String gameFromScope(String scopeId) {
        if (isBlank(scopeId)) {
            return null;
        }
        String lower = scopeId.trim().toLowerCase(Locale.US);
        if (!lower.startsWith("g=")) {
            return null;
        }
        int end = lower.indexOf(';');
        // The game part runs from after g= up to the first semicolon, or to the end when there is
        // none. For example, G=Foo;m=x gives foo before MatchCodec maps it.
        String game = end < 0 ? lower.substring(2) : lower.substring(2, end);
        if (!isBlank(game) && !"platform".equals(game)) {
            return MatchCodec.toCloudGameId(game);
        }
        return null;
    }

    /**
     * Adds nothing for a blank scope, so the query is then unscoped. The platform default scope
     * also matches rows with NULL or blank scope_id. The clause always ends with a closing
     * parenthesis, which the pref and sync variants remove to insert extra alternatives.
     */
    public static void appendScopeFilter(StringBuilder sql, List args, String scopeId) {
        if (isBlank(scopeId)) {
            return;
        }
        sql.append(" AND (scope_id=?");
        args.add(scopeId.trim());
        if ("g=platform;m=default;s=chat".equals(scopeId.trim())) {
            sql.append(" OR scope_id IS NULL OR TRIM(scope_id)=''");
        }
        sql.append(")");
    }

    // 偏好类查询在 scope 条件的右括号前追加共享的偏好 scope。
    public static void appendPrefScopeFilter(StringBuilder sql, List args, String scopeId, String sourceType) {
        appendScopeFilter(sql, args, scopeId);
        // At most one widening applies, checked in the order platform, game, default. Each one
        // removes the last character, which it takes to be the closing parenthesis just written,
        // and re-adds it after its OR terms.
        if ("pref".equals(sourceType) && ScopeMatcher.includesPlatformPrefs(scopeId)) {
            sql.setLength(sql.length() - 1);
            sql.append(" OR scope_id=?)");
            args.add(ScopeKey.platformDefault().toScopeId());
            return;
        }
        if ("pref".equals(sourceType) && ScopeMatcher.includesGamePrefs(scopeId)) {
            sql.setLength(sql.length() - 1);
            sql.append(" OR scope_id LIKE ? OR scope_id LIKE ?)");
            args.add("g=jinchanchan;%");
            args.add("g=delta;%");
            return;
        }
        if ("pref".equals(sourceType) && ScopeMatcher.includesDefaultPrefs(scopeId)) {
            sql.setLength(sql.length() - 1);
            sql.append(" OR scope_id=?)");
            args.add(ScopeKey.platformDefault().toScopeId());
        }
    }

    public static void appendSyncScopeFilter(StringBuilder sql, List args, String scopeId) {
        appendScopeFilter(sql, args, scopeId);
        // Applies the same widening as the pref variant, but each extra alternative is limited to
        // source_type pref, so searches for core or diary vectors stay within the requested scope.
        if (ScopeMatcher.includesPlatformPrefs(scopeId)) { sql.setLength(sql.length() - 1); sql.append(" OR (scope_id=? AND source_type='pref'))");
            args.add(ScopeKey.platformDefault().toScopeId()); return; }
        if (ScopeMatcher.includesGamePrefs(scopeId)) { sql.setLength(sql.length() - 1); sql.append(" OR (scope_id LIKE ? AND source_type='pref') OR (scope_id LIKE ? AND source_type='pref'))");
            args.add("g=jinchanchan;%"); args.add("g=delta;%"); return; }
        if (ScopeMatcher.includesDefaultPrefs(scopeId)) { sql.setLength(sql.length() - 1); sql.append(" OR (scope_id=? AND source_type='pref'))");
            args.add(ScopeKey.platformDefault().toScopeId()); }
    }

    /**
     * MAX covers every row in the session, soft-deleted ones included, so a deleted message's seq
     * is never reused and the unique index is not hit.
     */
    public final int nextDialogueSeq(String userId, String platformSessionId) {
        Cursor cursor = db.rawQuery(
                "SELECT MAX(seq) FROM platform_dialogue_memory WHERE user_id=? AND platform_session_id=?",
                new String[]{userId, platformSessionId});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0) + 1;
            }
            return 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * db.insert returns -1 on failure instead of throwing, which is why the transactional inserts
     * check for non-positive ids.
     */
    public final long insertRow(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public final long insertReplace(String table, ContentValues values) {
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public final int updateRows(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    public final int deleteRows(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    /**
     * Soft-deletes every core row whose expire_at is at or before now. The filter does not check
     * is_delete, so the returned count can include rows that were already marked.
     */
    public final int expireCoreMemory(long now) {
        ContentValues values = new ContentValues();
        values.put("is_delete", 1);
        return updateRows("platform_core_memory", values, "expire_at IS NOT NULL AND expire_at<=?", new String[]{String.valueOf(now)});
    }

    /**
     * Soft-deletes live vectors of the given type whose source row is soft-deleted. sourceTable is
     * concatenated into SQL, and the callers here pass fixed table names.
     */
    public final int deleteOrphanVectors(String sourceType, String sourceTable) {
        if (isBlank(sourceType) || isBlank(sourceTable)) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("is_delete", 1);
        String where = "source_type=? AND is_delete=0 AND source_id IN (SELECT id FROM "
                + sourceTable + " WHERE is_delete=1)";
        return updateRows("platform_memory_vector", values, where, new String[]{sourceType});
    }

    /**
     * These wrappers synchronize on this instance like the public methods. Android binds a
     * transaction to the thread that began it, and the callers here pair begin and end in
     * try/finally.
     */
    public synchronized void beginTransaction() {
        db.beginTransaction();
    }

    public synchronized void markTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public synchronized void endTransaction() {
        db.endTransaction();
    }

    /**
     * Closes the shared handle; after that, any call on this instance fails against the closed
     * database.
     */
    @Override
    public void close() {
        db.close();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns null for an empty list, which the query API takes to mean no selection arguments.
     */
    public static String[] toStringArray(List values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        return (String[]) values.toArray(new String[0]);
    }

    /**
     * Returns the original list when no trimming is needed and a copy of the tail otherwise. For
     * example, 5 messages with n of 2 give the last two.
     */
    public static List lastN(List values, Integer n) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        if (n == null || n <= 0 || values.size() <= n) {
            return values;
        }
        return new ArrayList(values.subList(values.size() - n, values.size()));
    }

    /**
     * Both checks throw IllegalArgumentException carrying the label, so a validation failure names
     * the field path.
     */
    public static void requireText(String text, String label) {
        if (isBlank(text)) {
            throw new IllegalArgumentException(label + " is required");
        }
    }

    public static void requireNonNull(Object value, String label) {
        if (value == null) {
            throw new IllegalArgumentException(label + " is required");
        }
    }

    /**
     * Treats null, zero and negative as absent.
     */
    public static long nowOrDefault(Long now) {
        if (now != null && now > 0) {
            return now;
        }
        return nowMillis();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A null score sorts as 0.
     */
    public static double scoreOf(MemoryRetrievedItemVO item) {
        if (item == null || item.getScore() == null) {
            return 0.0;
        }
        return item.getScore();
    }

    /**
     * Trims values, drops blanks and duplicates, and keeps first-seen order. Elements are cast to
     * String, so a non-string element throws.
     */
    public static List distinctNonBlank(List values) {
        if (values == null || values.isEmpty()) return Collections.emptyList();
        List out = new ArrayList();
        for (Object value : values) {
            if (isBlank((String) value)) continue;
            String text = ((String) value).trim();
            if (!out.contains(text)) out.add(text);
        }
        return out;
    }

    /**
     * The read* helpers use getColumnIndex, so a column missing from the projection gives null or
     * the fallback rather than an exception.
     */
    public static String readString(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return null;
        }
        return cursor.getString(idx);
    }

    public static Long readLongOrNull(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return null;
        }
        return cursor.getLong(idx);
    }

    public static long readLong(Cursor cursor, String col, long fallback) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return fallback;
        }
        return cursor.getLong(idx);
    }

    public static Double readDouble(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return null;
        }
        return cursor.getDouble(idx);
    }

    public static Integer readInteger(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return null;
        }
        return cursor.getInt(idx);
    }

    public static float readFloat(Cursor cursor, String col, float fallback) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return fallback;
        }
        return cursor.getFloat(idx);
    }

    public static int readInt(Cursor cursor, String col, int fallback) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return fallback;
        }
        return cursor.getInt(idx);
    }

    public static byte[] readBlob(Cursor cursor, String col) {
        int idx = cursor.getColumnIndex(col);
        if (idx < 0 || cursor.isNull(idx)) {
            return null;
        }
        return cursor.getBlob(idx);
    }

    /**
     * Role and content must be non-blank along with the ids. seq is not checked because
     * insertDialogue assigns it when unset.
     */
    public final void validateDialogue(PlatformDialogueMemoryVO dialogue) {
        requireNonNull(dialogue, "platformDialogueMemory");
        requireText(dialogue.getUserId(), "platformDialogueMemory.userId");
        requireText(dialogue.getPlatformSessionId(), "platformDialogueMemory.platformSessionId");
        requireText(dialogue.getRole(), "platformDialogueMemory.role");
        requireText(dialogue.getContent(), "platformDialogueMemory.content");
    }

    public final void validateCoreMemory(PlatformCoreMemoryVO core) {
        requireNonNull(core, "platformCoreMemory");
        requireText(core.getUserId(), "platformCoreMemory.userId");
        requireText(core.getText(), "platformCoreMemory.text");
    }

    public final void validatePref(PlatformPrefMemoryVO pref) {
        requireNonNull(pref, "platformPrefMemory");
        requireText(pref.getUserId(), "platformPrefMemory.userId");
        requireText(pref.getText(), "platformPrefMemory.text");
    }

    public final void validateDiary(PlatformDiaryMemoryVO diary) {
        requireNonNull(diary, "platformDiaryMemory");
        requireText(diary.getUserId(), "platformDiaryMemory.userId");
        requireText(diary.getDay(), "platformDiaryMemory.day");
        requireText(diary.getSummary(), "platformDiaryMemory.summary");
    }

    /**
     * Checks the required text fields, then that the vector bytes are present and dim is positive,
     * then the source type. The source type may be blank, but if set it must equal the type the
     * caller is about to force. Precondition.fail is called with a message for the first failing
     * check, and the method returns right after it.
     */
    public final void validateVector(PlatformMemoryVectorVO vector, String requiredSourceType) {
        requireNonNull(vector, "platformMemoryVector");
        requireText(vector.getUserId(), "platformMemoryVector.userId");
        requireText(vector.getContent(), "platformMemoryVector.content");
        requireText(vector.getVectorVersion(), "platformMemoryVector.vectorVersion");
        if (vector.getVector() == null) {
            Precondition.fail("platformMemoryVector.vector is required");
            return;
        }
        if (vector.getDim() <= 0) {
            Precondition.fail("platformMemoryVector.dim must be > 0");
            return;
        }
        if (!isBlank(vector.getSourceType()) && !requiredSourceType.equals(vector.getSourceType().trim())) {
            Precondition.fail("platformMemoryVector.sourceType must be " + requiredSourceType);
        }
    }

    /**
     * All three fields are required. userId, matchId and season are NOT NULL columns, and season
     * is also sent as the mode in review metadata.
     */
    public final void validateMidMatchSummary(MidMatchSummaryVO summary) {
        requireNonNull(summary, "midMatchSummary");
        requireText(summary.getUserId(), "midMatchSummary.userId");
        requireText(summary.getMatchId(), "midMatchSummary.matchId");
        requireText(summary.getSeason(), "midMatchSummary.season");
    }

    /**
     * id is written only when positive; otherwise SQLite assigns one. Nullable strings such as
     * scope and intent are passed through as they are, null included.
     */
    public final ContentValues dialogueValues(PlatformDialogueMemoryVO dialogue) {
        ContentValues values = new ContentValues();
        if (dialogue.getId() > 0) {
            values.put("id", dialogue.getId());
        }
        values.put("user_id", dialogue.getUserId());
        values.put("platform_session_id", dialogue.getPlatformSessionId());
        values.put("scope_id", dialogue.getScopeId());
        values.put("seq", dialogue.getSeq());
        values.put("role", dialogue.getRole());
        values.put("content", dialogue.getContent());
        values.put("intent", dialogue.getIntent());
        values.put("created_at", dialogue.getCreatedAt() > 0 ? dialogue.getCreatedAt() : nowMillis());
        values.put("is_delete", dialogue.getIsDelete());
        return values;
    }

    /**
     * vector_id and expire_at become NULL when unset or non-positive. findCoreMemories treats a
     * NULL expire_at as never expiring.
     */
    public final ContentValues coreValues(PlatformCoreMemoryVO core) {
        ContentValues values = new ContentValues();
        if (core.getId() > 0) {
            values.put("id", core.getId());
        }
        values.put("user_id", core.getUserId());
        values.put("text", core.getText());
        if (core.getVectorId() == null || core.getVectorId() <= 0) {
            values.putNull("vector_id");
        } else {
            values.put("vector_id", core.getVectorId());
        }
        values.put("weight", core.getWeight());
        values.put("source_session_id", core.getSourceSessionId());
        values.put("scope_id", core.getScopeId());
        values.put("created_at", core.getCreatedAt() > 0 ? core.getCreatedAt() : nowMillis());
        values.put("updated_at", core.getUpdatedAt() > 0 ? core.getUpdatedAt() : nowMillis());
        if (core.getExpireAt() == null || core.getExpireAt() <= 0) {
            values.putNull("expire_at");
        } else {
            values.put("expire_at", core.getExpireAt());
        }
        values.put("is_delete", core.getIsDelete());
        return values;
    }

    public final ContentValues prefValues(PlatformPrefMemoryVO pref) {
        ContentValues values = new ContentValues();
        if (pref.getId() > 0) {
            values.put("id", pref.getId());
        }
        values.put("user_id", pref.getUserId());
        values.put("text", pref.getText());
        values.put("signal_type", pref.getSignalType());
        values.put("confidence", pref.getConfidence());
        if (pref.getVectorId() == null || pref.getVectorId() <= 0) {
            values.putNull("vector_id");
        } else {
            values.put("vector_id", pref.getVectorId());
        }
        values.put("source_session_id", pref.getSourceSessionId());
        values.put("scope_id", pref.getScopeId());
        values.put("created_at", pref.getCreatedAt() > 0 ? pref.getCreatedAt() : nowMillis());
        values.put("updated_at", pref.getUpdatedAt() > 0 ? pref.getUpdatedAt() : nowMillis());
        values.put("is_delete", pref.getIsDelete());
        return values;
    }

    /**
     * ts, the event time used for diary ordering and range queries, defaults to now when unset.
     */
    public final ContentValues diaryValues(PlatformDiaryMemoryVO diary) {
        ContentValues values = new ContentValues();
        if (diary.getId() > 0) {
            values.put("id", diary.getId());
        }
        values.put("user_id", diary.getUserId());
        values.put("day", diary.getDay());
        values.put("ts", diary.getTimestamp() > 0 ? diary.getTimestamp() : nowMillis());
        values.put("text_tag", diary.getTextTag());
        values.put("summary", diary.getSummary());
        if (diary.getDialogueIdFrom() == null || diary.getDialogueIdFrom() <= 0) {
            values.putNull("dialogue_id_from");
        } else {
            values.put("dialogue_id_from", diary.getDialogueIdFrom());
        }
        if (diary.getDialogueIdTo() == null || diary.getDialogueIdTo() <= 0) {
            values.putNull("dialogue_id_to");
        } else {
            values.put("dialogue_id_to", diary.getDialogueIdTo());
        }
        values.put("platform_session_id", diary.getPlatformSessionId());
        values.put("scope_id", diary.getScopeId());
        if (diary.getVectorId() == null || diary.getVectorId() <= 0) {
            values.putNull("vector_id");
        } else {
            values.put("vector_id", diary.getVectorId());
        }
        values.put("created_at", diary.getCreatedAt() > 0 ? diary.getCreatedAt() : nowMillis());
        values.put("is_delete", diary.getIsDelete());
        return values;
    }

    /**
     * source_type and source_id come from the object; the transactional inserts set both just
     * before calling this.
     */
    public final ContentValues vectorValues(PlatformMemoryVectorVO vector) {
        ContentValues values = new ContentValues();
        if (vector.getId() > 0) {
            values.put("id", vector.getId());
        }
        values.put("user_id", vector.getUserId());
        values.put("source_type", vector.getSourceType());
        values.put("scope_id", vector.getScopeId());
        values.put("source_id", vector.getSourceId());
        values.put("content", vector.getContent());
        values.put("vector", vector.getVector());
        values.put("dim", vector.getDim());
        values.put("vector_version", vector.getVectorVersion());
        values.put("weight", vector.getWeight());
        values.put("created_at", vector.getCreatedAt() > 0 ? vector.getCreatedAt() : nowMillis());
        values.put("is_delete", vector.getIsDelete());
        return values;
    }

    /**
     * scope_id is normalized, so a blank scope is stored as the platform default. summary_json is
     * the Gson form of the payload, or NULL when there is none.
     */
    public final ContentValues midMatchValues(MidMatchSummaryVO summary) {
        ContentValues values = new ContentValues();
        if (summary.getId() > 0) {
            values.put("id", summary.getId());
        }
        values.put("user_id", summary.getUserId());
        values.put("match_id", summary.getMatchId());
        values.put("season", summary.getSeason());
        values.put("scope_id", normalizeScope(summary.getScopeId()));
        if (summary.getFinalRank() == null) {
            values.putNull("final_rank");
        } else {
            values.put("final_rank", summary.getFinalRank());
        }
        values.put("summary_text", summary.getSummaryText());
        if (summary.getSummary() == null) {
            values.putNull("summary_json");
        } else {
            values.put("summary_json", toJson(summary.getSummary()));
        }
        values.put("created_at", summary.getCreatedAt() > 0 ? summary.getCreatedAt() : nowMillis());
        values.put("updated_at", summary.getUpdatedAt() > 0 ? summary.getUpdatedAt() : nowMillis());
        values.put("is_delete", summary.getIsDelete());
        return values;
    }

    /**
     * Reads columns by name through the read* helpers. Absent id and time columns default to 0,
     * and absent text columns to null.
     */
    public final PlatformDialogueMemoryVO dialogueFromCursor(Cursor cursor) {
        PlatformDialogueMemoryVO vo = new PlatformDialogueMemoryVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setPlatformSessionId(readString(cursor, "platform_session_id"));
        vo.setScopeId(readString(cursor, "scope_id"));
        vo.setSeq(readInt(cursor, "seq", 0));
        vo.setRole(readString(cursor, "role"));
        vo.setContent(readString(cursor, "content"));
        vo.setIntent(readString(cursor, "intent"));
        vo.setCreatedAt(readLong(cursor, "created_at", 0L));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }

    public final PlatformCoreMemoryVO coreFromCursor(Cursor cursor) {
        PlatformCoreMemoryVO vo = new PlatformCoreMemoryVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setText(readString(cursor, "text"));
        vo.setVectorId(readLongOrNull(cursor, "vector_id"));
        vo.setWeight(readFloat(cursor, "weight", 1.0f));
        vo.setSourceSessionId(readString(cursor, "source_session_id"));
        vo.setScopeId(readString(cursor, "scope_id"));
        vo.setCreatedAt(readLong(cursor, "created_at", 0L));
        vo.setUpdatedAt(readLong(cursor, "updated_at", 0L));
        vo.setExpireAt(readLongOrNull(cursor, "expire_at"));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }

    /**
     * A NULL confidence reads as 0.5, the same default as the column.
     */
    public final PlatformPrefMemoryVO prefFromCursor(Cursor cursor) {
        PlatformPrefMemoryVO vo = new PlatformPrefMemoryVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setText(readString(cursor, "text"));
        vo.setSignalType(readString(cursor, "signal_type"));
        Double confidence = readDouble(cursor, "confidence");
        vo.setConfidence(confidence == null ? 0.5d : confidence);
        vo.setVectorId(readLongOrNull(cursor, "vector_id"));
        vo.setSourceSessionId(readString(cursor, "source_session_id"));
        vo.setScopeId(readString(cursor, "scope_id"));
        vo.setCreatedAt(readLong(cursor, "created_at", 0L));
        vo.setUpdatedAt(readLong(cursor, "updated_at", 0L));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }

    public final PlatformDiaryMemoryVO diaryFromCursor(Cursor cursor) {
        PlatformDiaryMemoryVO vo = new PlatformDiaryMemoryVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setDay(readString(cursor, "day"));
        vo.setTimestamp(readLong(cursor, "ts", 0L));
        vo.setTextTag(readString(cursor, "text_tag"));
        vo.setSummary(readString(cursor, "summary"));
        vo.setDialogueIdFrom(readLongOrNull(cursor, "dialogue_id_from"));
        vo.setDialogueIdTo(readLongOrNull(cursor, "dialogue_id_to"));
        vo.setPlatformSessionId(readString(cursor, "platform_session_id"));
        vo.setScopeId(readString(cursor, "scope_id"));
        vo.setVectorId(readLongOrNull(cursor, "vector_id"));
        vo.setCreatedAt(readLong(cursor, "created_at", 0L));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }

    public final PlatformMemoryVectorVO vectorFromCursor(Cursor cursor) {
        PlatformMemoryVectorVO vo = new PlatformMemoryVectorVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setSourceType(readString(cursor, "source_type"));
        vo.setScopeId(readString(cursor, "scope_id"));
        vo.setSourceId(readLong(cursor, "source_id", 0L));
        vo.setContent(readString(cursor, "content"));
        vo.setVector(readBlob(cursor, "vector"));
        vo.setDim(readInt(cursor, "dim", 0));
        vo.setVectorVersion(readString(cursor, "vector_version"));
        vo.setWeight(readFloat(cursor, "weight", 1.0f));
        vo.setCreatedAt(readLong(cursor, "created_at", 0L));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }

    /**
     * scope_id is normalized on read, so legacy NULL scopes show up as the platform default.
     * snapshot_json goes through the parser that accepts several shapes.
     */
    public final ShortMatchSnapshotVO matchSnapshotFromCursor(Cursor cursor) {
        ShortMatchSnapshotVO vo = new ShortMatchSnapshotVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setSessionId(readString(cursor, "session_id"));
        vo.setMatchId(readString(cursor, "match_id"));
        vo.setSeason(readString(cursor, "season"));
        vo.setScopeId(normalizeScope(readString(cursor, "scope_id")));
        vo.setStage(readString(cursor, "stage"));
        vo.setSnapshotPayload(parseSnapshotPayload(readString(cursor, "snapshot_json")));
        vo.setUpdatedAt(readLong(cursor, "updated_at", 0L));
        vo.setExpireAt(readLong(cursor, "expire_at", 0L));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }

    /**
     * A missing or malformed summary_json gives a null summary rather than an error.
     */
    public final MidMatchSummaryVO midMatchFromCursor(Cursor cursor) {
        MidMatchSummaryVO vo = new MidMatchSummaryVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setMatchId(readString(cursor, "match_id"));
        vo.setSeason(readString(cursor, "season"));
        vo.setScopeId(normalizeScope(readString(cursor, "scope_id")));
        vo.setFinalRank(readInteger(cursor, "final_rank"));
        vo.setSummaryText(readString(cursor, "summary_text"));
        vo.setSummary((MidMatchSummaryPayloadVO) parseJson(readString(cursor, "summary_json"), MidMatchSummaryPayloadVO.class));
        vo.setCreatedAt(readLong(cursor, "created_at", 0L));
        vo.setUpdatedAt(readLong(cursor, "updated_at", 0L));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }

    /**
     * Missing or unparsable JSON lists become empty mutable lists, so callers can iterate without
     * null checks.
     */
    public final ShortDialogContextVO dialogContextFromCursor(Cursor cursor) {
        ShortDialogContextVO vo = new ShortDialogContextVO();
        vo.setId(readLong(cursor, "id", 0L));
        vo.setUserId(readString(cursor, "user_id"));
        vo.setSessionId(readString(cursor, "session_id"));
        vo.setScopeId(normalizeScope(readString(cursor, "scope_id")));
        List messages = (List) parseJsonType(readString(cursor, "recent_messages_json"), dialogMessageListType);
        vo.setRecentMessages(messages == null ? new ArrayList() : messages);
        vo.setLastIntent(readString(cursor, "last_intent"));
        List slots = (List) parseJsonType(readString(cursor, "context_slots_json"), contextSlotListType);
        vo.setContextSlots(slots == null ? new ArrayList() : slots);
        vo.setUpdatedAt(readLong(cursor, "updated_at", 0L));
        vo.setExpireAt(readLong(cursor, "expire_at", 0L));
        vo.setIsDelete(readInt(cursor, "is_delete", 0));
        return vo;
    }
}
