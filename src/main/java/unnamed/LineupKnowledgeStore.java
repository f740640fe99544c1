/*
 * Keeps a SQLite table of team lineups built from bundled asset files and answers "which lineup
 * fits this player's board" queries. On construction it loads hero, trait, augment and hex
 * dictionaries from assets; ensureImported then rebuilds the table whenever the stored import
 * version or the row count disagrees with the asset files. Import parses each lineup file,
 * extracts hero, trait, tag and hex lists, builds a labeled search text, optionally embeds it as a
 * float vector and writes one row per lineup. search scans every row, blends a rule score from
 * hero overlaps with cosine similarity against a query vector, keeps the top two and accepts the
 * best only when isConfidentMatch agrees. Search and import are serialized on the store instance.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public final class LineupKnowledgeStore implements Closeable {
    private static final String TAG = "LineupKnowledgeStore";
    /**
     * Lineup assets must be plain ASCII names such as "abc_1.txt"; any other file in the
     * directory, including non-ASCII dictionary names, is never imported or counted.
     */
    public static final Pattern LINEUP_FILE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+\\.txt$");
    /**
     * Captures a run of digits followed by non-digit, non-space characters, so "4Abc 2Def" yields
     * "4Abc" and "2Def"; extractHeroNames uses it only when no known trait name is found.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("(\\d+[^\\d\\s]+)");
    /**
     * Matches a stage string such as "3-2"; only the first number is used by parseStage.
     */
    public static final Pattern RANGE_PATTERN = Pattern.compile("^(\\d+)-(\\d+)$");
    /**
     * Searched for by plain substring in collectTags, so a word that contains another listed word
     * adds both tags.
     */
    public static final String[] TAG_WORDS = new String[]{
            "\u901f\u53478", "\u901f\u53478\u7ea7", "\u901f\u53479", "上九", "追三", "追三星", "法系", "物理", "赌狗", "新手"
    };
    /**
     * Each row is one alias group; canonicalName maps every spelling in a row to its first entry,
     * after normalizeName strips punctuation and spacing from both sides.
     */
    public static final String[][] HERO_ALIASES = new String[][]{
            {"卡莉斯塔", "卡莉丝塔"},
            {"海克斯霸王龙", "海克斯霸龙"},
            {"可酷伯&悠米", "可酷伯与悠米", "可酷伯"},
            {"蒙多", "蒙多医生"},
            {"科加斯", "科'加斯"}
    };
    /**
     * Pairs of a title nickname and the board name it stands for, used by normalizeLineup as a
     * last carry-hero fallback.
     */
    public static final String[][] SPECIAL_CARRY_HEROES = new String[][]{
            {"月男", "厄斐琉斯"}
    };

    /**
     * Set once ensureImported has checked or rebuilt the table, so later searches on this instance
     * skip the check.
     */
    public boolean refreshed;
    /**
     * Ensures an embedding failure is logged only once per instance while import keeps going
     * text-only.
     */
    public boolean embedWarned;
    public final Context appContext;
    public final SQLiteDatabase database;
    public final BuildInfo config;
    public final String lineupsDir;
    public final String hexFilePath;
    /**
     * The optional table suffix lets several build modes keep separate tables in the same
     * knowledge.db file.
     */
    public final String knowledgeTable;
    public final String metaTable;
    public final String importVersion;
    /**
     * Holds every spelling from addNameVariants, so matchNames can find any alias in free text and
     * still return the canonical name.
     */
    public final Set<String> heroNames;
    public final Set<String> traitNames;
    public final Set<String> augmentNames;
    /**
     * Maps hex ids from the hex asset file to display names; extractHexNames drops ids missing
     * here.
     */
    public final Map<String, String> hexIdToName;

    /**
     * Dictionary loading happens here, before any import, because parseLineup depends on the sets;
     * each loader logs and returns an empty collection on failure, so a missing asset makes
     * matching find nothing rather than failing construction.
     */
    public LineupKnowledgeStore(Context context, SQLiteDatabase database, BuildInfo config) {
        this.appContext = context.getApplicationContext();
        this.database = database;
        // A null config falls back to AppConfig.currentBuildInfo().
        this.config = config == null ? AppConfig.currentBuildInfo() : config;
        this.lineupsDir = this.config.lineupsDir;
        this.hexFilePath = this.lineupsDir + "/" + this.config.hexesFile;
        String suffix = this.config.tableSuffix == null ? "" : this.config.tableSuffix;
        this.knowledgeTable = "lineup_knowledge" + suffix;
        this.metaTable = "lineup_knowledge_meta" + suffix;
        this.importVersion = this.config.importVersion;
        this.heroNames = loadHeroNames(this.appContext);
        this.traitNames = loadTraits(this.appContext);
        this.augmentNames = loadAugmentNames(this.appContext);
        this.hexIdToName = loadHexNames(this.appContext);
        AppLogger.info(TAG, "init store mode=" + this.config.mode + ", table=" + this.knowledgeTable
                + ", lineupsDir=" + this.lineupsDir + ", importVersion=" + this.importVersion);
    }

    public static LineupKnowledgeStore create(Context context) {
        return open(context, AppConfig.currentBuildInfo());
    }

    /**
     * The database lives at filesDir/vector_db/knowledge.db and is created on first open; the
     * returned store owns it and close() shuts it.
     */
    public static LineupKnowledgeStore open(Context context, BuildInfo config) {
        Context appContext = context.getApplicationContext();
        File dbFile = new File(getDbDir(appContext), "knowledge.db");
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                dbFile.getAbsolutePath(),
                null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE);
        return new LineupKnowledgeStore(appContext, database, config);
    }

    /**
     * Must run before any query on the knowledge table. The meta table is created first because
     * queryMeta reads it, and createMetaTable also creates the knowledge table so countRows has a
     * table to count even on a fresh database.
     */
    public synchronized void ensureImported() {
        createMetaTable();
        if (refreshed) {
            return;
        }
        int totalCount = countLineupFiles(appContext.getAssets());
        String storedVersion = queryMeta("import_version");
        int currentCount = countRows(knowledgeTable);
        // A missing meta row gives null, which never equals importVersion, so a first run always
        // rebuilds. Rows are keyed by lineup_id, so files that fail or share an id leave fewer
        // rows than files and the counts stay unequal.
        if (!importVersion.equals(storedVersion) || currentCount != totalCount) {
            AppLogger.info(TAG, "Refreshing lineup knowledge table, expectedCount=" + totalCount
                    + ", currentCount=" + currentCount + ", version=" + storedVersion);
            rebuildTable();
        }
        refreshed = true;
    }

    /**
     * Returns the best-scoring lineup for the player's board and bench, or null when there is no
     * state, no units, no row passing the preference, or no confident match. query is used only in
     * log lines.
     */
    public LineupContext search(
            PlayerState state,
            String query,
            float[] queryVector,
            LineupSwitchPreference selectedSwitch,
            boolean isFirstSelector,
            boolean hasArmedSelector0) {
        synchronized (this) {
            ensureImported();
            if (state == null) {
                return null;
            }
            // Null unit lists are treated as empty so the stream calls below never see null.
            List<PlayerState.BoardUnit> boardChess = state.getBoardUnits() == null ? Collections.emptyList() : state.getBoardUnits();
            List<PlayerState.BoardUnit> candidates = state.getBenchUnits() == null ? Collections.emptyList() : state.getBenchUnits();
            if (boardChess.isEmpty() && candidates.isEmpty()) {
                return null;
            }

            // Board names come before bench names, duplicates are dropped, and each is reduced to
            // its alias-group canonical form so later comparisons line up with the canonical
            // stored lists.
            List<String> queryHeroes = canonicalizeAll(mergeUnique(
                    boardChess.stream().map(piece -> piece.name).collect(Collectors.toList()),
                    candidates.stream().map(piece -> piece.name).collect(Collectors.toList())));
            Stage stage = parseStage(state.getStage());
            // Every row is read on each search; there is no SQL filter, so cost grows with the
            // lineup count.
            Cursor cursor = database.rawQuery(
                    "SELECT lineup_id, line_name, core_heroes, carry_heroes, early_heroes, mid_heroes, late_heroes, "
                            + "hex_names, traits, tags, equipment_info, "
                            + "equipment_recommendations, retrieve_text, raw_json, vector, vector_dim FROM "
                            + knowledgeTable,
                    null);
            try {
                LineupContext best = null;
                LineupContext second = null;
                int filteredByPreference = 0;
                int lineIndex = cursor.getColumnIndexOrThrow("lineup_id");
                int nameIndex = cursor.getColumnIndexOrThrow("line_name");
                int coreIndex = cursor.getColumnIndexOrThrow("core_heroes");
                int carryIndex = cursor.getColumnIndexOrThrow("carry_heroes");
                int earlyIndex = cursor.getColumnIndexOrThrow("early_heroes");
                int midIndex = cursor.getColumnIndexOrThrow("mid_heroes");
                int lateIndex = cursor.getColumnIndexOrThrow("late_heroes");
                int hexIndex = cursor.getColumnIndexOrThrow("hex_names");
                int traitsIndex = cursor.getColumnIndexOrThrow("traits");
                int tagsIndex = cursor.getColumnIndexOrThrow("tags");
                int equipmentInfoIndex = cursor.getColumnIndexOrThrow("equipment_info");
                int equipmentListIndex = cursor.getColumnIndexOrThrow("equipment_recommendations");
                int retrieveIndex = cursor.getColumnIndexOrThrow("retrieve_text");
                int rawIndex = cursor.getColumnIndexOrThrow("raw_json");
                int vectorIndex = cursor.getColumnIndexOrThrow("vector");
                int vectorDimIndex = cursor.getColumnIndexOrThrow("vector_dim");
                // Each row's comma- and newline-joined columns are split back into lists,
                // reversing insertRecord's joins.
                while (cursor.moveToNext()) {
                    String lineupId = cursor.getString(lineIndex);
                    String lineName = readColumn(cursor, nameIndex);
                    List<String> coreHeroes = splitCsv(readColumn(cursor, coreIndex));
                    List<String> carryHeroes = splitCsv(readColumn(cursor, carryIndex));
                    List<String> earlyHeroes = splitCsv(readColumn(cursor, earlyIndex));
                    List<String> midHeroes = splitCsv(readColumn(cursor, midIndex));
                    List<String> lateHeroes = splitCsv(readColumn(cursor, lateIndex));
                    List<String> hexNames = splitCsv(readColumn(cursor, hexIndex));
                    List<String> traits = splitCsv(readColumn(cursor, traitsIndex));
                    List<String> tags = splitCsv(readColumn(cursor, tagsIndex));
                    String equipmentInfo = readColumn(cursor, equipmentInfoIndex);
                    List<String> equipmentRecommendations = splitLines(readColumn(cursor, equipmentListIndex));
                    String retrieveText = readColumn(cursor, retrieveIndex);
                    String rawJson = readColumn(cursor, rawIndex);

                    // With a preference set, rows that do not contain the chosen carry hero or
                    // trait are skipped entirely and only counted for the log.
                    if (selectedSwitch != null && !passesPreference(selectedSwitch, coreHeroes, earlyHeroes, midHeroes, lateHeroes, traits, lineName)) {
                        filteredByPreference++;
                        continue;
                    }

                    ScoredLineup scored = scoreCandidate(
                            stage,
                            queryHeroes,
                            coreHeroes,
                            earlyHeroes,
                            midHeroes,
                            lateHeroes,
                            hexNames,
                            traits,
                            tags,
                            retrieveText);
                    double ruleScore = scored.score;
                    double vectorScore = 0.0d;
                    // The vector part is used only when a query vector exists, the row has a
                    // stored vector and the stored dimension equals the query length; otherwise
                    // vectorScore stays 0 and the score is rule-only.
                    if (queryVector != null
                            && queryVector.length > 0
                            && !cursor.isNull(vectorIndex)
                            && cursor.getInt(vectorDimIndex) == queryVector.length) {
                        float[] lineupVector = bytesToFloats(cursor.getBlob(vectorIndex));
                        if (lineupVector != null && lineupVector.length == queryVector.length) {
                            float qn = norm(queryVector);
                            float vn = norm(lineupVector);
                            if (qn > 0f && vn > 0f) {
                                vectorScore = cosineSimilarity(queryVector, qn, lineupVector, vn);
                            }
                        }
                    }
                    // Example: ruleScore 0.50 and vectorScore 0.60 give 0.50*0.65 + 0.60*0.35 =
                    // 0.325 + 0.21 = 0.535; with no usable vector the same row scores 0.325.
                    double finalScore = ruleScore * 0.65d + vectorScore * 0.35d;
                    // A lineup that passed an explicit preference gets a fixed bonus.
                    if (selectedSwitch != null) {
                        finalScore += 0.10d;
                    }
                    // Field mapping from ScoredLineup: matchedHeroes gets the query/stage overlap,
                    // stageHeroes the stage list, coreHeroes the canonical core list,
                    // missingHeroes stage heroes the player lacks, extraHeroes core heroes in
                    // neither the player list nor the stage list.
                    LineupContext candidate = new LineupContext();
                    candidate.lineupId = lineupId;
                    candidate.lineName = lineName;
                    candidate.retrieveText = retrieveText;
                    candidate.rawJson = rawJson;
                    candidate.equipmentInfo = equipmentInfo;
                    candidate.score = finalScore;
                    candidate.ruleScore = ruleScore;
                    candidate.vectorScore = vectorScore;
                    candidate.stage = stage.name();
                    candidate.matchedHeroes.addAll(scored.matchedHeroes);
                    candidate.stageHeroes.addAll(scored.lineupHeroes);
                    candidate.coreHeroes.addAll(scored.playerHeroes);
                    candidate.carryHeroes.addAll(carryHeroes);
                    candidate.missingHeroes.addAll(scored.newHeroes);
                    candidate.extraHeroes.addAll(scored.droppedHeroes);
                    candidate.equipmentRecommendations.addAll(equipmentRecommendations);
                    candidate.hexNames.addAll(hexNames);
                    candidate.traits.addAll(traits);
                    candidate.tags.addAll(tags);

                    // The chosen carry hero is put first in matchedHeroes and carryHeroes when
                    // absent, so a preferred hero always shows as matched even if the stage lists
                    // lack it.
                    if (selectedSwitch != null && selectedSwitch.hasCarryHero()) {
                        String selectedName = selectedSwitch.carryHero;
                        if (!candidate.matchedHeroes.contains(selectedName)) {
                            candidate.matchedHeroes.add(0, selectedName);
                        }
                        if (!containsCanonical(candidate.carryHeroes, canonicalName(selectedName))) {
                            candidate.carryHeroes.add(0, canonicalName(selectedName));
                        }
                    }

                    // Keeps the top two scores in one pass. Example: scores 0.4, 0.6, 0.5 end with
                    // best 0.6 and second 0.5; a score equal to best falls through to the
                    // second-place check.
                    if (best == null || finalScore > best.score) {
                        second = best;
                        best = candidate;
                    } else if (second == null || finalScore > second.score) {
                        second = candidate;
                    }
                }
                if (best == null) {
                    if (selectedSwitch != null) {
                        AppLogger.info(TAG, "lineup_knowledge no candidate after preference filter, preference="
                                + selectedSwitch + ", filteredCount=" + filteredByPreference);
                    }
                    return null;
                }
                // With a single candidate the gap is the full best score, so a lone lineup counts
                // as clearly ahead.
                double gap = second == null ? best.score : best.score - second.score;
                best.gap = gap;
                // A preference bypasses the confidence check, so any surviving row can be returned
                // when the player made an explicit choice.
                if (selectedSwitch == null && !isConfidentMatch(
                        best,
                        queryHeroes.size(),
                        "s18".equals(config.mode),
                        isFirstSelector,
                        hasArmedSelector0)) {
                    AppLogger.info(TAG, String.format(
                            Locale.US,
                            "lineup_knowledge rejected: lineupId=%s score=%.4f rule=%.4f vector=%.4f gap=%.4f matched=%d initial=%s query=%s",
                            best.lineupId,
                            best.score,
                            best.ruleScore,
                            best.vectorScore,
                            best.gap,
                            best.matchedHeroes == null ? 0 : best.matchedHeroes.size(),
                            hasArmedSelector0,
                            query));
                    return null;
                }
                AppLogger.info(TAG, String.format(
                        Locale.US,
                        "lineup_knowledge hit: lineupId=%s score=%.4f rule=%.4f vector=%.4f gap=%.4f matched=%s lineName=%s initial=%s query=%s",
                        best.lineupId,
                        best.score,
                        best.ruleScore,
                        best.vectorScore,
                        best.gap,
                        best.matchedHeroes,
                        best.lineName,
                        hasArmedSelector0,
                        query));
                return best;
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * The drop, recreate, import and version write share one transaction; if anything throws past
     * importAll the whole rebuild rolls back and the old table and version remain. importAll
     * catches per-file errors itself, so a bad file does not abort the transaction.
     */
    public void rebuildTable() {
        database.beginTransaction();
        try {
            database.execSQL("DROP TABLE IF EXISTS " + knowledgeTable);
            createTables();
            importAll();
            putMeta("import_version", importVersion);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Both statements use IF NOT EXISTS, so calling this on every ensureImported is harmless.
     */
    public void createMetaTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + metaTable + " (key TEXT PRIMARY KEY,value TEXT NOT NULL)");
        createTables();
    }

    public void createTables() {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + knowledgeTable + " ("
                + "lineup_id TEXT PRIMARY KEY,"
                + "line_name TEXT,"
                + "core_heroes TEXT,"
                + "carry_heroes TEXT,"
                + "early_heroes TEXT,"
                + "mid_heroes TEXT,"
                + "late_heroes TEXT,"
                + "hex_names TEXT,"
                + "traits TEXT,"
                + "tags TEXT,"
                + "equipment_info TEXT,"
                + "equipment_recommendations TEXT,"
                + "retrieve_text TEXT,"
                + "raw_json TEXT,"
                + "vector BLOB,"
                + "vector_dim INTEGER,"
                + "updated_at INTEGER NOT NULL)");
        // Index names embed the table name, so suffixed tables get their own indexes.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_" + knowledgeTable + "_vector_dim ON " + knowledgeTable + "(vector_dim)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_" + knowledgeTable + "_updated_at ON " + knowledgeTable + "(updated_at DESC)");
    }

    /**
     * Files are imported in sorted name order. An embedder that cannot be created leaves every row
     * without a vector; a failure embedding one file leaves just that row text-only.
     */
    public void importAll() {
        List<String> files = listLineupFiles(appContext.getAssets());
        TextEmbedder embedder;
        try {
            embedder = TextEmbedder.getInstance(appContext);
        } catch (Throwable t) {
            embedder = null;
            AppLogger.error(TAG, "OnnxBgeEmbedder unavailable during import", t);
        }
        int inserted = 0;
        for (String fileName : files) {
            try {
                String json = readAsset(appContext.getAssets(), lineupsDir + "/" + fileName);
                if (TextUtils.isEmpty(json)) {
                    continue;
                }
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                // Files either wrap the lineup in a "detail" object or use the alternate
                // name/texts/board shape, which normalizeLineup converts into the same field
                // names.
                JsonObject lineup = root.getAsJsonObject("detail");
                if (lineup == null) {
                    lineup = normalizeLineup(root);
                }
                if (lineup == null) {
                    continue;
                }
                LineupRecord record = parseLineup(root, lineup, json);
                if (embedder != null && !TextUtils.isEmpty(record.retrieveText)) {
                    try {
                        float[] vector = embedder.embed(record.retrieveText);
                        if (vector != null && vector.length > 0) {
                            record.vector = vector;
                        }
                    } catch (Throwable embedError) {
                        if (!embedWarned) {
                            embedWarned = true;
                            AppLogger.error(TAG, "lineup import embedding failed, keep text only", embedError);
                        }
                    }
                }
                // The counter includes replaced rows, so it can exceed the final row count when
                // ids repeat.
                insertRecord(record);
                inserted++;
            } catch (Throwable e) {
                AppLogger.error(TAG, "import lineup failed: " + fileName, e);
            }
        }
        AppLogger.info(TAG, "lineup knowledge import finished, count=" + inserted);
    }

    /**
     * Empty lists are stored as "", and a row with no vector stores NULL in both vector and
     * vector_dim so search's isNull check skips the vector score. Replace-on-conflict keeps one
     * row per lineup_id.
     */
    public void insertRecord(LineupRecord record) {
        ContentValues values = new ContentValues();
        values.put("lineup_id", record.lineupId);
        values.put("line_name", record.lineName);
        values.put("core_heroes", joinWithComma(record.coreHeroes));
        values.put("carry_heroes", joinWithComma(record.carryHeroes));
        values.put("early_heroes", joinWithComma(record.earlyHeroes));
        values.put("mid_heroes", joinWithComma(record.midHeroes));
        values.put("late_heroes", joinWithComma(record.lateHeroes));
        values.put("hex_names", joinWithComma(record.hexNames));
        values.put("traits", joinWithComma(record.traits));
        values.put("tags", joinWithComma(record.tags));
        values.put("equipment_info", record.equipmentInfo);
        values.put("equipment_recommendations", joinLines(record.equipmentRecommendations));
        values.put("retrieve_text", record.retrieveText);
        values.put("raw_json", record.rawJson);
        if (record.vector != null && record.vector.length > 0) {
            values.put("vector", floatsToBytes(record.vector));
            values.put("vector_dim", record.vector.length);
        } else {
            values.putNull("vector");
            values.putNull("vector_dim");
        }
        // Only a write timestamp; search does not read it.
        values.put("updated_at", System.currentTimeMillis());
        database.insertWithOnConflict(knowledgeTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The id comes from the outer root while the other fields come from the lineup object; a root
     * without "id" gets "" as its key. Hero lists combine name matches in the free-text fields
     * with heroes listed under hero_location and levelMap levels.
     */
    public LineupRecord parseLineup(JsonObject root, JsonObject lineup, String rawJson) {
        LineupRecord record = new LineupRecord();
        record.lineupId = getString(root, "id");
        record.lineName = getString(lineup, "line_name");
        record.rawJson = rawJson;

        String earlyInfo = getString(lineup, "early_info");
        String dTime = getString(lineup, "d_time");
        String locationInfo = getString(lineup, "location_info");
        String enemyInfo = getString(lineup, "enemy_info");
        String hexInfo = getString(lineup, "hex_info");
        String equipmentInfo = getString(lineup, "equipment_info");
        record.equipmentInfo = equipmentInfo;

        // Free-text matches: core from the title, positioning and equipment text; early from the
        // early text; mid and late add the timing and enemy texts. Every list also scans the
        // lineup title.
        record.coreHeroes = matchNames(record.lineName + " " + locationInfo + " " + equipmentInfo, heroNames);
        record.carryHeroes = collectCarryHeroes(record.lineName, lineup);
        record.earlyHeroes = matchNames(record.lineName + " " + earlyInfo, heroNames);
        record.midHeroes = matchNames(record.lineName + " " + dTime + " " + locationInfo, heroNames);
        record.lateHeroes = matchNames(record.lineName + " " + dTime + " " + enemyInfo + " " + locationInfo, heroNames);
        // Core also takes every hero in hero_location plus levels 4 through 10, while the phase
        // lists below skip hero_location and take only their own levels: 4–5 early, 6–7 mid, 8–10
        // late.
        List<String> phaseHeroes = collectHeroesByLevel(lineup, false, 4, 5, 6, 7, 8, 9, 10);
        record.coreHeroes = mergeUnique(record.coreHeroes, phaseHeroes);
        record.earlyHeroes = mergeUnique(record.earlyHeroes, collectHeroesByLevel(lineup, true, 4, 5));
        record.midHeroes = mergeUnique(record.midHeroes, collectHeroesByLevel(lineup, true, 6, 7));
        record.lateHeroes = mergeUnique(record.lateHeroes, collectHeroesByLevel(lineup, true, 8, 9, 10));
        record.equipmentRecommendations = buildCarryEntries(equipmentInfo);
        record.hexNames = extractHexNames(lineup, hexInfo);
        // Despite the method name, this fills traits from trait names and numeric-prefixed tokens
        // in the title.
        record.traits = extractHeroNames(record.lineName);
        record.tags = collectTags(record.lineName, earlyInfo, dTime, enemyInfo, equipmentInfo);
        // Built last because it reads every list filled above; the result is both embedded and
        // used for text-hit scoring.
        record.retrieveText = buildSearchText(record);
        return record;
    }

    /**
     * Produces one "label：value" line per non-empty field, joined by newlines, with list fields
     * joined by full-width commas; empty fields produce no line.
     */
    public String buildSearchText(LineupRecord record) {
        StringBuilder builder = new StringBuilder();
        appendField(builder, "阵容名称", record.lineName);
        appendField(builder, "核心英雄", joinFullWidthComma(record.coreHeroes));
        appendField(builder, "主C英雄", joinFullWidthComma(record.carryHeroes));
        appendField(builder, "前期英雄", joinFullWidthComma(record.earlyHeroes));
        appendField(builder, "中期英雄", joinFullWidthComma(record.midHeroes));
        appendField(builder, "后期英雄", joinFullWidthComma(record.lateHeroes));
        appendField(builder, "装备说明", record.equipmentInfo);
        appendField(builder, "棋子推荐装备", joinFullWidthComma(record.equipmentRecommendations));
        appendField(builder, "海克斯推荐", joinFullWidthComma(record.hexNames));
        appendField(builder, "核心羁绊", joinFullWidthComma(record.traits));
        appendField(builder, "阵容标签", joinFullWidthComma(record.tags));
        return builder.toString().trim();
    }

    /**
     * A null preference passes everything. The carry-hero test runs first; the trait test is a
     * substring check, so a stored trait with a count prefix such as "6Foo" still matches "Foo".
     */
    public boolean passesPreference(
            LineupSwitchPreference preference,
            List<String> coreHeroes,
            List<String> earlyHeroes,
            List<String> midHeroes,
            List<String> lateHeroes,
            List<String> traits,
            String lineName) {
        if (preference == null) {
            return true;
        }
        if (preference.hasCarryHero() && !matchesPreference(preference.carryHero, coreHeroes, earlyHeroes, midHeroes, lateHeroes, lineName)) {
            return false;
        }
        return !preference.hasTrait() || containsInList(preference.trait, traits, lineName);
    }

    /**
     * The hero is compared in canonical form against each phase list, so any alias spelling
     * counts; failing that, the raw name is searched in the title.
     */
    public boolean matchesPreference(
            String heroName,
            List<String> coreHeroes,
            List<String> earlyHeroes,
            List<String> midHeroes,
            List<String> lateHeroes,
            String lineName) {
        if (TextUtils.isEmpty(heroName)) {
            return false;
        }
        String canonical = canonicalName(heroName);
        if (TextUtils.isEmpty(canonical)) {
            return false;
        }
        if (containsCanonical(coreHeroes, canonical)
                || containsCanonical(earlyHeroes, canonical)
                || containsCanonical(midHeroes, canonical)
                || containsCanonical(lateHeroes, canonical)) {
            return true;
        }
        return !TextUtils.isEmpty(lineName) && lineName.contains(heroName);
    }

    public boolean containsInList(String heroName, List<String> values, String lineName) {
        if (TextUtils.isEmpty(heroName)) {
            return false;
        }
        if (values != null) {
            for (String value : values) {
                if (!TextUtils.isEmpty(value) && value.contains(heroName)) {
                    return true;
                }
            }
        }
        return !TextUtils.isEmpty(lineName) && lineName.contains(heroName);
    }

    /**
     * Builds a detail-shaped object from the alternate file shape; a root without "name" gives
     * null and the file is skipped. Missing texts become "" because getString handles a null
     * object.
     */
    public JsonObject normalizeLineup(JsonObject root) {
        if (root == null || !root.has("name")) {
            return null;
        }
        JsonObject normalized = new JsonObject();
        normalized.addProperty("line_name", getString(root, "name"));
        JsonObject texts = root.has("texts") && root.get("texts").isJsonObject() ? root.getAsJsonObject("texts") : null;
        normalized.addProperty("early_info", getString(texts, "early"));
        normalized.addProperty("d_time", getString(texts, "dTime"));
        normalized.addProperty("location_info", getString(texts, "location"));
        normalized.addProperty("enemy_info", getString(texts, "enemy"));
        normalized.addProperty("hex_info", getString(texts, "hex"));
        normalized.addProperty("equipment_info", getString(texts, "equipment"));
        JsonArray carryHeroes = new JsonArray();
        JsonArray board = root.has("board") && root.get("board").isJsonArray() ? root.getAsJsonArray("board") : null;
        if (board != null) {
            for (JsonElement element : board) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject hero = element.getAsJsonObject();
                JsonArray roles = hero.has("roles") && hero.get("roles").isJsonArray() ? hero.getAsJsonArray("roles") : null;
                if (roles == null) {
                    continue;
                }
                // Only the first role string that equals the carry role counts per board entry,
                // and the entry's name is added once.
                for (JsonElement role : roles) {
                    if (role != null && "主C".equals(role.getAsString())) {
                        String heroName = getString(hero, "name");
                        if (!TextUtils.isEmpty(heroName)) {
                            carryHeroes.add(heroName);
                        }
                        break;
                    }
                }
            }
        }
        // Carry heroes are taken in order of preference: board roles, then hero names found in the
        // title, then the nickname table; each later step runs only when the earlier ones found
        // nothing.
        if (carryHeroes.size() == 0) {
            for (String carryName : matchNames(getString(root, "name"), heroNames)) {
                carryHeroes.add(carryName);
            }
        }
        // Nickname in the title maps to a hero that must also stand on the board.
        if (carryHeroes.size() == 0) {
            String titleName = getString(root, "name");
            for (String[] specialCarry : SPECIAL_CARRY_HEROES) {
                if (!titleName.contains(specialCarry[0])) {
                    continue;
                }
                if (board == null) {
                    continue;
                }
                for (JsonElement element : board) {
                    if (element != null && element.isJsonObject() && specialCarry[1].equals(getString(element.getAsJsonObject(), "name"))) {
                        carryHeroes.add(specialCarry[1]);
                        break;
                    }
                }
            }
        }
        normalized.add("carry_heroes", carryHeroes);
        return normalized;
    }

    /**
     * Only the text after the first closing bracket is scanned, unless that bracket is the last
     * character, in which case the whole title is used. Known trait names win; the digit-token
     * pattern is a fallback.
     */
    public List<String> extractHeroNames(String lineName) {
        if (TextUtils.isEmpty(lineName)) {
            return Collections.emptyList();
        }
        int idx = lineName.indexOf('】');
        String target = idx >= 0 && idx < lineName.length() - 1 ? lineName.substring(idx + 1) : lineName;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        extractTraitMatches(target, names);
        if (names.isEmpty()) {
            Matcher matcher = TOKEN_PATTERN.matcher(target);
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Null or empty parts are skipped before joining, so missing fields do not add stray
     * separators.
     */
    public List<String> collectTags(String lineName, String early, String dTime, String enemy, String equipment) {
        String joined = joinNonEmpty(Arrays.asList(lineName, early, dTime, enemy, equipment), " ");
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        for (String tag : TAG_WORDS) {
            if (joined.contains(tag)) {
                tags.add(tag);
            }
        }
        return new ArrayList<>(tags);
    }

    /**
     * Examples: "1-4" gives EARLY, "3-2" gives MID, "5-1" gives LATE; "3", "3-" or null give
     * UNKNOWN. Only the first number decides.
     */
    public Stage parseStage(String stage) {
        if (TextUtils.isEmpty(stage)) {
            return Stage.UNKNOWN;
        }
        Matcher matcher = RANGE_PATTERN.matcher(stage.trim());
        if (!matcher.matches()) {
            return Stage.UNKNOWN;
        }
        int round = Integer.parseInt(matcher.group(1));
        if (round <= 2) {
            return Stage.EARLY;
        }
        if (round <= 4) {
            return Stage.MID;
        }
        return Stage.LATE;
    }

    public enum Stage {
        EARLY,
        MID,
        LATE,
        UNKNOWN
    }

    /**
     * UNKNOWN merges all three lists in early, mid, late order with duplicates removed.
     */
    public List<String> selectLists(Stage stage, List<String> earlyHeroes, List<String> midHeroes, List<String> lateHeroes) {
        switch (stage) {
            case EARLY:
                return earlyHeroes;
            case MID:
                return midHeroes;
            case LATE:
                return lateHeroes;
            case UNKNOWN:
            default:
                return mergeUnique(earlyHeroes, midHeroes, lateHeroes);
        }
    }

    /**
     * Each set sums to 1.0, e.g. 0.60+0.08+0.22+0.05+0.05 for EARLY, and every ratio in
     * scoreCandidate is at most 1, so the rule score stays within 0 to 1. Later stages shift
     * weight from stage heroes to core heroes.
     */
    public Weights weightsFor(Stage stage) {
        switch (stage) {
            case EARLY:
                return new Weights(0.60, 0.08, 0.22, 0.05, 0.05);
            case MID:
                return new Weights(0.50, 0.18, 0.22, 0.05, 0.05);
            case LATE:
            case UNKNOWN:
            default:
                return new Weights(0.45, 0.25, 0.20, 0.05, 0.05);
        }
    }

    /**
     * All hero lists are canonicalized before the set operations so alias spellings compare equal.
     * Example with MID weights: stage overlap 0.5, core overlap 0.25, text hit 0.75, no trait or
     * tag hits gives 0.25 + 0.045 + 0.165 = 0.46.
     */
    public ScoredLineup scoreCandidate(
            Stage stage,
            List<String> playerHeroes,
            List<String> coreHeroes,
            List<String> earlyHeroes,
            List<String> midHeroes,
            List<String> lateHeroes,
            List<String> hexNames,
            List<String> traits,
            List<String> tags,
            String retrieveText) {
        List<String> stageHeroes = canonicalizeAll(selectLists(stage, earlyHeroes, midHeroes, lateHeroes));
        List<String> lineupHeroes = canonicalizeAll(coreHeroes);
        List<String> normalizedPlayerHeroes = canonicalizeAll(playerHeroes);
        List<String> overlap = intersect(normalizedPlayerHeroes, stageHeroes);
        // Despite the variable name, this holds stage heroes the player does not have; it is
        // stored as newHeroes.
        List<String> matchedHeroes = subtract(stageHeroes, normalizedPlayerHeroes);
        List<String> droppedHeroes = subtract(lineupHeroes, mergeUnique(normalizedPlayerHeroes, stageHeroes));
        // Each ratio divides by the player list size, so a longer board dilutes the score even
        // when the same lineup heroes are present.
        double coreOverlap = overlapRatio(playerHeroes, stageHeroes);
        double lineupOverlap = overlapRatio(playerHeroes, lineupHeroes);
        // Counts player heroes whose name or any alias appears in the normalized retrieve text.
        double textHit = matchRatio(playerHeroes, retrieveText);
        double traitOverlap = overlapRatio(normalizedPlayerHeroes, traits);
        double tagOverlap = overlapRatio(normalizedPlayerHeroes, tags);
        double hexOverlap = overlapRatio(Collections.emptyList(), hexNames);
        Weights weights = weightsFor(stage);
        ScoredLineup scored = new ScoredLineup();
        scored.lineupHeroes.addAll(stageHeroes);
        scored.playerHeroes.addAll(lineupHeroes);
        scored.matchedHeroes.addAll(overlap);
        scored.newHeroes.addAll(matchedHeroes);
        scored.droppedHeroes.addAll(droppedHeroes);
        scored.score = coreOverlap * weights.stageWeight
                + lineupOverlap * weights.coreWeight
                + textHit * weights.textWeight
                + traitOverlap * weights.traitWeight
                + (tagOverlap + hexOverlap) * weights.tagWeight;
        return scored;
    }

    /**
     * Splits the equipment text into sentences and emits "hero：sentence" for each hero mentioned
     * in it; a sentence naming two heroes yields two entries, and exact duplicates collapse.
     */
    public List<String> buildCarryEntries(String title) {
        if (TextUtils.isEmpty(title)) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String sentence : splitSentences(title)) {
            if (TextUtils.isEmpty(sentence)) {
                continue;
            }
            List<String> heroNamesInSentence = matchNames(sentence, heroNames);
            for (String heroName : heroNamesInSentence) {
                if (!TextUtils.isEmpty(heroName)) {
                    result.add(heroName + "：" + sentence.trim());
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Whitespace runs collapse to one space first. Sentences end at full-width period, exclamation
     * and question marks and at either semicolon, and the terminator stays on its sentence;
     * example "A。B；C" gives "A。", "B；", "C".
     */
    public List<String> splitSentences(String text) {
        if (TextUtils.isEmpty(text)) {
            return Collections.emptyList();
        }
        String clean = text.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (clean.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<String> sentences = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            char ch = clean.charAt(i);
            current.append(ch);
            if (ch == '。' || ch == '！' || ch == '？' || ch == ';' || ch == '；') {
                flushSentence(sentences, current);
            }
        }
        flushSentence(sentences, current);
        return sentences;
    }

    /**
     * Clears the builder after each flush so the next sentence starts empty; blank sentences are
     * dropped.
     */
    public void flushSentence(List<String> sentences, StringBuilder builder) {
        if (sentences == null || builder == null) {
            return;
        }
        String sentence = builder.toString().trim();
        if (!TextUtils.isEmpty(sentence)) {
            sentences.add(sentence);
        }
        builder.setLength(0);
    }

    /**
     * carry_heroes may be a JSON array or a comma-separated string, and both are canonicalized.
     * The level and title fallbacks apply only in the "s18" mode; other modes can return an empty
     * list.
     */
    public List<String> collectCarryHeroes(String lineName, JsonObject root) {
        LinkedHashSet<String> heroes = new LinkedHashSet<>();
        if (root != null && root.has("carry_heroes") && !root.get("carry_heroes").isJsonNull()) {
            JsonElement carryElement = root.get("carry_heroes");
            if (carryElement.isJsonArray()) {
                for (JsonElement heroElement : carryElement.getAsJsonArray()) {
                    if (heroElement != null && !heroElement.isJsonNull()) {
                        String hero = heroElement.getAsString().trim();
                        if (!TextUtils.isEmpty(hero)) {
                            heroes.add(canonicalName(hero));
                        }
                    }
                }
            } else if (carryElement.isJsonPrimitive()) {
                heroes.addAll(canonicalizeAll(splitCsv(carryElement.getAsString())));
            }
        }
        if (heroes.isEmpty() && "s18".equals(config.mode)) {
            heroes.addAll(collectCarryFromLevels(root));
            if (heroes.isEmpty()) {
                heroes.addAll(matchNames(lineName, heroNames));
            }
        }
        return new ArrayList<>(heroes);
    }

    /**
     * hero_location is checked first; the levelMap arrays are scanned only when it has no carry
     * hero, in the map's entry order.
     */
    public List<String> collectCarryFromLevels(JsonObject lineup) {
        LinkedHashSet<String> heroes = new LinkedHashSet<>();
        if (lineup == null) {
            return new ArrayList<>(heroes);
        }
        addCarryHeroes(getArray(lineup, "hero_location"), heroes);
        JsonElement levelMapElement = lineup.get("levelMap");
        JsonObject levelMap = levelMapElement != null && levelMapElement.isJsonObject() ? levelMapElement.getAsJsonObject() : null;
        if (heroes.isEmpty() && levelMap != null) {
            for (Map.Entry<String, JsonElement> entry : levelMap.entrySet()) {
                addCarryHeroes(entry.getValue() != null && entry.getValue().isJsonArray() ? entry.getValue().getAsJsonArray() : null, heroes);
            }
        }
        return new ArrayList<>(heroes);
    }

    /**
     * Only entries with is_carry_hero true count; a missing or null flag is treated as not a
     * carry.
     */
    public void addCarryHeroes(JsonArray array, Set<String> out) {
        if (array == null || out == null) {
            return;
        }
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject hero = element.getAsJsonObject();
            if (hero.has("is_carry_hero") && !hero.get("is_carry_hero").isJsonNull() && hero.get("is_carry_hero").getAsBoolean()) {
                String heroName = getString(hero, "hero_name");
                if (!TextUtils.isEmpty(heroName)) {
                    out.add(canonicalName(heroName));
                }
            }
        }
    }

    /**
     * levelMap keys are the level numbers as strings, e.g. level 6 reads key "6"; absent or
     * non-array levels are skipped.
     */
    public List<String> collectHeroesByLevel(JsonObject lineup, boolean skipLocationHeroes, int... levels) {
        LinkedHashSet<String> heroes = new LinkedHashSet<>();
        if (lineup == null) {
            return new ArrayList<>(heroes);
        }
        if (!skipLocationHeroes) {
            collectHeroes(getArray(lineup, "hero_location"), heroes);
        }
        JsonElement levelMapElement = lineup.get("levelMap");
        JsonObject levelMap = levelMapElement != null && levelMapElement.isJsonObject() ? levelMapElement.getAsJsonObject() : null;
        if (levelMap != null && levels != null) {
            for (int level : levels) {
                JsonElement element = levelMap.get(String.valueOf(level));
                collectHeroes(element != null && element.isJsonArray() ? element.getAsJsonArray() : null, heroes);
            }
        }
        return new ArrayList<>(heroes);
    }

    public void collectHeroes(JsonArray array, Set<String> out) {
        if (array == null || out == null) {
            return;
        }
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject hero = element.getAsJsonObject();
            String heroName = getString(hero, "hero_name");
            if (!TextUtils.isEmpty(heroName)) {
                out.add(canonicalName(heroName));
            }
        }
    }

    /**
     * Returns null, not an empty array, when the field is absent or not an array; callers check
     * for null.
     */
    public JsonArray getArray(JsonObject root, String fieldName) {
        if (root == null || TextUtils.isEmpty(fieldName)) {
            return null;
        }
        JsonElement element = root.get(fieldName);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Absent and JSON-null fields both become "", so callers can concatenate results without null
     * checks.
     */
    public String getString(JsonObject root, String fieldName) {
        if (root == null || !root.has(fieldName) || root.get(fieldName).isJsonNull()) {
            return "";
        }
        return root.get(fieldName).getAsString();
    }

    /**
     * Hex ids in hexbuff.recomm are comma-separated and mapped through hexIdToName, with unknown
     * ids dropped. A malformed hexbuff is logged and ignored; when no names result, augment names
     * found in the hex text are used instead.
     */
    public List<String> extractHexNames(JsonObject lineup, String rawText) {
        LinkedHashSet<String> hexNames = new LinkedHashSet<>();
        try {
            JsonObject hexbuff = lineup != null && lineup.has("hexbuff") && !lineup.get("hexbuff").isJsonNull()
                    ? lineup.getAsJsonObject("hexbuff") : null;
            if (hexbuff != null) {
                String recomm = getString(hexbuff, "recomm");
                if (!TextUtils.isEmpty(recomm)) {
                    for (String hexId : recomm.split(",")) {
                        hexId = hexId.trim();
                        if (!TextUtils.isEmpty(hexId)) {
                            String hexName = hexIdToName.get(hexId);
                            if (!TextUtils.isEmpty(hexName)) {
                                hexNames.add(hexName);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.warning(TAG, "extractHexNames from hexbuff failed", t);
        }
        if (hexNames.isEmpty()) {
            hexNames.addAll(matchNames(rawText, augmentNames));
        }
        return new ArrayList<>(hexNames);
    }

    /**
     * Every dictionary name found as a substring is kept, including names contained in longer
     * matches, and results come out in length order, not text order. Only full-width parentheses
     * and newlines in the text are normalized before matching.
     */
    public List<String> matchNames(String text, Set<String> names) {
        if (TextUtils.isEmpty(text) || names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> matched = new LinkedHashSet<>();
        ArrayList<String> sorted = new ArrayList<>(names);
        // Longest names first so that longer names are checked before their substrings.
        sorted.sort(Comparator.comparingInt(String::length).reversed());
        String normalized = text.replace('（', '(').replace('）', ')').replace('\n', ' ');
        for (String name : sorted) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            if (normalized.contains(name)) {
                matched.add(canonicalName(name));
            }
        }
        return new ArrayList<>(matched);
    }

    /**
     * Every trait name present in the text is added with any digits directly before it, so "12
     * Foo" with trait "Foo" adds "12Foo" once spaces are stripped.
     */
    public void extractTraitMatches(String text, LinkedHashSet<String> out) {
        if (TextUtils.isEmpty(text) || out == null || traitNames.isEmpty()) {
            return;
        }
        ArrayList<String> sorted = new ArrayList<>(traitNames);
        sorted.sort(Comparator.comparingInt(String::length).reversed());
        for (String name : sorted) {
            String matched = buildMatchedName(text, name);
            if (!TextUtils.isEmpty(matched)) {
                out.add(matched);
            }
        }
    }

    public Set<String> loadHeroNames(Context context) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        collectHeroNames(context, names);
        return names;
    }

    /**
     * Names are read from both a "chess" array and a "data" object when present; each is added
     * with its canonical form and all aliases.
     */
    public void collectHeroNames(Context context, Set<String> out) {
        try {
            String json = readAsset(context.getAssets(), lineupsDir + "/" + config.heroesFile);
            if (TextUtils.isEmpty(json)) {
                return;
            }
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray chess = root.getAsJsonArray("chess");
            if (chess != null) {
                for (JsonElement element : chess) {
                    if (element.isJsonObject()) {
                        JsonObject hero = element.getAsJsonObject();
                        addNameVariants(out, getString(hero, "name"));
                    }
                }
            }
            JsonObject data = root.getAsJsonObject("data");
            if (data != null) {
                for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value != null && value.isJsonObject()) {
                        addNameVariants(out, getString(value.getAsJsonObject(), "name"));
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.error(TAG, "loadLineupHeroNames failed", t);
        }
    }

    /**
     * Trait names come from the values of the "data" object, trimmed; keys are ignored.
     */
    public Set<String> loadTraits(Context context) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try {
            String json = readAsset(context.getAssets(), lineupsDir + "/羁绊.txt");
            if (TextUtils.isEmpty(json)) {
                return names;
            }
            JsonObject data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
            if (data != null) {
                for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value == null || !value.isJsonObject()) {
                        continue;
                    }
                    JsonObject trait = value.getAsJsonObject();
                    String name = getString(trait, "name");
                    if (!TextUtils.isEmpty(name)) {
                        names.add(name.trim());
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.error(TAG, "loadTraitDictionary failed", t);
        }
        return names;
    }

    /**
     * Unlike the other dictionaries, this file path is used as given, not under lineupsDir.
     */
    public Set<String> loadAugmentNames(Context context) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try (InputStream inputStream = context.getAssets().open(config.augmentFile)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Tab-separated lines; the third column holds the name.
                    String[] parts = line.split("\t");
                    if (parts.length >= 3 && !TextUtils.isEmpty(parts[2])) {
                        names.add(parts[2].trim());
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.error(TAG, "loadAugmentDictionary failed: " + config.augmentFile, t);
        }
        return names;
    }

    /**
     * Keys of the "data" object are the hex ids and each value's "name" is the display name;
     * entries without a name are skipped.
     */
    public Map<String, String> loadHexNames(Context context) {
        Map<String, String> map = new HashMap<>();
        try {
            String json = readAsset(context.getAssets(), hexFilePath);
            if (TextUtils.isEmpty(json)) {
                return map;
            }
            JsonObject data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
            if (data != null) {
                for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value != null && value.isJsonObject()) {
                        JsonObject hex = value.getAsJsonObject();
                        String name = getString(hex, "name");
                        if (!TextUtils.isEmpty(name)) {
                            map.put(entry.getKey(), name);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.error(TAG, "loadHexIdToName failed", t);
        }
        return map;
    }

    /**
     * Counts only files matching LINEUP_FILE_PATTERN, the same filter importAll uses, so the
     * counts compare like with like.
     */
    public int countLineupFiles(AssetManager assetManager) {
        return listLineupFiles(assetManager).size();
    }

    public int countRows(String table) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sorting gives a stable import order; an unreadable directory yields an empty list, which
     * makes the expected count 0.
     */
    public List<String> listLineupFiles(AssetManager assetManager) {
        try {
            String[] names = assetManager.list(lineupsDir);
            if (names == null) {
                return Collections.emptyList();
            }
            List<String> matched = new ArrayList<>();
            for (String name : names) {
                if (name != null && LINEUP_FILE_PATTERN.matcher(name).matches()) {
                    matched.add(name);
                }
            }
            matched.sort(String::compareTo);
            return matched;
        } catch (IOException e) {
            AppLogger.error(TAG, "listLineupFiles failed", e);
            return Collections.emptyList();
        }
    }

    /**
     * Line endings are normalized to "\n" and every line, including the last, gets a trailing
     * newline; an absent asset throws IOException to the caller.
     */
    public String readAsset(AssetManager assetManager, String path) throws IOException {
        try (InputStream inputStream = assetManager.open(path);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        }
    }

    /**
     * Lines are separated by "\n" only between fields, so the result never starts with a newline.
     */
    public void appendField(StringBuilder builder, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(key).append('：').append(value);
    }

    public String joinWithComma(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        return ListJoiner.join(",", items);
    }

    public String joinFullWidthComma(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        return ListJoiner.join("，", items);
    }

    /**
     * Items are trimmed and empties dropped, so splitLines on the stored text returns the same
     * entries.
     */
    public String joinLines(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        List<String> cleaned = new ArrayList<>();
        for (String item : items) {
            if (!TextUtils.isEmpty(item)) {
                cleaned.add(item.trim());
            }
        }
        return ListJoiner.join("\n", cleaned);
    }

    /**
     * The list itself must not be null; null and empty items are skipped.
     */
    public String joinNonEmpty(List<String> items, String separator) {
        ArrayList<String> cleaned = new ArrayList<>();
        for (String item : items) {
            if (!TextUtils.isEmpty(item)) {
                cleaned.add(item);
            }
        }
        return ListJoiner.join(separator, cleaned);
    }

    /**
     * Trims each part and removes duplicates while keeping first-seen order.
     */
    public List<String> splitCsv(String value) {
        if (TextUtils.isEmpty(value)) {
            return Collections.emptyList();
        }
        String[] parts = value.split(",");
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                result.add(part.trim());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Accepts both "\n" and "\r\n" separators.
     */
    public List<String> splitLines(String value) {
        if (TextUtils.isEmpty(value)) {
            return Collections.emptyList();
        }
        String[] parts = value.split("\\r?\\n");
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                result.add(part.trim());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * SQL NULL reads as "", which splitCsv and splitLines turn into empty lists.
     */
    public String readColumn(Cursor cursor, int index) {
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }

    /**
     * Trims values, drops empty ones, and keeps the first occurrence order across all lists; null
     * lists are skipped.
     */
    @SafeVarargs
    public final List<String> mergeUnique(List<String>... values) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (values == null) {
            return new ArrayList<>(result);
        }
        for (List<String> list : values) {
            if (list == null) {
                continue;
            }
            for (String value : list) {
                if (!TextUtils.isEmpty(value)) {
                    result.add(value.trim());
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Order follows the input, and two aliases of one hero collapse to a single canonical entry.
     */
    public List<String> canonicalizeAll(List<String> heroes) {
        if (heroes == null || heroes.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String hero : heroes) {
            String canonical = canonicalName(hero);
            if (!TextUtils.isEmpty(canonical)) {
                result.add(canonical);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Plain string equality with the order taken from the left list; callers pass canonical names.
     */
    public List<String> intersect(List<String> left, List<String> right) {
        if (left == null || left.isEmpty() || right == null || right.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> rightSet = new LinkedHashSet<>(right);
        LinkedHashSet<String> intersection = new LinkedHashSet<>();
        for (String value : left) {
            if (!TextUtils.isEmpty(value) && rightSet.contains(value)) {
                intersection.add(value);
            }
        }
        return new ArrayList<>(intersection);
    }

    /**
     * Keeps left values absent from right, in left order, removing duplicates; a null right list
     * removes nothing.
     */
    public List<String> subtract(List<String> left, List<String> right) {
        if (left == null || left.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> rightSet = right == null ? new LinkedHashSet<>() : new LinkedHashSet<>(right);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String value : left) {
            if (!TextUtils.isEmpty(value) && !rightSet.contains(value)) {
                result.add(value);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * The right side is canonicalized here but the left is canonicalized per value; the divisor is
     * the left list's full size. Example: left [A, B, C, D], right [B, D, E] gives 2 / 4 = 0.5.
     */
    public double overlapRatio(List<String> left, List<String> right) {
        if (left == null || left.isEmpty() || right == null || right.isEmpty()) {
            return 0.0d;
        }
        LinkedHashSet<String> rightSet = new LinkedHashSet<>();
        for (String value : right) {
            String canonical = canonicalName(value);
            if (!TextUtils.isEmpty(canonical)) {
                rightSet.add(canonical);
            }
        }
        if (rightSet.isEmpty()) {
            return 0.0d;
        }
        int hits = 0;
        for (String value : left) {
            String canonical = canonicalName(value);
            if (!TextUtils.isEmpty(canonical) && rightSet.contains(canonical)) {
                hits++;
            }
        }
        return hits / (double) Math.max(1, left.size());
    }

    /**
     * The text is normalized once and each hero is tested through its aliases; the divisor is the
     * full list size.
     */
    public double matchRatio(List<String> left, String right) {
        if (left == null || left.isEmpty() || TextUtils.isEmpty(right)) {
            return 0.0d;
        }
        String normalizedText = normalizeName(right);
        if (TextUtils.isEmpty(normalizedText)) {
            return 0.0d;
        }
        int hits = 0;
        for (String value : left) {
            if (matchesAlias(normalizedText, value)) {
                hits++;
            }
        }
        return hits / (double) Math.max(1, left.size());
    }

    /**
     * Norms are passed in so search computes them once per row; zero or negative norms and
     * mismatched lengths give 0.
     */
    public double cosineSimilarity(float[] left, float leftNorm, float[] right, float rightNorm) {
        if (left == null || right == null || left.length == 0 || right.length == 0 || left.length != right.length) {
            return 0.0d;
        }
        if (leftNorm <= 0f || rightNorm <= 0f) {
            return 0.0d;
        }
        float dot = 0f;
        for (int i = 0; i < left.length; i++) {
            dot += left[i] * right[i];
        }
        return dot / (leftNorm * rightNorm);
    }

    /**
     * Euclidean length accumulated in float; empty or null gives 0, which makes cosineSimilarity
     * return 0.
     */
    public float norm(float[] vector) {
        if (vector == null || vector.length == 0) {
            return 0f;
        }
        float sum = 0f;
        for (float value : vector) {
            sum += value * value;
        }
        return (float) Math.sqrt(sum);
    }

    // Vectors are stored as little-endian float32 blobs.
    public byte[] floatsToBytes(float[] vector) {
        // Four bytes per value, so a 3-element vector gives a 12-byte blob.
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : vector) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    /**
     * A blob whose length is not a multiple of four is treated as unreadable and yields null; 12
     * bytes decode to 3 floats.
     */
    public float[] bytesToFloats(byte[] blob) {
        if (blob == null || blob.length == 0 || blob.length % 4 != 0) {
            return null;
        }
        float[] vector = new float[blob.length / 4];
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < vector.length; i++) {
            vector[i] = buffer.getFloat();
        }
        return vector;
    }

    /**
     * Strips middle dots, bullets, straight and curly apostrophes, ASCII and full-width
     * ampersands, one further CJK character, both kinds of parentheses, spaces, ideographic spaces
     * and line breaks, so differently punctuated spellings compare equal.
     */
    public static String normalizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name.trim()
                .replace("\u00b7", "")
                .replace("\u2022", "")
                .replace("'", "")
                .replace("\u2019", "")
                .replace("&", "")
                .replace("\uff06", "")
                .replace("\u4e0e", "")
                .replace("\uff08", "")
                .replace("\uff09", "")
                .replace("(", "")
                .replace(")", "")
                .replace(" ", "")
                .replace("\u3000", "")
                .replace("\n", "")
                .replace("\r", "");
    }

    /**
     * Returns the whole alias group when any member matches after normalization, otherwise just
     * the trimmed input.
     */
    public static List<String> findAliases(String heroName) {
        String normalized = normalizeName(heroName);
        if (TextUtils.isEmpty(normalized)) {
            return Collections.emptyList();
        }
        for (String[] group : HERO_ALIASES) {
            for (String alias : group) {
                if (normalized.equals(normalizeName(alias))) {
                    return Arrays.asList(group);
                }
            }
        }
        return Collections.singletonList(heroName.trim());
    }

    /**
     * sourceHeroName must already be normalized, as matchRatio does; each alias is normalized
     * before the substring test, and the canonical name is checked last.
     */
    public static boolean matchesAlias(String sourceHeroName, String lineupHeroName) {
        if (TextUtils.isEmpty(sourceHeroName) || TextUtils.isEmpty(lineupHeroName)) {
            return false;
        }
        for (String alias : findAliases(lineupHeroName)) {
            String normalizedAlias = normalizeName(alias);
            if (!TextUtils.isEmpty(normalizedAlias) && sourceHeroName.contains(normalizedAlias)) {
                return true;
            }
        }
        String canonical = normalizeName(canonicalName(lineupHeroName));
        return !TextUtils.isEmpty(canonical) && sourceHeroName.contains(canonical);
    }

    /**
     * Unknown names come back trimmed but not normalized, so only names in HERO_ALIASES lose their
     * punctuation; every spelling in a row maps to that row's first entry.
     */
    public static String canonicalName(String heroName) {
        if (TextUtils.isEmpty(heroName)) {
            return "";
        }
        String normalized = normalizeName(heroName);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        for (String[] group : HERO_ALIASES) {
            for (String alias : group) {
                if (normalized.equals(normalizeName(alias))) {
                    return group[0];
                }
            }
        }
        return heroName.trim();
    }

    /**
     * Each value is canonicalized before comparing, so the list may hold any alias spelling.
     */
    public static boolean containsCanonical(List<String> values, String canonicalName) {
        if (values == null || values.isEmpty() || TextUtils.isEmpty(canonicalName)) {
            return false;
        }
        for (String value : values) {
            if (canonicalName.equals(canonicalName(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A score below 0.18 is always rejected. In the "s18" mode, when not the first selector, the
     * hero-count rule decides; otherwise any matched hero, or a strong vector score backed by some
     * rule score or a 0.03 lead, suffices.
     */
    public static boolean isConfidentMatch(
            LineupContext best,
            int queryHeroCount,
            boolean isS18,
            boolean isFirstSelector,
            boolean hasArmedSelector0) {
        if (best == null) {
            return false;
        }
        if (best.score < 0.18d) {
            return false;
        }
        if (isS18 && !isFirstSelector) {
            return isRuleMatch(best, queryHeroCount, hasArmedSelector0);
        }
        if (best.matchedHeroes != null && !best.matchedHeroes.isEmpty()) {
            return true;
        }
        if (best.ruleScore >= 0.10d && best.vectorScore >= 0.32d) {
            return true;
        }
        return best.vectorScore >= 0.32d && best.gap >= 0.03d;
    }

    // Needs at least two query heroes, and one or two matched heroes depending on how many were queried.
    public static boolean isRuleMatch(LineupContext context, int queryHeroCount, boolean hasArmedSelector0) {
        // Example: 3 query heroes need 1 match, 5 need 2. With one match and no armed selector the
        // lead over second place must be at least 0.03; two or more matches pass outright.
        if (context == null || context.matchedHeroes == null || queryHeroCount < 2) {
            return false;
        }
        int matchedCount = context.matchedHeroes.size();
        int minMatchedCount = queryHeroCount < 4 ? 1 : 2;
        if (matchedCount < minMatchedCount) {
            return false;
        }
        if (hasArmedSelector0) {
            return true;
        }
        return matchedCount > 1 || context.gap >= 0.03d;
    }

    // Returns the name with any digits directly preceding it in the text, e.g. a trait count.
    public static String buildMatchedName(String text, String name) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(name)) {
            return "";
        }
        // Index search uses the space-stripped text, but the returned name keeps the original
        // spelling.
        String normalizedText = stripSpaces(text);
        String normalizedName = stripSpaces(name);
        if (TextUtils.isEmpty(normalizedText) || TextUtils.isEmpty(normalizedName)) {
            return "";
        }
        int index = normalizedText.indexOf(normalizedName);
        if (index < 0) {
            return "";
        }
        int start = index;
        // Walks back over consecutive digits before the first occurrence, so "12Foo" with name
        // "Foo" returns "12Foo" and "xFoo" returns "Foo".
        while (start > 0 && Character.isDigit(normalizedText.charAt(start - 1))) {
            start--;
        }
        String prefix = start < index ? normalizedText.substring(start, index) : "";
        return prefix + name;
    }

    /**
     * Removes ASCII spaces, ideographic spaces and tabs only.
     */
    public static String stripSpaces(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text.replace(" ", "")
                .replace("\u3000", "")
                .replace("\t", "");
    }

    /**
     * Adds the trimmed name, its canonical form and every alias, so the set contains each spelling
     * matchNames may meet in text.
     */
    public static void addNameVariants(Set<String> out, String name) {
        if (out == null || TextUtils.isEmpty(name)) {
            return;
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        out.add(trimmed);
        String canonical = canonicalName(trimmed);
        if (!TextUtils.isEmpty(canonical)) {
            out.add(canonical);
        }
        for (String alias : findAliases(trimmed)) {
            if (!TextUtils.isEmpty(alias)) {
                out.add(alias.trim());
            }
        }
    }

    /**
     * The directory is re-checked after a failed mkdirs in case it appeared concurrently; a
     * failure is only logged and the path is still returned, so opening the database would then
     * fail.
     */
    public static File getDbDir(Context context) {
        File dbDir = new File(context.getFilesDir(), "vector_db");
        if (!dbDir.exists() && !dbDir.mkdirs() && !dbDir.exists()) {
            AppLogger.error(TAG, "Failed to create lineup knowledge db dir: " + dbDir.getAbsolutePath());
        }
        return dbDir;
    }

    /**
     * Replace-on-conflict makes this an upsert on the key.
     */
    public void putMeta(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        database.insertWithOnConflict(metaTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when the key has no row; ensureImported treats that as a version mismatch.
     */
    public String queryMeta(String key) {
        Cursor cursor = database.query(metaTable, new String[]{"value"}, "key=?", new String[]{key}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Per-stage multipliers for the five rule-score parts; tagWeight applies to tag and hex
     * overlap together.
     */
    public static final class Weights {
        public final double stageWeight;
        public final double coreWeight;
        public final double textWeight;
        public final double traitWeight;
        public final double tagWeight;

        public Weights(double stage, double core, double text, double trait, double tag) {
            this.stageWeight = stage;
            this.coreWeight = core;
            this.textWeight = text;
            this.traitWeight = trait;
            this.tagWeight = tag;
        }
    }

    /**
     * Holds scoreCandidate's result; search copies these lists into LineupContext under
     * differently named fields.
     */
    public static final class ScoredLineup {
        public double score;
        public List<String> matchedHeroes = new ArrayList<>();
        public List<String> lineupHeroes = new ArrayList<>();
        public List<String> playerHeroes = new ArrayList<>();
        public List<String> newHeroes = new ArrayList<>();
        public List<String> droppedHeroes = new ArrayList<>();

        public ScoredLineup() {
        }
    }

    /**
     * Mutable carrier filled by parseLineup and written by insertRecord; list fields default to
     * immutable empty lists, so parseLineup must replace them, not add to them.
     */
    public static final class LineupRecord {
        public String lineupId;
        public String lineName;
        /**
         * Null until an embedding succeeds; a null vector is stored as SQL NULL.
         */
        public float[] vector;
        public List<String> coreHeroes = Collections.emptyList();
        public List<String> carryHeroes = Collections.emptyList();
        public List<String> earlyHeroes = Collections.emptyList();
        public List<String> midHeroes = Collections.emptyList();
        public List<String> lateHeroes = Collections.emptyList();
        public List<String> hexNames = Collections.emptyList();
        public List<String> traits = Collections.emptyList();
        public List<String> tags = Collections.emptyList();
        public String equipmentInfo = "";
        public List<String> equipmentRecommendations = Collections.emptyList();
        public String retrieveText = "";
        public String rawJson = "";
    }
}
