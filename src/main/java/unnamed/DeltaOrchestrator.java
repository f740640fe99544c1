/*
 * Coordinates a voice companion for a game session. Each captured frame goes through onFrame into
 * the vision pipeline, whose listener sends map, screen, coin, equipment, kill, match-start, loot
 * and extraction results to the handlers here, and those handlers update the volatile state
 * fields. After each frame, timed announcements run in a fixed order: evacuation reminders, item
 * praise, then a route recommendation, with smart evacuation tried only when no route line was
 * spoken. Match state is the pipeline's active flag plus matchStartMillis; onMatchStart sets both,
 * and finishMatch or onMatchStatus clears them. Most trackers, such as lastReminderSeconds or
 * birthLocationSpoken, advance only when speechEngine reports a line was handled, so a refused
 * line is tried again later.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds all per-session and per-match state as public volatile fields, which are read and written
 * from the frame path, main-handler callbacks and a background task. The two synchronized methods
 * share this instance's monitor, so onMatchStart and applyLanguageProfile never interleave.
 */
public final class DeltaOrchestrator {
    private static final String LOG_TAG = "DeltaOrchestrator";
    /**
     * Reminder thresholds in seconds before match end. speakEvacuationReminder relies on this
     * descending order to pick the largest threshold not yet spoken, so any new value must be
     * inserted in order.
     */
    public static final int[] REMINDER_SECONDS = {300, 120, 60, 30};
    /**
     * Minimum gap between two spoken evacuation or route lines. trySmartEvacuation and
     * tryRouteRecommendation both measure it against the shared lastEvacuationMillis.
     */
    private static final long SMART_EVACUATION_COOLDOWN_MS = 300_000L;
    /**
     * Route analysis runs at most once per 45 seconds, counted from the last check and not from
     * the last speech.
     */
    private static final long ROUTE_RECOMMENDATION_INTERVAL_MS = 45_000L;
    /**
     * No route advice is given during the first two minutes after matchStartMillis.
     */
    private static final long ROUTE_RECOMMENDATION_START_GRACE_MS = 120_000L;
    /**
     * The same two-minute delay applies to trySmartEvacuation.
     */
    private static final long SMART_EVACUATION_START_GRACE_MS = 120_000L;
    /**
     * Cash must be strictly above this before the stash greeting is built; at exactly 6,000,000,
     * buildChineseSodPrompt returns an empty prompt.
     */
    private static final long STASH_PRAISE_MIN_CASH = 6_000_000L;

    /**
     * Application context, which lives as long as the process, so keeping it here does not hold a
     * shorter-lived component alive.
     */
    public final Context appContext;
    public final FrameData settings;
    /**
     * Replaced only through applyLanguageProfile outside a match. Readers copy it to a local
     * before null checks because another thread may swap it.
     */
    public volatile LanguageProfile languageProfile;
    public final ProactiveSpeaker speechEngine;

    public final BitmapDispatcher visionPipeline;
    public final RouteRecommendationEngine routePlanner;

    /**
     * One-shot flags for the startup projection, its 15-second fallback and the daily area key
     * reminder. reminderScheduled stops scheduleReminderCheck from posting a second check while
     * one is pending.
     */
    public volatile boolean startupProjectionDone = false;
    public volatile boolean reminderScheduled = false;
    public volatile boolean areaKeyReminded = false;
    public volatile boolean startupFallbackDone = false;
    /**
     * Boot-relative start time from SystemClock.elapsedRealtime(). A value of 0 means no match
     * timer: getRemainingSeconds then returns Integer.MAX_VALUE, and the onMatchStart guard lets a
     * new match begin.
     */
    public volatile long matchStartMillis = 0;
    /**
     * Match length minus five seconds, as set in onMatchStart.
     */
    public volatile int matchEndSeconds = 0;
    /**
     * Smallest reminder threshold already spoken. Integer.MAX_VALUE means none has been spoken, so
     * the first threshold reached qualifies.
     */
    public volatile int lastReminderSeconds = Integer.MAX_VALUE;
    /**
     * Time of the last spoken evacuation or route line; both features share it, so they share one
     * cooldown.
     */
    public volatile long lastEvacuationMillis = 0;
    /**
     * Levels last actually spoken. They are the baselines for upgrade detection, and the route
     * target is compared to detect a new next stop.
     */
    public volatile ActivitySnapshot.EvacuationLevel lastEvacuationLevel = ActivitySnapshot.EvacuationLevel.KEEP_LOOTING;
    public volatile long lastRouteCheckMillis = 0;
    public volatile RouteAdvice.RouteLevel lastRouteAdvice = RouteAdvice.RouteLevel.WAIT_FOR_MATCH;
    public volatile String lastRouteTarget = "";
    /**
     * Result code of the last match whose review was handed to speech. onZoneChange ignores a
     * repeated equal status, and onMatchStart clears this to null.
     */
    public volatile ResultCode matchReport = null;
    public volatile boolean birthLocationSpoken = false;
    public volatile boolean stopped = false;
    /**
     * Items already praised this match. The set is cleared only in onMatchStart, so each item is
     * praised at most once per match.
     */
    public final Set<String> announcedItems = new HashSet<>();

    // 当前状态
    public volatile long cashBalance = 0;
    /**
     * Latest squad, equipment, loot and counter values exposed through the getters below.
     * killCount is raised only by onKill while a match is active.
     */
    public volatile int squadCount = 0;
    public volatile int equipmentValue = 0;
    public volatile int lootValue = 0;
    public volatile String lootSummary = "";
    public volatile int killCount = 0;
    public volatile int eventCount = 0;
    public volatile int pendingCount = 0;
    public volatile int recordCount = 0;
    public volatile String currentMap = "";
    /**
     * Each field holds the screen name recorded when its one-time greeting prompt was built, and
     * an empty value means that greeting is still due this match. supplyLocation is shared by the
     * supply station and every base location.
     */
    public volatile String supplyLocation = "";
    public volatile String operatorLocation = "";
    public volatile String gunsmithLocation = "";
    public volatile String auctionLocation = "";
    public volatile String stashLocation = "";
    public volatile String eventsLocation = "";
    /**
     * Signatures of snapshots being submitted right now. Access is guarded by synchronizing on the
     * set itself, so an identical snapshot is not submitted again while one is in flight.
     */
    public final Set<String> pendingSpeechKeys = new HashSet<>();

