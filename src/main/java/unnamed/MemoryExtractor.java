/*
 * Buffers conversation turns for one user and platform session, then hands each batch to a
 * background thread that asks a cloud extractor for preference, core and diary memories. A batch
 * is released when a turn from another session arrives, when six turns pile up, or when a caller
 * flushes that session. The extraction thread runs the cloud call on a second executor and waits
 * up to ten seconds. On a timeout, on any throwable, or when the result has no diary summary, it
 * writes a heuristic summary diary instead. Each extracted item must pass the skip gates, get an
 * embedding and clear a similarity check before it is written with its vector row. BUFFER is
 * shared static state guarded by BUFFER_LOCK, and batches are copied out under the lock and
 * processed outside it.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.vo.PlatformCoreMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDiaryMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformMemoryVectorVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformPrefMemoryVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class MemoryExtractor {

  // Words that mark a memory as a usage habit.
  public static final String[] HABIT_WORDS = {"最常用", "常用", "习惯用", "习惯玩",
          "擅长", "最爱用", "偏好用", "总是", "经常", "胜率"};

  // Game topics a habit memory may be about.
  public static final String[] GAME_TOPIC_WORDS = {"阵容", "英雄", "棋子", "装备", "羁绊",
          "打法", "运营", "海克斯", "符文"};

  // First-person habit phrases that back a habit memory.
  public static final String[] SELF_HABIT_WORDS = {"我常用", "我最常用", "我习惯",
          "我擅长", "我喜欢用", "我经常", "我总是",
          "我爱用", "我一般"};

  // Phrases of a reply that found nothing.
  public static final String[] NOT_FOUND_WORDS = {"没查到", "没有查到", "暂无记录",
          "没识别到", "没有识别到", "不知道", "记不清"};

  /**
   * One daemon thread, so batches run one at a time in submission order and never keep the process
   * alive on their own.
   */
  public static final ExecutorService EXTRACT_EXECUTOR =
          Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "platform-memory-extract");
            thread.setDaemon(true);
            return thread;
          });

  /**
   * Kept apart from EXTRACT_EXECUTOR so the extraction thread can block on the future with a
   * timeout. Being single-threaded, a running cloud call holds back any queued ones until it
   * returns or reacts to the interrupt from cancel(true).
   */
  public static final ExecutorService LLM_EXTRACT_EXECUTOR =
          Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "platform-memory-llm-extract");
            thread.setDaemon(true);
            return thread;
          });

  /**
   * Every read and write of BUFFER happens inside this lock.
   */
  public static final Object BUFFER_LOCK = new Object();
  /**
   * All buffered records share the user and platform session of the first one, because a record
   * from another session flushes the buffer before it is added. After enqueueTurn returns, the
   * buffer holds fewer than six records.
   */
  public static final List<TurnRecord> BUFFER = new ArrayList<>();

  /**
   * Prefers the session's own scope and falls back to the current game scope when the session is
   * null or has an empty scope id.
   */
  public static String scopeIdOf(PlatformTurnRecord session) {
    if (session != null && !TextUtils.isEmpty(session.getScopeId())) {
      return session.getScopeId();
    }
    return GameState.currentScopeId();
  }

  /**
   * Drops the turn when the context, session or user id is missing, or when the user is only
   * asking to recall a memory. Example: with three turns of session A buffered, a turn of B
   * flushes those three as "session_switch" and leaves [B]. With five A turns buffered, a sixth A
   * turn makes six and is sent as "turn_threshold". Both cannot happen in one call, because after
   * a flush the buffer holds a single record.
   */
  public static void enqueueTurn(Context context,
                                 PlatformTurnRecord session,
                                 String platformSessionId,
                                 long firstTurnId,
                                 long lastTurnId,
                                 long timestamp) {
    // The background tasks keep only the application context, never the caller's.
    Context appContext = context == null ? null : context.getApplicationContext();
    if (appContext == null || session == null || TextUtils.isEmpty(session.getUserId())) {
      return;
    }
    if (shouldSkipRecall(session.getUserText())) {
      AppLogger.info("MemoryFlow",
              "platform.extract.skipped_memory_recall, userId=" + session.getUserId()
                      + ", platformSessionId=" + platformSessionId
                      + ", userText=" + clip(session.getUserText()));
      return;
    }
    // Texts are masked here, so the cloud extractor, the gates and the heuristic summary all see
    // the masked forms.
    TurnRecord record = new TurnRecord(
            session,
            platformSessionId,
            HeuristicExtractor.maskSensitive(session.getUserText()),
            HeuristicExtractor.maskSensitive(session.getAssistantText()),
            firstTurnId,
            lastTurnId,
            timestamp);
    List<TurnRecord> flushBatch = null;
    List<TurnRecord> readyBatch = null;
    synchronized (BUFFER_LOCK) {
      if (!BUFFER.isEmpty() && !BUFFER.get(0).isSameSession(record)) {
        flushBatch = new ArrayList<>(BUFFER);
        BUFFER.clear();
      }
      BUFFER.add(record);
      if (BUFFER.size() >= 6) {
        readyBatch = new ArrayList<>(BUFFER);
        BUFFER.clear();
      }
    }
    // Submission happens outside the lock, so logging and queueing never hold up other threads
    // that are buffering.
    if (flushBatch != null) {
      submitBatch(appContext, flushBatch, "session_switch");
    }
    if (readyBatch != null) {
      submitBatch(appContext, readyBatch, "turn_threshold");
    } else {
      // pendingCount takes the lock again, so the logged count may already include turns added by
      // other threads.
      AppLogger.info("MemoryFlow", "platform.extract.buffered, userId=" + session.getUserId()
              + ", platformSessionId=" + platformSessionId
              + ", buffered=" + pendingCount());
    }
  }

  /**
   * Sends the buffered turns only when they belong to the given platform session id. It compares
   * the session id alone, not the user id, and returns quietly on an empty buffer or another
   * session.
   */
  public static void flushSession(Context context,
                                  String platformSessionId,
                                  String reason) {
    Context appContext = context == null ? null : context.getApplicationContext();
    if (appContext == null || TextUtils.isEmpty(platformSessionId)) {
      return;
    }
    List<TurnRecord> copy;
    synchronized (BUFFER_LOCK) {
      if (BUFFER.isEmpty()) {
        return;
      }
      if (!platformSessionId.equals(BUFFER.get(0).platformSessionId)) {
        return;
      }
      copy = new ArrayList<>(BUFFER);
      BUFFER.clear();
    }
    submitBatch(appContext, copy, reason);
  }

  public static int pendingCount() {
    synchronized (BUFFER_LOCK) {
      return BUFFER.size();
    }
  }

  /**
   * Empty or null batches are ignored. Otherwise the work is queued and this call returns at once.
   */
  public static void submitBatch(Context appContext, List<TurnRecord> batch, String reason) {
    if (batch == null || batch.isEmpty()) {
      return;
    }
    AppLogger.info("MemoryFlow", "platform.extract.batch.trigger reason=" + reason
            + ", turns=" + batch.size());
    EXTRACT_EXECUTOR.execute(() -> runLlmExtraction(appContext, batch));
  }

  /**
   * createdAt is read once, so every memory row and the diary from this batch share one timestamp.
   * Only the intent, the user text and the reply text of each turn reach the cloud extractor.
   */
  public static void runLlmExtraction(Context appContext, List<TurnRecord> batch) {
    long createdAt = System.currentTimeMillis();
    List<CloudMemoryExtractor.TurnRecord> turns = new ArrayList<>(batch.size());
    for (TurnRecord record : batch) {
      turns.add(new CloudMemoryExtractor.TurnRecord(record.session.getIntent(), record.userText, record.replyText));
    }
    // The last record supplies the user and session ids used in the log lines.
    TurnRecord latest = batch.get(batch.size() - 1);
    Future<CloudMemoryExtractor.ExtractionResult> future =
            LLM_EXTRACT_EXECUTOR.submit(() -> new CloudMemoryExtractor().extract(turns, createdAt));
    try {
      // Waits at most 10000 ms, which is ten seconds, for the cloud call.
      CloudMemoryExtractor.ExtractionResult result =
              future.get(10000L, TimeUnit.MILLISECONDS);
      AppLogger.info("MemoryFlow", "platform.extract.succeeded"
              + ", userId=" + latest.session.getUserId()
              + ", platformSessionId=" + latest.platformSessionId
              + ", turns=" + batch.size()
              + ", core=" + safeSize(result == null ? null : result.core)
              + ", pref=" + safeSize(result == null ? null : result.prefs)
              + ", hasDiary=" + (result != null && result.diary != null));
      // The database is closed after persisting. Any exception thrown while persisting is caught
      // by the Throwable branch below and also leads to the heuristic fallback.
      try (MemoryDatabase db = MemoryDatabase.open3(appContext)) {
        persistLlmResult(appContext, db, batch, result, createdAt);
      }
    } catch (TimeoutException e) {
      // cancel(true) interrupts the running cloud call so the LLM thread can take the next batch.
      future.cancel(true);
      AppLogger.warning("PlatformMemoryExtraction", "LLM extraction timeout, fallback to heuristic");
      AppLogger.warning("MemoryFlow", "platform.extract.timeout fallback=heuristic"
              + ", userId=" + latest.session.getUserId()
              + ", platformSessionId=" + latest.platformSessionId);
      runHeuristicFallback(appContext, batch, createdAt);
    } catch (Throwable t) {
      AppLogger.warning("PlatformMemoryExtraction", "LLM extraction failed, fallback to heuristic: " + messageOf(t));
      AppLogger.warning("MemoryFlow", "platform.extract.failed fallback=heuristic"
              + ", userId=" + latest.session.getUserId()
              + ", platformSessionId=" + latest.platformSessionId
              + ", error=" + messageOf(t));
      runHeuristicFallback(appContext, batch, createdAt);
    }
  }

  /**
   * Used only for log text. Newlines become spaces after trimming. Example: a 650-character line
   * comes back as its first 600 characters plus "...", which is 603 in all.
   */
  public static String clip(String text) {
    if (text == null) {
      return "";
    }
    String line = text.trim().replace('\n', ' ');
    if (line.length() <= 600) {
      return line;
    }
    return line.substring(0, 600).concat("...");
  }

  public static String normalize(String text) {
    if (text == null) {
      return "";
    }
    // Locale.ROOT keeps lower-casing the same whatever the device language is.
    return text.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Falls back to String.valueOf, so a throwable without a message yields its toString, and a null
   * one yields "null".
   */
  public static String messageOf(Throwable t) {
    if (t != null && t.getMessage() != null) {
      return t.getMessage();
    }
    return String.valueOf(t);
  }

  // Returns true when a core fact must not be stored.
  public static boolean shouldSkipCoreFact(PlatformTurnRecord session,
                                           String userText,
                                           String replyText,
                                           String factText) {
    // Starts as skip, so a fact is kept only when every check below passes. Sensitive turn text or
    // a fact about the current game status leaves skip true without reaching the inner checks.
    boolean skip = true;
    if (session != null && "game_state".equals(normalize(session.getIntent()))) {
      return true;
    }
    // compact strips spaces and question marks and lower-cases the text, so phrase matching
    // ignores them. factText goes raw to isNotFoundReply, which compacts it itself.
    String user = compact(userText);
    String fact = compact(factText);
    String combined = user + " " + compact(replyText) + " " + fact;
    if (isNotFoundReply(factText)) {
      return true;
    }
    if (!HeuristicExtractor.isSensitiveText(userText, replyText)
            && !IntentPhrases.isCurrentGameStatus(factText)) {
      if (IntentPhrases.isMemoryQuestion(user) && !isExplicitUserStatement(user)) {
        return true;
      }
      if (mentionsWrongCallName(user)) {
        return true;
      }
      if (isCallNameOnlyStatement(user) && describesUserName(fact)) {
        return true;
      }
      if (isUnsupportedHabitClaim(user, fact)) {
        return true;
      }
      // The combined user, reply and fact text must also avoid the live-status phrases, so a fact
      // built from a status question or answer is dropped.
      if (!IntentPhrases.isCurrentGameStatus(combined) && !containsAny(combined, "用户当前游戏等级",
              "当前游戏等级", "当前金币", "当前血量",
              "当前场上", "当前备战席", "当前商店",
              "当前阵容", "当前排名", "当前名次",
              "现在几级", "现在多少钱", "现在多少血",
              "现在有什么棋子")) {
        skip = false;
      }
    }
    return skip;
  }

  // Returns true when a preference signal must not be stored.
  public static boolean shouldSkipPreference(PlatformTurnRecord session,
                                             String userText,
                                             CloudMemoryExtractor.PrefSignal item) {
    // A null session or item counts as not skipped here. persistLlmResult already drops items with
    // empty text before calling this.
    if (session == null || item == null) {
      return false;
    }
    String user = compact(userText);
    String pref = compact(item.text);
    if (isNotFoundReply(item.text)) {
      return true;
    }
    if (HeuristicExtractor.isSensitiveText(userText, item.text)) {
      return true;
    }
    if (IntentPhrases.isMemoryQuestion(user) && !isExplicitUserStatement(user)) {
      return true;
    }
    if (isAssistantSideStatement(pref)) {
      return true;
    }
    if (isUnsupportedHabitClaim(user, pref)) {
      return true;
    }
    // Final gate: a call-name signal needs a nickname statement in the user text, and any other
    // signal needs a preference statement, or it is skipped.
    return !(HeuristicExtractor.containsCallName(item.signalType)
            ? isCallNameStatement(user)
            : isPreferenceStatement(user));
  }

  /**
   * Same recall test that the pref and core gates use: a memory question that is not also an
   * explicit statement.
   */
  public static boolean shouldSkipRecall(String userText) {
    String user = compact(userText);
    return IntentPhrases.isMemoryQuestion(user) && !isExplicitUserStatement(user);
  }

  public static int safeSize(List<?> list) {
    return list == null ? 0 : list.size();
  }

  /**
   * Runs three phases, preferences, core facts and the diary, and counts what is saved. A result
   * with no diary summary is dropped whole in favour of the heuristic diary, even if it carries
   * prefs or core facts.
   */
  public static void persistLlmResult(Context context,
                                      MemoryDatabase db,
                                      List<TurnRecord> batch,
                                      CloudMemoryExtractor.ExtractionResult result,
                                      long createdAt) {
    if (result == null || result.diary == null || TextUtils.isEmpty(result.diary.summary)) {
      AppLogger.warning("PlatformMemoryExtraction", "LLM extraction missed diary summary, fallback to heuristic");
      runHeuristicFallback(context, batch, createdAt);
      return;
    }
    TurnRecord latest = batch.get(batch.size() - 1);
    // `first` holds the session of the latest turn in the batch, so its intent, isolation flag,
    // user id and scope drive every gate and row below.
    PlatformTurnRecord first = latest.session;
    String platformSessionId = latest.platformSessionId;
    // The gates see the user and reply text of all turns joined, so a habit phrase in any turn of
    // the batch backs a habit claim.
    String joinedUserText = joinUserTexts(batch);
    String joinedReplyText = joinReplyTexts(batch);
    long firstTurnId = batch.get(0).firstTurnId;
    long lastTurnId = latest.lastTurnId;
    // Isolated sessions skip prefs and core facts but can still get a diary.
    boolean isolated = first.isIsolated();
    int saved = 0;
    if (!isolated && result.prefs != null) {
      for (CloudMemoryExtractor.PrefSignal item : result.prefs) {
        if (item == null || TextUtils.isEmpty(item.text)) {
          continue;
        }
        if (shouldSkipPreference(first, joinedUserText, item)) {
          AppLogger.info("MemoryFlow", "platform.pref.skipped_by_gate source=llm"
                  + ", signalType=" + clip(item.signalType)
                  + ", text=" + clip(item.text));
          AppLogger.info("记忆存入结果",
                  "未存入偏好记忆；原因=非用户明确偏好或回忆问答；"
                          + "内容=" + clip(item.text));
          continue;
        }
        PlatformMemoryEmbedding.Embedding embedding =
                PlatformMemoryEmbedding.embedInBackground(context, item.text);
        if (embedding == null) {
          AppLogger.info("MemoryFlow", "platform.pref.skipped_no_embedding source=llm"
                  + ", text=" + clip(item.text));
          continue;
        }
        // Call-name signals skip the duplicate check. All earlier call-name prefs of the user are
        // marked deleted just before the new one is inserted, so only the latest one stays live.
        boolean replaceCallName = HeuristicExtractor.containsCallName(item.signalType);
        if (!replaceCallName
                && MemoryDeduplicator.hasSimilarMemory(db, first.getUserId(), "pref", item.text,
                embedding.values, scopeIdOf(first), embedding.source)) {
          AppLogger.info("MemoryFlow", "platform.pref.skipped_duplicate source=llm"
                  + ", text=" + clip(item.text));
          continue;
        }
        PlatformPrefMemoryVO pref = new PlatformPrefMemoryVO();
        pref.setUserId(first.getUserId());
        pref.setText(item.text);
        // Call-name signals get the fixed call-name label. An empty type gets the default
        // preference label, and any other type is kept as it is.
        pref.setSignalType(replaceCallName
                ? "称呼"
                : TextUtils.isEmpty(item.signalType)
                ? "偏好"
                : item.signalType);
        pref.setConfidence(item.confidence);
        pref.setSourceSessionId(platformSessionId);
        pref.setScopeId(scopeIdOf(first));
        pref.setCreatedAt(createdAt);
        pref.setUpdatedAt(createdAt);
        if (replaceCallName) {
          db.markUserPrefsDeleted(first.getUserId(), "称呼");
        }
        db.insertPrefWithVector(pref, buildVectorMemory(
                first.getUserId(), "pref", item.text, embedding, scopeIdOf(first), createdAt));
        AppLogger.info("MemoryFlow", "platform.pref.saved source=llm"
                + ", signalType=" + clip(pref.getSignalType())
                + ", confidence=" + pref.getConfidence()
                + ", text=" + clip(pref.getText()));
        AppLogger.info("记忆存入分类",
                "偏好记忆；信号类型=" + clip(pref.getSignalType())
                        + "；置信度=" + pref.getConfidence()
                        + "；内容=" + clip(pref.getText()));
        saved++;
      }
    }
    if (!isolated && result.core != null) {
      for (CloudMemoryExtractor.CoreFact item : result.core) {
        if (item == null || TextUtils.isEmpty(item.text)) {
          continue;
        }
        if (shouldSkipCoreFact(first, joinedUserText, joinedReplyText, item.text)) {
          AppLogger.info("MemoryFlow", "platform.core.skipped_by_gate source=llm"
                  + ", intent=" + clip(first.getIntent())
                  + ", text=" + clip(item.text));
          AppLogger.info("记忆存入结果",
                  "未存入核心记忆；原因=实时状态/称呼误判/回忆问答/无依据断言；"
                          + "内容=" + clip(item.text));
          continue;
        }
        PlatformMemoryEmbedding.Embedding embedding =
                PlatformMemoryEmbedding.embedInBackground(context, item.text);
        // A core fact with no embedding is skipped under the same log line as a duplicate.
        if (embedding == null
                || MemoryDeduplicator.hasSimilarMemory(db, first.getUserId(), "core", item.text,
                embedding.values, scopeIdOf(first), embedding.source)) {
          AppLogger.info("MemoryFlow", "platform.core.skipped_duplicate_or_no_embedding source=llm"
                  + ", text=" + clip(item.text));
          continue;
        }
        PlatformCoreMemoryVO core = new PlatformCoreMemoryVO();
        core.setUserId(first.getUserId());
        core.setText(item.text);
        // Non-positive weights become 1.0. Example: -0.2 or 0 is stored as 1.0, while 0.7 stays
        // 0.7.
        core.setWeight(item.weight <= 0.0f ? 1.0f : item.weight);
        core.setSourceSessionId(platformSessionId);
        core.setScopeId(scopeIdOf(first));
        core.setCreatedAt(createdAt);
        core.setUpdatedAt(createdAt);
        db.insertCoreMemory(core, buildVectorMemory(
                first.getUserId(), "core", item.text, embedding, scopeIdOf(first), createdAt));
        AppLogger.info("MemoryFlow", "platform.core.saved source=llm"
                + ", weight=" + core.getWeight()
                + ", text=" + clip(core.getText()));
        AppLogger.info("记忆存入分类",
                "核心记忆；权重=" + core.getWeight()
                        + "；内容=" + clip(core.getText()));
        saved++;
      }
    }
    String summary = result.diary.summary;
    // The diary is dropped when any turn text is sensitive or when the summary describes the live
    // game status.
    if (HeuristicExtractor.isSensitiveText(joinedUserText, joinedReplyText)
            || IntentPhrases.isCurrentGameStatus(summary)) {
      AppLogger.info("MemoryFlow", "platform.diary.skipped_realtime_state source=llm"
              + ", summary=" + clip(summary));
    } else if (isNotFoundReply(summary)) {
      AppLogger.info("MemoryFlow", "platform.diary.skipped_negative source=llm"
              + ", summary=" + clip(summary));
    } else {
      PlatformMemoryEmbedding.Embedding embedding =
              PlatformMemoryEmbedding.embedInBackground(context, summary);
      if (embedding == null
              || MemoryDeduplicator.hasSimilarMemory(db, first.getUserId(), "diary", summary,
              embedding.values, scopeIdOf(first), embedding.source)) {
        AppLogger.info("MemoryFlow", "platform.diary.skipped_duplicate_or_no_embedding source=llm"
                + ", summary=" + clip(summary));
        AppLogger.info("记忆存入结果",
                "未存入日记记忆；原因=重复或没有向量；摘要=" + clip(summary));
      } else {
        PlatformDiaryMemoryVO diary = new PlatformDiaryMemoryVO();
        diary.setUserId(first.getUserId());
        // %tF renders the millisecond timestamp as yyyy-MM-dd in the default time zone.
        diary.setDay(String.format(Locale.US, "%tF", createdAt));
        diary.setTimestamp(createdAt);
        diary.setTextTag(result.diary.tag);
        diary.setSummary(summary);
        // Turn ids of zero or below are left unset on the diary.
        if (firstTurnId > 0L) {
          diary.setDialogueIdFrom(firstTurnId);
        }
        if (lastTurnId > 0L) {
          diary.setDialogueIdTo(lastTurnId);
        }
        diary.setPlatformSessionId(platformSessionId);
        diary.setScopeId(scopeIdOf(first));
        diary.setCreatedAt(createdAt);
        db.insertDiaryWithVector(diary, buildVectorMemory(
                first.getUserId(), "diary", summary, embedding, scopeIdOf(first), createdAt));
        AppLogger.info("MemoryFlow", "platform.diary.saved source=llm_aggregated"
                + ", day=" + diary.getDay()
                + ", turns=" + batch.size()
                + ", tag=" + clip(diary.getTextTag())
                + ", summary=" + clip(diary.getSummary()));
        AppLogger.info("记忆存入分类",
                "日记记忆（会话聚合，" + batch.size() + "轮）；日期=" + diary.getDay()
                        + "；标签=" + clip(diary.getTextTag())
                        + "；摘要=" + clip(diary.getSummary()));
        saved++;
      }
    }
    // The diary counts toward saved, so this logs only when none of the three phases wrote
    // anything.
    if (saved == 0) {
      AppLogger.info("PlatformMemoryExtraction", "LLM extraction produced no new platform structured memory");
      AppLogger.info("MemoryFlow", "platform.extract.no_new_structured_memory");
      AppLogger.info("记忆存入结果",
              "未存入新的结构化记忆");
    }
  }

  /**
   * Writes a summary diary only, with no prefs or core facts. Any failure, including opening the
   * database, is logged and swallowed. An empty batch or empty summary writes nothing.
   */
  public static void runHeuristicFallback(Context context,
                                          List<TurnRecord> batch,
                                          long createdAt) {
    if (batch == null || batch.isEmpty()) {
      return;
    }
    TurnRecord latest = batch.get(batch.size() - 1);
    String summary = buildHeuristicSummary(batch);
    if (TextUtils.isEmpty(summary)) {
      return;
    }
    try (MemoryDatabase db = MemoryDatabase.open3(context)) {
      new HeuristicExtractor(context).saveDiary(
              db,
              latest.session,
              latest.platformSessionId,
              summary,
              firstTopic(batch),
              batch.get(0).firstTurnId,
              latest.lastTurnId,
              createdAt);
    } catch (Throwable t) {
      AppLogger.warning("PlatformMemoryExtraction", "heuristic extraction fallback failed: " + messageOf(t));
    }
  }

  /**
   * Takes each turn's user text, or its reply text when the user text is empty, cut to 18
   * characters with newlines flattened. Exact repeats are dropped and it stops at four topics.
   * Example: six turns whose first two share an 18-character prefix give topics from turns 1, 3, 4
   * and 5, while the count still says six turns.
   */
  public static String buildHeuristicSummary(List<TurnRecord> batch) {
    List<String> topics = new ArrayList<>();
    for (TurnRecord item : batch) {
      String text = !TextUtils.isEmpty(item.userText) ? item.userText : item.replyText;
      if (TextUtils.isEmpty(text)) {
        continue;
      }
      String topic = text.trim().replace('\n', ' ');
      if (topic.length() > 18) {
        topic = topic.substring(0, 18);
      }
      if (!topics.contains(topic)) {
        topics.add(topic);
      }
      if (topics.size() >= 4) {
        break;
      }
    }
    if (topics.isEmpty()) {
      return "";
    }
    return "本次会话共" + batch.size() + "轮，主要围绕“" + String.join("”“", topics) + "”进行了交流。";
  }

  /**
   * Uses the same text choice and 18-character cut as the summary but keeps newlines. It returns
   * null when no turn has any text.
   */
  public static String firstTopic(List<TurnRecord> batch) {
    for (TurnRecord item : batch) {
      String text = !TextUtils.isEmpty(item.userText) ? item.userText : item.replyText;
      if (TextUtils.isEmpty(text)) {
        continue;
      }
      String topic = text.trim();
      return topic.length() > 18 ? topic.substring(0, 18) : topic;
    }
    return null;
  }

  /**
   * The dimension comes from the embedding length, the vector version comes from the embedding
   * source, and the weight is always 1.0 whatever the memory's own weight.
   */
  public static PlatformMemoryVectorVO buildVectorMemory(String userId,
                                                         String type,
                                                         String content,
                                                         PlatformMemoryEmbedding.Embedding embedding,
                                                         String scopeId,
                                                         long createdAt) {
    PlatformMemoryVectorVO vector = new PlatformMemoryVectorVO();
    vector.setUserId(userId);
    vector.setSourceType(type);
    vector.setScopeId(scopeId);
    vector.setContent(content);
    vector.setVector(PlatformMemoryEmbedding.toBytes(embedding.values));
    vector.setDim(embedding.values.length);
    vector.setVectorVersion(embedding.source);
    vector.setWeight(1.0f);
    vector.setCreatedAt(createdAt);
    return vector;
  }

  /**
   * Null records and empty replies are skipped, and single spaces go only between kept texts.
   */
  public static String joinReplyTexts(List<TurnRecord> batch) {
    StringBuilder builder = new StringBuilder();
    for (TurnRecord item : batch) {
      if (item == null || TextUtils.isEmpty(item.replyText)) {
        continue;
      }
      if (builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(item.replyText);
    }
    return builder.toString();
  }

  /**
   * Mirrors joinReplyTexts for the user side.
   */
  public static String joinUserTexts(List<TurnRecord> batch) {
    StringBuilder builder = new StringBuilder();
    for (TurnRecord item : batch) {
      if (item == null || TextUtils.isEmpty(item.userText)) {
        continue;
      }
      if (builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(item.userText);
    }
    return builder.toString();
  }

  /**
   * Empty needles are skipped because an empty string is contained in any text. Null or empty text
   * matches nothing.
   */
  public static boolean containsAny(String text, String... needles) {
    if (!TextUtils.isEmpty(text) && needles != null) {
      for (String needle : needles) {
        if (!TextUtils.isEmpty(needle) && text.contains(needle)) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isCallNameStatement(String text) {
    return IntentPhrases.isNicknameStatement(text);
  }

  public static boolean isPreferenceStatement(String text) {
    // Callers pass compacted text, which is lower-cased, so English phrases such as "Don't" match.
    return IntentPhrases.isPreferenceStatement(text) || containsAny(text, "希望你", "别给我", "不要给我", "please",
            "do not", "don't");
  }

  public static boolean mentionsWrongCallName(String text) {
    return containsAny(text, "以为喊我", "以为叫我", "误喊我", "叫错",
            "喊错");
  }

  /**
   * A nickname statement that does not also state a real name.
   */
  public static boolean isCallNameOnlyStatement(String text) {
    return isCallNameStatement(text) && !IntentPhrases.isRealNameStatement(text);
  }

  /**
   * Any preference, nickname or real-name statement counts, and it overrides the memory-question
   * check in the gates.
   */
  public static boolean isExplicitUserStatement(String text) {
    return isPreferenceStatement(text) || isCallNameStatement(text) || IntentPhrases.isRealNameStatement(text);
  }

  /**
   * Compacts first, so spacing and question marks do not hide a not-found phrase. Null or empty
   * text is never a not-found reply.
   */
  public static boolean isNotFoundReply(String text) {
    String compacted = compact(text);
    return !TextUtils.isEmpty(compacted) && containsAny(compacted, NOT_FOUND_WORDS);
  }

  public static boolean isAssistantSideStatement(String text) {
    return containsAny(text, "不愿意讲", "不会讲", "希望聊别的话题",
            "希望和用户聊", "助手希望", "助手不愿意",
            "助手称呼用户", "称呼用户为");
  }

  public static boolean describesUserName(String text) {
    return containsAny(text, "用户姓名为", "用户姓名是",
            "用户名字为", "用户名字是",
            "用户的名字是", "用户叫", "用户当前姓名",
            "用户曾被称呼");
  }

  // A habit claim about game topics needs a first-person habit phrase in the user text.
  public static boolean isUnsupportedHabitClaim(String userText, String memoryText) {
    // Example: a memory with a habit word and a game-topic word, from a user text with no
    // first-person habit phrase, is unsupported and returns true. A memory without both kinds of
    // word always returns false.
    if (TextUtils.isEmpty(memoryText)) {
      return false;
    }
    if (containsAny(memoryText, HABIT_WORDS) && containsAny(memoryText, GAME_TOPIC_WORDS)) {
      return !containsAny(userText, SELF_HABIT_WORDS);
    }
    return false;
  }

  public static String compact(String text) {
    // Removes ASCII and ideographic spaces and ASCII and full-width question marks. Tabs and
    // newlines inside the text stay.
    return normalize(text).replace(" ", "").replace("\u3000", "").replace("\uff1f", "").replace("?", "");
  }

  /**
   * Immutable snapshot of one turn. Its text fields hold the masked user and reply text.
   */
  public static final class TurnRecord {
    public final PlatformTurnRecord session;
    public final String platformSessionId;
    public final String userText;
    public final String replyText;
    public final long firstTurnId;
    public final long lastTurnId;
    public final long createdAt;

    public TurnRecord(PlatformTurnRecord session,
                      String platformSessionId,
                      String userText,
                      String replyText,
                      long firstTurnId,
                      long lastTurnId,
                      long createdAt) {
      this.session = session;
      this.platformSessionId = platformSessionId;
      this.userText = userText;
      this.replyText = replyText;
      this.firstTurnId = firstTurnId;
      this.lastTurnId = lastTurnId;
      this.createdAt = createdAt;
    }

    /**
     * Two turns match when both the user id and the platform session id are equal, and
     * TextUtils.equals treats two nulls as equal. The session must be non-null, which enqueueTurn
     * ensures before building a record.
     */
    public boolean isSameSession(TurnRecord other) {
      if (other == null) {
        return false;
      }
      return TextUtils.equals(session.getUserId(), other.session.getUserId())
              && TextUtils.equals(platformSessionId, other.platformSessionId);
    }
  }
}