    /**
     * Forwards each recognition result from visionPipeline.process to its handler; every handler
     * returns without effect once stop() has run.
     */
    public final BitmapDispatcher.Listener visionListener = new BitmapDispatcher.Listener() {
        @Override public void onProfitResult(GameProfitOcr.ProfitResult result) {
            onLootResult(result);
        }

        @Override public void onMapResult(MapOcr.MapResult result) {
            DeltaOrchestrator.this.onMapChange(result);
        }

        @Override public void onSodResult(SodOcrEngine.SodResult result) {
            DeltaOrchestrator.this.onSodChange(result);
        }

        @Override public void onExtractionResult(ExtractionOcr.ExtractionResult result) {
            DeltaOrchestrator.this.onZoneChange(result);
        }

        @Override public void onCoinResult(CoinOcrProcessor.CoinResult result) {
            DeltaOrchestrator.this.onMatchStatus(result);
        }

        @Override public void onEquipmentValueResult(EquipmentValueOcr.EquipmentValueResult result) {
            DeltaOrchestrator.this.onEquipmentValue(result);
        }

        @Override public void onKillEvent(KillFeedDetector.KillEvent event) {
            DeltaOrchestrator.this.onKill(event);
        }

        @Override public void onMatchStartResult(MatchStartOcr.MatchStartResult result) {
            DeltaOrchestrator.this.onMatchStart(result);
        }
    };

    /**
     * Builds the language profile from the UI language setting and pushes it to PromptManager and
     * the detector singletons before the pipeline is created, so the pipeline starts with that
     * same profile.
     */
    public DeltaOrchestrator(Context context, FrameData settings) {
        this.appContext = context.getApplicationContext();
        this.settings = settings;
        this.languageProfile = LanguageProfile.create(appContext, settings.isEnglishUi());
        PromptManager.getInstance().applySettings(languageProfile);
        broadcastProfile(languageProfile);
        this.speechEngine = new ProactiveSpeaker(context, settings);
        this.visionPipeline = new BitmapDispatcher(languageProfile);
        this.routePlanner = new RouteRecommendationEngine(context);
    }

    // 会话重置
    public void resetForNewSession() {
        visionPipeline.reset();
        // Clearing the map name makes the next onMapChange announce the map even when it matches
        // the previous session's.
        currentMap = "";
        MapTracker.getInstance().setMapName("");
        BirthDetector.getInstance().setMapName("");
        // The area key check is queued for 10 s, the startup projection for 5 s and its fallback
        // for 15 s; each returns at once if its one-shot flag is already set.
        scheduleReminderCheck();
        AppExecutors.mainHandler.postDelayed(this::trySendStartupProjection, 5000);
        AppExecutors.mainHandler.postDelayed(this::trySendStartupFallback, 15000);
    }

    // 意图配置路径
    public String getConfigPath() {
        // The refresh runs first so the path follows the current speech language outside a match;
        // the literal path is used only while no profile exists.
        refreshLanguageProfile();
        LanguageProfile profile = languageProfile;
        return profile == null ? "intent/delta_config.json" : profile.getIntentConfigPath();
    }

    // 访问器
    public long getCashBalance() { return cashBalance; }
    public int getSquadCount() { return squadCount; }
    public int getLootValue() { return lootValue; }
    public String getLootSummary() { return lootSummary; }
    public int getKillCount() { return killCount; }
    public int getEquipmentValue() { return equipmentValue; }
    public long getMatchStartMillis() { return matchStartMillis; }

    public RegionConfig getPrimaryVoice() {
        return languageProfile.getPrimaryRegion();
    }

    public RegionConfig getSecondaryVoice() {
        return languageProfile.getSecondaryRegion();
    }

    public int getAnnouncedItemCount() { return announcedItems.size(); }
    /**
     * A null map is reported as "unknown", while an empty name is returned as is.
     */
    public String getCurrentMap() { return currentMap != null ? currentMap : "unknown"; }
    public String getSupplyLocation() { return supplyLocation != null ? supplyLocation : ""; }
    /**
     * Whole seconds since match start, truncated; the result is 0 when no match timer runs.
     */
    public long getElapsedSeconds() {
        if (matchStartMillis == 0) return 0;
        long elapsed = SystemClock.elapsedRealtime() - matchStartMillis;
        return Math.max(0, elapsed / 1000);
    }
    /**
     * Example: totalSeconds 1800 gives matchEndSeconds 1795, and after 1500.9 s elapsedSec is
     * 1500, so 295 remain. The result is never negative, and it is Integer.MAX_VALUE when no timer
     * runs, which is above every reminder threshold.
     */
    public int getRemainingSeconds() {
        if (matchStartMillis == 0) return Integer.MAX_VALUE;
        long elapsed = SystemClock.elapsedRealtime() - matchStartMillis;
        int elapsedSec = (int) Math.max(0, elapsed / 1000);
        return Math.max(0, matchEndSeconds - elapsedSec);
    }
    public FrameData getSettings() { return settings; }

    /**
     * Uses the profile's language while one exists and otherwise falls back to the speech engine's
     * own choice.
     */
    public boolean isEnglishLanguage() {
        LanguageProfile profile = languageProfile;
        if (profile != null) {
            return profile.isEnglish();
        }
        return speechEngine.shouldAnswerInEnglish();
    }

    /**
     * Match state is the vision pipeline's active flag, set in onMatchStart and cleared by
     * finishMatch or onMatchStatus.
     */
    public boolean isInMatch() { return visionPipeline.isActive(); }

    public boolean isSpeechReady() { return speechEngine.isSpeaking(); }

    /**
     * Does nothing after stop(). The profile refresh comes first, so a language change reaches
     * visionPipeline through setSourceIfChanged before this frame is processed.
     */
    public void onFrame(Bitmap frame) {
        if (stopped) {
            return;
        }
        refreshLanguageProfile();
        visionPipeline.process(frame, visionListener);
        speakEvacuationReminder();
        speakItemAlerts();

        // Smart evacuation runs only when no route line was accepted, so the two never both speak
        // on the same frame.
        if (!tryRouteRecommendation()) {
            trySmartEvacuation();
        }
    }

    // ========== 密钥覆盖提醒 ==========
    public void trySendStartupProjection() {
        // Marks the projection done only when canQueue accepts the key. The fallback queued for 15
        // s has its own flag and asks canSpeakNow instead.
        if (startupProjectionDone) return;
        if (speechEngine.canQueue("delta-projection-startup")) {
            startupProjectionDone = true;
        }
    }

    public void trySendStartupFallback() {
        if (startupFallbackDone) return;
        if (speechEngine.canSpeakNow("delta-projection-startup")) {
            startupFallbackDone = true;
        }
    }

    /**
     * Posts at most one pending check. reminderScheduled stays true until runReminderCheck bails
     * out or speakAreaKeyReminder runs, so repeated calls while waiting do nothing.
     */
    public void scheduleReminderCheck() {
        if (stopped || areaKeyReminded) {
            return;
        }
        if (!reminderScheduled) {
            reminderScheduled = true;
            AppExecutors.mainHandler.postDelayed(this::runReminderCheck, 10000);
        }
    }

    /**
     * Moves the knowledge base lookup to the background executor, which then posts its result back
     * to the main handler.
     */
    public void runReminderCheck() {
        if (stopped || areaKeyReminded) {
            reminderScheduled = false;
            return;
        }
        AppExecutors.background.execute(this::fetchAreaKeyReminder);
    }

    /**
     * Runs on the background executor. The area, hour and knowledge base are captured and handed
     * to the main thread, where speakAreaKeyReminder makes every state change.
     */
    public void fetchAreaKeyReminder() {
        KnowledgeBaseManager knowledgeBase = KnowledgeBaseManager.getInstance();
        knowledgeBase.loadTodayKeyword();
        String currentArea = knowledgeBase.getTodayKeyword();
        int currentHour = knowledgeBase.getCurrentHour();
        AppExecutors.mainHandler.post(() -> speakAreaKeyReminder(currentArea, knowledgeBase, currentHour));
    }

    public void speakAreaKeyReminder(String currentArea, KnowledgeBaseManager knowledgeBase, int currentHour) {
        // Cleared first so a later scheduleReminderCheck can post again, even when this run speaks
        // nothing.
        reminderScheduled = false;
        if (stopped || areaKeyReminded) {
            return;
        }
        // An empty keyword leaves areaKeyReminded false, so the reminder is tried again on the
        // next session reset.
        if (currentArea.isEmpty()) {
            return;
        }
        
        boolean useEnglish = isEnglishLanguage();
        String keyLocations = knowledgeBase.resolveKey(currentArea, useEnglish);
        String speech = buildKeycardSpeech(keyLocations, currentHour, useEnglish);
        AppLogger.info(LOG_TAG, "areaKeyReminderSpeech: "+speech);
        // The reminder counts as done only when the engine takes the line; a refusal leaves it
        // open for the next scheduled check.
        if (speechEngine.speakOrDefer("delta_area_key_reminder", speech, null)) {
            areaKeyReminded = true;
        }
    }

    // ========== 地图变化 ==========
    public void onMapChange(MapOcr.MapResult result) {
        if (stopped) {
            return;
        }
        // The map is announced only when its name changes, but the suppression below is applied on
        // every map result.
        if (!result.mapName.equals(currentMap)) {
            currentMap = result.mapName;
            MapTracker.getInstance().setMapName(currentMap);
            BirthDetector.getInstance().setMapName(currentMap);
            AppLogger.info(LOG_TAG, "当前地图: " + currentMap);
            // English speech goes through normalizeMapName because the recognized name may be
            // Chinese; Chinese speech uses the raw name.
            String mapName = isEnglishLanguage() ? "Current selected map is "+normalizeMapName(currentMap)+"." : "当前选择地图为"+currentMap;
            speechEngine.speakOrDefer("delta_map", mapName, null);
        }
        visionPipeline.setSuppressed(true);
    }

    /**
     * Maps recognized map names in either language to one English display name. Matching ignores
     * spaces and case, so "Tide Prison" becomes "tideprison" and returns "Tidal Prison". Null,
     * empty or "unknown" input gives a generic phrase, and so does any unmatched name containing
     * CJK ideographs. Other unmatched names are returned trimmed, keeping their original case and
     * spaces.
     */
    public static String normalizeMapName(String mapName) {
        if (mapName == null) mapName = "";
        mapName = mapName.trim();
        if (mapName.isEmpty() || "unknown".equalsIgnoreCase(mapName)) {
            return "the current map";
        }
        String lower = mapName.replace(" ", "").toLowerCase(Locale.ROOT);
        switch (lower) {
            case "bakshi", "brakkesh", "巴克什" -> {
                return "Brakkesh";
            }
            case "tideprison", "prison", "tide", "tidalprison", "潮汐监狱" -> {
                return "Tidal Prison";
            }
            case "layali", "layaligrove", "长弓溪谷", "longbowvalley" -> {
                return "Layali Grove";
            }
            case "spacebase", "spacecity", "space", "航天基地" -> {
                return "Space City";
            }
            case "zerodam", "zero", "零号大坝" -> {
                return "Zero Dam";
            }
            case "a23", "az3", "核电站", "powerplant" -> {
                return "AZ3";
            }
        }
        return containsChinese(mapName) ? "the current map" : mapName;
    }

    /**
     * Looks for CJK ideographs in U+3400–U+9FFF (Extension A and the unified block) and
     * compatibility ideographs in U+F900–U+FAFF. CJK punctuation such as 、 (U+3001) does not
     * count.
     */
    public static boolean containsChinese(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character >= '\u3400' && character <= '\u9fff')
                    || (character >= '\uF900' && character <= '\uFAFF')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chinese speech goes to buildRefillSpeechAt. In English, an empty list says none are
     * available. A list free of CJK ideographs is read out with separators normalized, so hour 9
     * and "A、B ,C" give "At 09:00, keycard refills are available, including: A, B, C.". A list
     * with Chinese names is not read in English, so only the count is spoken. A negative hour
     * drops the time.
     */
    public static String buildKeycardSpeech(String keycardText, int hour, boolean englishSpeech) {
        if (!englishSpeech) {
            return buildRefillSpeechAt(keycardText, hour);
        }
        int count = countItems(keycardText);
        if (count <= 0) {
            return "No keycard refill is available right now.";
        }
        if (!containsChinese(keycardText)) {
            String raw = keycardText.trim().replaceAll("\\s*[,、]\\s*", ", ");
            if (hour >= 0) {
                return String.format(Locale.US, "At %02d:00, keycard refills are available, including: %s.",
                        hour, raw);
            }
            return "Keycard refills are available, including: " + raw + ".";
        }
        String label = count == 1 ? "1 keycard refill location" : count + " keycard refill locations";
        if (hour >= 0) {
            return String.format(Locale.US, "%02d:00 has %s available.", hour, label);
        }
        return "Keycard refill is available at " + label + ".";
    }

    /**
     * Splits on ASCII commas and 、 and counts the non-blank pieces, so "A,,B、" gives 2; null or
     * blank input gives 0.
     */
    public static int countItems(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        int count = 0;
        for (String item : value.trim().split("[,、]")) {
            if (item != null && !item.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * English speech passes through a location that still contains Chinese without the English
     * frame; Chinese speech only gets sentence-final punctuation added.
     */
    public static String buildSpawnSpeech(String landingLocation, boolean englishSpeech) {
        String normalized = landingLocation == null ? "" : landingLocation.trim();
        if (englishSpeech) {
            if (containsChinese(normalized)) {
                return normalized;
            }
            return "You spawned at " + normalized + ".";
        }
        return ensureSentenceEnd(normalized);
    }

    // ========== 对局状态 ==========
    public void onMatchStatus(CoinOcrProcessor.CoinResult result) {
        if (stopped) {
            return;
        }
        // Coin values are always stored. A coin result while isInMatch() is true tears the match
        // down here: it clears the same fields as finishMatch, and also zeroes killCount and
        // resets DataCollector. It speaks no review and leaves matchReport unchanged.
        cashBalance = (long) result.secondValue;
        squadCount = (int) result.fourthValue;
        AppLogger.info(LOG_TAG, "("+cashBalance+") ("+squadCount+")");
        if (isInMatch()) {
            visionPipeline.setActive(false);
            MapTracker.getInstance().setActive(false);
            matchStartMillis = 0;
            matchEndSeconds = 0;
            lastReminderSeconds = Integer.MAX_VALUE;
            birthLocationSpoken = false;
            lastEvacuationMillis = 0;
            killCount = 0;
            eventCount = 0;
            pendingCount = 0;
            recordCount = 0;
            lastEvacuationLevel = ActivitySnapshot.EvacuationLevel.KEEP_LOOTING;
            supplyLocation = "";
            operatorLocation = "";
            gunsmithLocation = "";
            auctionLocation = "";
            stashLocation = "";
            eventsLocation = "";
            resetRouteState();
            DataCollector.getInstance().reset();
            LocationState.getInstance().reset();
            GameStateTracker.getInstance().setMatchState(0);
        }
    }

    // ========== 装备价值 ==========
    public void onEquipmentValue(EquipmentValueOcr.EquipmentValueResult result) {
        if (stopped) {
            return;
        }
        equipmentValue = result.value;
        AppLogger.info(LOG_TAG, "装备价值: " + equipmentValue);
    }

    // ========== 对局开始 ==========
    public synchronized void onMatchStart(MatchStartOcr.MatchStartResult result) {
        // Ignored while a match is active or its timer is running, so repeated match-start
        // detections start only one match.
        if (stopped || isInMatch() || matchStartMillis > 0) {
            return;
        }
        settings.resetScope("delta", "delta-match-start");
        synchronized (pendingSpeechKeys) {
            pendingSpeechKeys.clear();
        }
        MapTracker.getInstance().setActive(true);
        visionPipeline.setActive(true);
        killCount = 0;
        eventCount = 0;
        pendingCount = 0;
        recordCount = 0;
        lootValue = 0;
        lootSummary = "";
        // The route location is read before LocationState.reset() and restored afterward unless it
        // is a placeholder such as "3号位". The spawn point recognized before the start therefore
        // survives the reset, and speakBirthLocation can speak it.
        String matchRouteLocation = LocationState.getInstance().getRouteLocation();
        birthLocationSpoken = false;
        announcedItems.clear();
        GoodsDetector.getInstance().clearResults();
        DataCollector.getInstance().reset();
        matchStartMillis = SystemClock.elapsedRealtime();
        // Five seconds are taken off the detected length, so the remaining time reaches 0 five
        // seconds before that length has elapsed.
        matchEndSeconds = result.totalSeconds - 5;
        lastReminderSeconds = Integer.MAX_VALUE;
        lastEvacuationMillis = 0;
        lastEvacuationLevel = ActivitySnapshot.EvacuationLevel.KEEP_LOOTING;
        resetRouteState();
        matchReport = null;
        LocationState.getInstance().reset();
        if (!isPlaceholderLocation(matchRouteLocation)) {
            LocationState.getInstance().setRouteLocation(matchRouteLocation);
        }
        speakBirthLocation();
        GameStateTracker.getInstance().setMatchState(1);
    }

    // ========== 收益结算 ==========
    public void onLootResult(GameProfitOcr.ProfitResult result) {
        if (stopped) {
            return;
        }
        lootValue = result.value;
        lootSummary = result.displayText;
        AppLogger.info(LOG_TAG, "本局收益: "+lootValue+" ("+lootSummary+")");
    }

    // ========== 撤离结算 ==========
    public void onZoneChange(ExtractionOcr.ExtractionResult result) {
        // A status equal to matchReport is skipped, so once a review has been handed to speech,
        // the same result on later frames does nothing.
        if (!stopped && result.status != matchReport) {
            severePostMatchReview(result.status);
        }
    }

    // ========== 击杀提示 ==========
    public void onKill(KillFeedDetector.KillEvent event) {
        if (stopped) {
            return;
        }
        // Kills outside a match and the DOGFACE hit type are ignored and not counted.
        if (!isInMatch() || event.hitType == HitType.DOGFACE) {
            return;
        }
        // The count rises before speech and stays raised even if the engine rejects the prompt; no
        // local line is spoken for kills.
        killCount++;
        String cloudKillPrompt = buildKillPrompt(event);
        AppLogger.info(LOG_TAG, "killCloudPrompt: " + cloudKillPrompt);
        // The text is an instruction for a generated reaction; the listener only logs progress,
        // the reply and errors.
        boolean handled = speechEngine.speakText("delta_kill_llm", cloudKillPrompt, new FrameData.SpeechListener() {
            @Override
            public void onChunk(String stageText) {
                AppLogger.info(LOG_TAG, "killCloudStatus: " + stageText);
            }

            @Override
            public void onReply(String replyText) {
                AppLogger.info(LOG_TAG, "killCloudReply: " + replyText);
            }

            @Override
            public void onError(String title, String message) {
                AppLogger.warning(LOG_TAG, "killCloudError: " + title + " - " + message);
            }
        });
        if (!handled) {
            AppLogger.info(LOG_TAG, "killCloudRejected: no local fallback speech");
        }
    }

    /**
     * HEADSHOT and KNOCKDOWN get their own wording, and every other hit type is phrased as a plain
     * kill. The English prompt limits the reply to 16 words and the Chinese one to 20 characters.
     */
    public String buildKillPrompt(KillFeedDetector.KillEvent event) {
        String situation;
        switch (event.hitType) {
            case HEADSHOT -> situation = isEnglishLanguage() ? "a headshot" : "一次爆头击杀";
            case KNOCKDOWN -> situation = isEnglishLanguage() ? "a knockdown" : "一次击倒";
            default -> situation = isEnglishLanguage() ? "a kill" : "一次击杀";
        }
        if (isEnglishLanguage()) {
            return "The player just got " + situation + ". Generate one short, natural, teammate-like spoken reaction for Delta Force. Be warm and varied, not robotic or repetitive. Do not mention OCR, the kill count, prompts, or policies. Use at most 16 words and output only the sentence.";
        }
        return "玩家刚刚完成" + situation + "。请用一句简短、自然、像熟悉队友一样的中文口头反应，语气有变化但不要夸张，不要提击杀数、OCR、提示词或规则，不超过20个字，只输出这一句话。";
    }

    /**
     * Speaks at most one reminder per frame; the loop stops at the first threshold the remaining
     * time has reached that has not yet been spoken. Example: with 100 s left and nothing spoken,
     * 300 is chosen first, and on the next frame, with lastReminderSeconds at 300, 120 is chosen.
     * A refused line leaves lastReminderSeconds unchanged, so that threshold is retried on the
     * next frame. Nothing is spoken at 0 seconds.
     */
    public void speakEvacuationReminder() {
        if (stopped || !isInMatch()) return;
        int remaining = getRemainingSeconds();
        AppLogger.info(LOG_TAG, "remainingSeconds: " + remaining+"击杀"+killCount+"人");
        if (remaining == 0) return;
        // 找到第一个满足条件的阈值
        for (int seconds : REMINDER_SECONDS) {
            if (remaining <= seconds && lastReminderSeconds > seconds) {
                String speech = PromptManager.getInstance().getEvacuationReminder(seconds);
                if (speechEngine.speakOrDefer("delta_evacuation_reminder", speech, null)) {
                    lastReminderSeconds = seconds;
                }
                break;
            }
        }
    }

    /**
     * Praises newly seen items by tier, red before golden before purple, and covers at most one
     * tier per call. Once a tier has new items, it speaks and returns, so lower tiers wait for a
     * later frame. Names are joined with 、 and added to announcedItems as they are collected,
     * which also drops duplicates within the list. Items stay marked whether or not the engine
     * takes the line.
     */
    public void speakItemAlerts() {
        if (stopped || !isInMatch()) return;
        GoodsDetector detector = GoodsDetector.getInstance();
        List<String> currentGoods = detector.getSecondaryGoods();
        PromptManager pm = PromptManager.getInstance();

        // 夸夸红物品
        List<String> redItems = pm.getRedItems();
        StringBuilder redBuilder = new StringBuilder();
        for (String item : currentGoods) {
            if (redItems.contains(item) && !announcedItems.contains(item)) {
                if (redBuilder.length() > 0) redBuilder.append("、");
                redBuilder.append(item);
                announcedItems.add(item);
            }
        }
        if (redBuilder.length() > 0) {
            String speech = pm.getItemPraise(redBuilder.toString(), "red");
            AppLogger.info(LOG_TAG, "redItemSpeech: " + speech);
            speechEngine.speakOrDefer("delta_red_item", speech, null);
            return;
        }


        // 夸夸金物品
        List<String> goldenItems = pm.getGoldenItems();
        StringBuilder builder = new StringBuilder();
        for (String item : currentGoods) {
            if (goldenItems.contains(item) && !announcedItems.contains(item)) {
                if (builder.length() > 0) builder.append("、");
                builder.append(item);
                announcedItems.add(item);
            }
        }
        if (builder.length() > 0) {
            String speech = pm.getItemPraise(builder.toString(), "golden");
            AppLogger.info(LOG_TAG, "goldenItemSpeech: " + speech);
            speechEngine.speakOrDefer("delta_golden_item", speech, null);
            return;
        }

        // 夸夸紫物品
        List<String> purpleItems = pm.getPurpleItems();
        builder = new StringBuilder();
        for (String item : currentGoods) {
            if (purpleItems.contains(item) && !announcedItems.contains(item)) {
                if (builder.length() > 0) builder.append("、");
                builder.append(item);
                announcedItems.add(item);
            }
        }
        if (builder.length() > 0) {
            String speech = pm.getItemPraise(builder.toString(), "purple");
            AppLogger.info(LOG_TAG, "purpleItemSpeech: " + speech);
            speechEngine.speakOrDefer("delta_purple_item", speech, null);
        }

    }

    // ========== 公开控制 ==========
    public void stop() {
        // Sets the flag that every handler and announcer checks, then cancels the pipeline;
        // nothing here sets stopped back to false.
        stopped = true;
        visionPipeline.cancel();
    }

    // ========== SOD 地图 ==========
    public void onSodChange(SodOcrEngine.SodResult result) {
        if (stopped) {
            return;
        }
        AppLogger.info(LOG_TAG, "当前SOD: " + result.sodName);
        // Building the prompt also records the screen as greeted, so each screen type is greeted
        // once per match; an empty prompt means no greeting is due.
        String cloudSodPrompt = buildChineseSodPrompt(result);
        if (cloudSodPrompt.isEmpty()) {
            return;
        }
        // The local line is prepared up front in case the generated reply fails or is refused. It
        // is empty for unlisted screens, and then nothing is spoken.
        String fallbackSpeech = buildSodLine(result);
        AppLogger.info(LOG_TAG, "sodCloudPrompt: " + cloudSodPrompt);
        boolean handled = speechEngine.speakText("delta_sod_llm", cloudSodPrompt, new FrameData.SpeechListener() {
            // errorReported makes repeated error callbacks speak the fallback only once.
            private boolean errorReported;

            @Override
            public void onReply(String replyText) {
                AppLogger.info(LOG_TAG, "sodCloudLlmReply: " + replyText);
            }

            @Override
            public void onError(String title, String message) {
                if (errorReported || stopped || TextUtils.isEmpty(fallbackSpeech)) {
                    return;
                }
                errorReported = true;
                AppLogger.warning(LOG_TAG, "sodCloudLlmError: " + title + " - " + message);
                speechEngine.speakOrDefer("delta_sod", fallbackSpeech, null);
            }
        });
        if (!handled && !TextUtils.isEmpty(fallbackSpeech)) {
            AppLogger.info(LOG_TAG, "sodCloudRejected, fallbackSpeech: " + fallbackSpeech);
            speechEngine.speakOrDefer("delta_sod", fallbackSpeech, null);
        }
    }

    /**
     * Maps the canonical screen id to a fixed Chinese line, and English speech uses
     * buildSodGreeting instead. Base locations insert the recognized screen name, and unlisted ids
     * give an empty string.
     */
    public String buildSodLine(SodOcrEngine.SodResult sod) {
        if (isEnglishLanguage()) {
            return buildSodGreeting(sod);
        }
        String sodName = sod.canonicalId;
        if ("OPERATORS".equals(sodName)) {
            return "宝子，你想了解特战干员吗？可以问哦";
        }
        if ("GUNSMITH".equals(sodName)) {
            return "宝子，你想获取高性能改枪码可以直接问我哦";
        }
        if ("AUCTION".equals(sodName)) {
            return "宝子，欢迎来到交易行，你可以问我实时物品价格哦";
        }
        if ("STASH".equals(sodName)) {
            return "宝子，你真有钱，满改枪随便挑";
        }
        if ("EVENTS".equals(sodName)) {
            return "宝子，你想了解活动相关吗";
        }
        if ("SUPPLY_STATION".equals(sodName)) {
            return "宝子，欢迎来到补给站，你可以问我补给建议哦";
        }
        if (isBaseLocation(sodName)) {
            return "宝子，欢迎来到" + sod.sodName + "，你可以问我" + sod.sodName + "什么赚钱哦";
        }
        return "";
    }

    /**
     * For base locations, the English greeting names the place through mapDisplayName of the
     * canonical id rather than the recognized name.
     */
    public String buildSodGreeting(SodOcrEngine.SodResult sod) {
        String sodName = sod.canonicalId;
        if ("OPERATORS".equals(sodName)) {
            return "You are viewing Operators. Ask me about operator abilities and builds.";
        }
        if ("GUNSMITH".equals(sodName)) {
            return "You are at the Gunsmith. Ask me for weapon build codes.";
        }
        if ("AUCTION".equals(sodName)) {
            return "Welcome to the Auction House. Ask me for current item prices.";
        }
        if ("STASH".equals(sodName)) {
            return "Your Tekniq Alloy balance is strong. You can afford a fully built weapon.";
        }
        if ("EVENTS".equals(sodName)) {
            return "You are viewing Events. Ask me about the current event rewards.";
        }
        if ("SUPPLY_STATION".equals(sodName)) {
            return "You are at the Supply Station. Ask me about loadouts and supply options.";
        }
        if (isBaseLocation(sodName)) {
            return "Welcome to " + mapDisplayName(sodName) + ". Ask me which production is profitable.";
        }
        return "";
    }

    /**
     * Returns a Chinese instruction for a generated greeting. As a side effect, it stores the
     * screen name in that screen's location field, so the greeting is not repeated until
     * finishMatch or onMatchStatus clears the fields. The supply station and every base location
     * share supplyLocation, so only the first of them is greeted. The stash needs cashBalance
     * above STASH_PRAISE_MIN_CASH; otherwise stashLocation stays empty and the stash can still be
     * greeted later.
     */
    public String buildChineseSodPrompt(SodOcrEngine.SodResult sod) {
        String sodId = sod.canonicalId;
        if ("OPERATORS".equals(sodId) && operatorLocation.isEmpty()) {
            operatorLocation = sod.sodName;
            return "玩家刚刚进入了三角洲行动游戏内的特战干员界面。请用一句话热情自然地跟玩家打招呼，告诉他可以问我干员能力和配装推荐，并引导他提问。语气口语化，不超过30字。";
        }
        if ("GUNSMITH".equals(sodId) && gunsmithLocation.isEmpty()) {
            gunsmithLocation = sod.sodName;
            return "玩家刚刚进入了三角洲行动游戏内的改枪台。请用一句话热情自然地跟玩家打招呼，告诉他可以向我获取高性能改枪码，并引导他提问。语气口语化，不超过30字。";
        }
        if ("AUCTION".equals(sodId) && auctionLocation.isEmpty()) {
            auctionLocation = sod.sodName;
            return "玩家刚刚进入了三角洲行动游戏内的交易行。请用一句话热情自然地跟玩家打招呼，告诉他可以问我实时物品价格，并引导他提问。语气口语化，不超过30字。";
        }
        if ("STASH".equals(sodId) && stashLocation.isEmpty()) {
            if (getCashBalance() <= STASH_PRAISE_MIN_CASH) {
                return "";
            }
            stashLocation = sod.sodName;
            return "玩家刚刚进入了三角洲行动游戏内的仓库，而且他财力雄厚。请用一句话热情地夸赞他有钱，调侃他可以随便挑满改枪，不超过30字。";
        }
        if ("EVENTS".equals(sodId) && eventsLocation.isEmpty()) {
            eventsLocation = sod.sodName;
            return "玩家刚刚进入了三角洲行动游戏内的活动界面。请用一句话热情自然地跟玩家打招呼，告诉他可以问我当前活动奖励，并引导他提问。语气口语化，不超过30字。";
        }
        if ("SUPPLY_STATION".equals(sodId) && supplyLocation.isEmpty()) {
            supplyLocation = sod.sodName;
            return "玩家刚刚进入了三角洲行动游戏内的补给站。请用一句话热情自然地跟玩家打招呼，告诉他可以问我补给和配装建议，并引导他提问。语气口语化，不超过30字。";
        }
        if (isBaseLocation(sodId) && supplyLocation.isEmpty()) {
            supplyLocation = sod.sodName;
            return "玩家刚刚进入了三角洲行动游戏内的"+sod.sodName+"。请用一句话热情自然地跟玩家打招呼，告诉他可以问我"+sod.sodName+"什么赚钱，并引导他提问。语气口语化，不超过30字。";
        }
        return "";
    }

    /**
     * True only for the five base canonical ids; SUPPLY_STATION is handled separately.
     */
    public static boolean isBaseLocation(String location) {
        return "BLACK_SITE".equals(location)
                || "TECH_CENTER".equals(location)
                || "WORKBENCH".equals(location)
                || "MEDICAL_STATION".equals(location)
                || "ARMOR_STATION".equals(location);
    }

    /**
     * Null input, unknown ids and BLACK_SITE all yield "Black Site".
     */
    public static String mapDisplayName(String location) {
        if (location == null) {
            location = "";
        }
        return switch (location) {
            case "MEDICAL_STATION" -> "Medical Station";
            case "TECH_CENTER" -> "Tech Center";
            case "WORKBENCH" -> "Workbench";
            case "ARMOR_STATION" -> "Armor Station";
            case "SUPPLY_STATION" -> "Supply Station";
            case "BLACK_SITE" -> "Black Site";
            default -> "Black Site";
        };
    }

    /**
     * Collects the final stats, tags them with the result, stores them and passes a snapshot copy
     * to processDeltaCandidate, then asks for a generated review with a locally built summary as
     * fallback. finishMatch runs, setting matchReport, only when the generated request or the
     * fallback is accepted. If neither is accepted, the state stays and the next extraction result
     * with that status tries again.
     */
    public void severePostMatchReview(ResultCode resultCode) {
        if (stopped) {
            return;
        }
        if (resultCode == matchReport) {
            return;
        }
        DataCollector collector = DataCollector.getInstance();
        GameStats finalStats = collector.collect(this);
        finalStats.setMatchResult(resultCode);
        collector.updateResult(resultCode, finalStats);
        processDeltaCandidate(collector.snapshotCopy());
        String fallbackSummary = MatchSummaries.buildFullSummary(finalStats, resultCode, isEnglishLanguage());
        String cloudReviewPrompt = MatchReportFormatter.buildReport(finalStats, resultCode, isEnglishLanguage());
        AppLogger.info(LOG_TAG, "postMatchReviewPrompt: " + cloudReviewPrompt);
        boolean handled = speechEngine.speakText("delta_post_match_review", cloudReviewPrompt, new FrameData.SpeechListener() {
            // replyReceived stops the fallback from being spoken after a non-empty reply has
            // arrived, and errorReported limits the fallback to one attempt.
            private boolean replyReceived;
            private boolean errorReported;

            @Override
            public void onReply(String replyText) {
                if (replyText != null && !replyText.trim().isEmpty()) {
                    replyReceived = true;
                }
                AppLogger.info(LOG_TAG, "postMatchReviewLlmReply: " + replyText);
            }

            @Override
            public void onError(String title, String message) {
                if (errorReported || replyReceived || stopped) {
                    return;
                }
                errorReported = true;
                AppLogger.warning(LOG_TAG, "postMatchReviewLlmError: " + title + " - " + message);
                    speechEngine.speakOrDefer("delta_post_match_review_fallback", fallbackSummary, null);
            }
        });
        // A refused request falls back to the local summary at once.
        if (!handled) {
            AppLogger.info(LOG_TAG, "postMatchReviewCloudRejected, fallbackSpeech: " + fallbackSummary);
            handled = speechEngine.speakOrDefer("delta_post_match_review", fallbackSummary, null);
        }
        if (handled) {
            finishMatch(resultCode);
        }
    }

    /**
     * Compares the profile's language with the speech engine's and rebuilds the profile only
     * outside a match; during a match the switch is skipped and retried on later frames.
     */
    public void refreshLanguageProfile() {
        if (stopped) {
            return;
        }
        boolean english = speechEngine.shouldAnswerInEnglish();
        LanguageProfile current = languageProfile;
        if (current == null || current.isEnglish() != english) {
            if (isInMatch()) {
                AppLogger.info(LOG_TAG, "delta language profile switch ignored during match");
                return;
            }
            applyLanguageProfile(LanguageProfile.create(appContext, english));
        }
    }

    /**
     * Submits a copy of the snapshot only when saveIfChanged reports it new and the copy has a
     * non-blank signature. The signature stays in pendingSpeechKeys while the submission is in
     * flight, so an identical snapshot is not sent twice. Every exit after the add releases it:
     * saved, failed, rejected, a thrown error, or submitDeltaSnapshot returning false.
     */
    public void processDeltaCandidate(GameStats snapshot) {
        if (stopped || snapshot == null) {
            return;
        }
        DataCollector collector = DataCollector.getInstance();
        GameStats candidate = snapshot.copy();
        if (!collector.saveIfChanged(candidate)) {
            return;
        }
        String speechKey = candidate.getSnapshotSignature();
        if (speechKey == null || speechKey.trim().isEmpty()) {
            return;
        }
        synchronized (pendingSpeechKeys) {
            if (!pendingSpeechKeys.add(speechKey)) {
                return;
            }
        }
        boolean submitted;
        try {
            submitted = settings.submitDeltaSnapshot("delta", candidate, new FrameData.SnapshotCallback() {
                @Override
                public void onSaved(String requestId) {
                    // recordEvent runs only after a successful save, and not once stop() has run.
                    releaseSpoken(speechKey);
                    if (!stopped) {
                        collector.recordEvent(candidate);
                    }
                }

                @Override
                public void onFailed(String requestId, String message) {
                    releaseSpoken(speechKey);
                    AppLogger.warning(LOG_TAG, "deltaShortMemoryError: " + requestId + " - " + message);
                }

                @Override
                public void onRejected(String requestId) {
                    releaseSpoken(speechKey);
                    AppLogger.info(LOG_TAG, "deltaShortMemorySkipped: " + requestId);
                }
            });
        } catch (Throwable throwable) {
            releaseSpoken(speechKey);
            AppLogger.warning(LOG_TAG, "deltaShortMemoryRejected: " + throwable.getMessage());
            return;
        }
        if (!submitted) {
            releaseSpoken(speechKey);
        }
    }

    /**
     * Re-checks stopped and the match state under the lock shared with onMatchStart, and skips a
     * profile that sameAs reports as equal. Otherwise it stores the profile and pushes it to
     * PromptManager, the detectors and the pipeline.
     */
    public synchronized void applyLanguageProfile(LanguageProfile profile) {
        if (stopped || isInMatch()) {
            return;
        }
        if (profile.sameAs(languageProfile)) {
            return;
        }
        languageProfile = profile;
        PromptManager.getInstance().applySettings(profile);
        broadcastProfile(profile);
        visionPipeline.setSourceIfChanged(profile);
        AppLogger.info(LOG_TAG, "delta language profile applied: " + profile.describe());
    }

    /**
     * Pushes the profile to the goods, birth and map detectors; both the constructor and
     * applyLanguageProfile call this, so the detectors track every applied profile.
     */
    public void broadcastProfile(LanguageProfile profile) {
        GoodsDetector.getInstance().setConfig(profile);
        BirthDetector.getInstance().setSessionInfo(profile);
        MapTracker.getInstance().applyLanguageProfile(profile);
    }

    /**
     * Clears the per-match timers, flags and greeting fields, and records resultCode so the same
     * extraction status is not reviewed again. killCount, lootValue, lootSummary and
     * announcedItems are left as they are until onMatchStart resets them.
     */
    public void finishMatch(ResultCode resultCode) {
        matchReport = resultCode;
        visionPipeline.setActive(false);
        MapTracker.getInstance().setActive(false);
        matchStartMillis = 0;
        matchEndSeconds = 0;
        lastReminderSeconds = Integer.MAX_VALUE;
        birthLocationSpoken = false;
        lastEvacuationMillis = 0;
        eventCount = 0;
        pendingCount = 0;
        recordCount = 0;
        lastEvacuationLevel = ActivitySnapshot.EvacuationLevel.KEEP_LOOTING;
        supplyLocation = "";
        operatorLocation = "";
        gunsmithLocation = "";
        auctionLocation = "";
        stashLocation = "";
        eventsLocation = "";
        resetRouteState();
        LocationState.getInstance().reset();
        GameStateTracker.getInstance().setMatchState(0);
    }

    public void speakBirthLocation() {
        if (stopped) {
            return;
        }
        // Spoken at most once per match, and only while a match is active.
        if (!isInMatch() || birthLocationSpoken) {
            return;
        }
        String landing = LocationState.getInstance().getRouteLocation();
        // Seat placeholders and missing locations are not spoken, so a real location recognized
        // later can still be announced.
        if (isPlaceholderLocation(landing)) {
            return;
        }
        String speech = buildSpawnSpeech(landing, isEnglishLanguage());
        AppLogger.info(LOG_TAG, "birthLocationSpeech: " + speech);
        if (speechEngine.speakOrDefer("delta_birth_location", speech, null)) {
            birthLocationSpoken = true;
        }
    }

    public void releaseSpoken(String key) {
        synchronized (pendingSpeechKeys) {
            pendingSpeechKeys.remove(key);
        }
    }

    /**
     * Prefixes the device's current hour and minute, such as "09点05分", to the trimmed location
     * list.
     */
    public static String buildRefillSpeech(String locations) {
        if (locations == null || locations.trim().isEmpty()) {
            return "暂时没有补卡机会哦";
        }
        Calendar calendar = Calendar.getInstance();
        String hourTag = String.format(Locale.CHINA, "%02d点%02d分", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return hourTag + "，宝子现在和1个小时后都有补卡机会哦" + "，如：" + locations.trim();
    }

    /**
     * Replaces ASCII commas with 、 for a Chinese list. A negative hour means no hour is known, so
     * the clock-based buildRefillSpeech is used, and it keeps the original separators.
     */
    public static String buildRefillSpeechAt(String locations, int hour) {
        if (locations == null || locations.trim().isEmpty()) {
            return "暂时没有补卡机会哦";
        }
        String normalized = locations.trim().replace(",", "、");
        if (hour >= 0) {
            return String.format(Locale.CHINA, "%02d点有补卡机会哦，如：%s", hour, normalized);
        }
        return buildRefillSpeech(locations);
    }

    /**
     * Appends a Chinese full stop unless the text already ends in Chinese or ASCII sentence
     * punctuation. Text must not be null, and empty text yields just 。.
     */
    public static String ensureSentenceEnd(String text) {
        if (text.isEmpty()) {
            return "。";
        }
        char last = text.charAt(text.length() - 1);
        if ("。！？!?；;".indexOf(last) >= 0) {
            return text;
        }
        return text + "。";
    }

    /**
     * Zeroing lastRouteCheckMillis removes the 45-second wait before the next check.
     * WAIT_FOR_MATCH ranks 0, so any ranked level counts as higher.
     */
    public void resetRouteState() {
        lastRouteCheckMillis = 0;
        lastRouteAdvice = RouteAdvice.RouteLevel.WAIT_FOR_MATCH;
        lastRouteTarget = "";
    }

    public void trySmartEvacuation() {
        if (stopped) {
            return;
        }
        if (!isInMatch()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // No evacuation advice during the first two minutes of a timed match.
        if (matchStartMillis > 0 && now - matchStartMillis < SMART_EVACUATION_START_GRACE_MS) {
            return;
        }
        // After the grace period, every call collects stats and hands them to
        // processDeltaCandidate, even when no evacuation advice results.
        GameStats stats = DataCollector.getInstance().collect(this);
        ActivitySnapshot snapshot = ActivityFormatter.build(stats);
        DataCollector.getInstance().updateEvacuation(snapshot);
        processDeltaCandidate(DataCollector.getInstance().snapshotCopy());
        if (!snapshot.hasEvacuation()) {
            return;
        }
        ActivitySnapshot.EvacuationLevel level = snapshot.getEvacuationLevel();
        // An upgrade to EXTRACT_NOW is spoken at any time; anything else waits for the five-minute
        // cooldown. Example: last spoken MOVE_TO_EXTRACT (rank 2) and now EXTRACT_NOW (rank 3)
        // speaks at once, while KEEP_LOOTING to MOVE_TO_EXTRACT waits for the cooldown.
        boolean upgrade = isHigherEvacuationLevel(level, lastEvacuationLevel) && isExtractNow(level);
        boolean cooldown = now - lastEvacuationMillis >= SMART_EVACUATION_COOLDOWN_MS;
        if (!upgrade && !cooldown) {
            return;
        }
        String prompt = ActivityFormatter.format(snapshot, isEnglishLanguage());
        // The level and time advance only when the line is taken, so a refused line is retried.
        if (speechEngine.speakOrDefer("delta_smart_evacuation", prompt, null)) {
            lastEvacuationMillis = now;
            lastEvacuationLevel = level;
        }
    }

    /**
     * Returns true only when a route line was accepted, which makes onFrame skip smart evacuation
     * for that frame.
     */
    public boolean tryRouteRecommendation() {
        if (stopped || !isInMatch()) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (matchStartMillis > 0 && now - matchStartMillis < ROUTE_RECOMMENDATION_START_GRACE_MS) {
            return false;
        }
        if (now - lastRouteCheckMillis < ROUTE_RECOMMENDATION_INTERVAL_MS) {
            return false;
        }
        // Stamped before analysis, so a check that speaks nothing still waits another 45 seconds.
        lastRouteCheckMillis = now;
        GameStats stats = DataCollector.getInstance().collect(this);
        RouteAdvice advice = routePlanner.advise(stats);
        DataCollector.getInstance().updateRoute(advice);
        processDeltaCandidate(DataCollector.getInstance().snapshotCopy());
        AppLogger.info(LOG_TAG, "DELTA_ROUTE recommendation=" + advice);
        if (advice == null || !advice.hasRoute()) {
            return false;
        }
        String target = advice.getNextStopName();
        // An upgrade to EXTRACT_NOW is spoken at once. Otherwise the next stop must differ from
        // the last one spoken, and the shared cooldown must have passed. Example: last
        // START_EXTRACT_ROUTE (rank 2) and now EXTRACT_NOW (rank 4) is spoken regardless of the
        // cooldown.
        boolean upgrade = isHigherRouteAdvice(advice.getLevel(), lastRouteAdvice) && isRouteExtractNow(advice.getLevel());
        boolean targetChanged = !target.equals(lastRouteTarget);
        boolean cooldown = now - lastEvacuationMillis >= SMART_EVACUATION_COOLDOWN_MS;
        if (!upgrade && (!targetChanged || !cooldown)) {
            return false;
        }
        boolean handled = speechEngine.speakOrDefer(
                "delta_route_recommendation",
                RouteRecommendationEngine.buildSpeech(advice, isEnglishLanguage()),
                null
        );
        // Updates the shared lastEvacuationMillis, so a route line also restarts the cooldown for
        // smart evacuation.
        if (handled) {
            lastEvacuationMillis = now;
            lastRouteAdvice = advice.getLevel();
            lastRouteTarget = target;
        }
        return handled;
    }

    /**
     * Null, blank and "unknown" in any case count as empty.
     */
    public static boolean isEmptyOrUnknown(String value) {
        if (value == null) {
            return true;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() || "unknown".equalsIgnoreCase(trimmed);
    }

    /**
     * Treats null, blank, "unknown" and seat numbers such as "3号位" or "12号位。" as no real location,
     * while "A号位" is not a placeholder.
     */
    public static boolean isPlaceholderLocation(String value) {
        if (isEmptyOrUnknown(value)) {
            return true;
        }
        String trimmed = value.trim();
        return trimmed.matches("\\d+号位[。. ]*");
    }

    /**
     * Null and any unlisted level rank 0, below KEEP_LOOTING.
     */
    public static int evacuationRank(ActivitySnapshot.EvacuationLevel level) {
        if (level == null) {
            return 0;
        }
        switch (level) {
            case KEEP_LOOTING:
                return 1;
            case MOVE_TO_EXTRACT:
                return 2;
            case EXTRACT_NOW:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The comparison is strict, so an equal level is never an upgrade.
     */
    public static boolean isHigherEvacuationLevel(ActivitySnapshot.EvacuationLevel level,
                                                   ActivitySnapshot.EvacuationLevel previous) {
        return evacuationRank(level) > evacuationRank(previous);
    }

    public static boolean isExtractNow(ActivitySnapshot.EvacuationLevel level) {
        return level == ActivitySnapshot.EvacuationLevel.EXTRACT_NOW;
    }

    /**
     * WAIT_FOR_MATCH, the reset value of lastRouteAdvice, falls to the default rank 0, as do null
     * and any other unlisted level.
     */
    public static int routeAdviceRank(RouteAdvice.RouteLevel level) {
        if (level == null) {
            return 0;
        }
        switch (level) {
            case RECOMMEND_NEXT_STOP:
                return 1;
            case START_EXTRACT_ROUTE:
                return 2;
            case MOVE_TO_EXTRACT:
                return 3;
            case EXTRACT_NOW:
                return 4;
            default:
                return 0;
        }
    }

    public static boolean isHigherRouteAdvice(RouteAdvice.RouteLevel level,
                                               RouteAdvice.RouteLevel previous) {
        return routeAdviceRank(level) > routeAdviceRank(previous);
    }

    public static boolean isRouteExtractNow(RouteAdvice.RouteLevel level) {
        return level == RouteAdvice.RouteLevel.EXTRACT_NOW;
    }

}
