/*
 * Stores one JSON record per match, holding dialog turns, game snapshots, rank and status, under
 * baseDir/memory/short_matches/[scope]/season/match.json. Every public operation goes through
 * runOnExecutor, which hands it to a single daemon thread, so reads and writes from any caller run
 * one at a time. The update methods load or create the record, fill defaults, change it, stamp
 * updatedAt and write it through a temp file and a rename. Dialog overflow is folded into capped
 * text summaries, and finishing or summarizing a match prunes old closed files across the whole
 * tree.
 */
package unnamed;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryDialogVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.shortfile.SnapshotFingerprint;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ShortMatchMemoryStore implements Closeable {

	/**
	 * Used by containsUncertainty for substring matching, so an assistant turn containing any of
	 * these phrases is left out of batch summaries.
	 */
	public static final String[] uncertaintyPhrases = new String[] {
			"不清楚", "不太清楚", "不大清楚", "不知道", "无法确认", "没法确认", "不能确定",
			"看不到", "没查到", "查不到", "未查到", "不明白"
	};

	public final File memoryDir;
	public final int maxDialogs;
	public final int maxFileCount;
	public final long retentionMillis;
	public final Clock clock;
	public final Gson jsonCodec;
	/**
	 * Has one worker thread, so every task submitted through runOnExecutor runs in submission
	 * order. No file access overlaps within a store, and the shared jsonCodec and clock are only
	 * used from that thread by the public API.
	 */
	public final ExecutorService executor;

	public  ShortMatchMemoryStore(File baseDir) {
		// Defaults are 40 dialogs, which is exactly the large-window threshold, 100 kept files,
		// and a retention of 30 days (2,592,000,000 ms).
		this(baseDir, 40, 100, 30L * 24L * 60L * 60L * 1000L, System::currentTimeMillis);
	}

	public  ShortMatchMemoryStore(File baseDir, int maxDialogs, int maxFileCount, long retentionMillis, Clock clock) {
		this.memoryDir = new File(baseDir, "memory/short_matches");
		// Negative limits are clamped to zero. With maxDialogs 0, trimDialogs empties the recent
		// list on every append, but the record is still written.
		this.maxDialogs = Math.max(0, maxDialogs);
		this.maxFileCount = Math.max(0, maxFileCount);
		this.retentionMillis = Math.max(0L, retentionMillis);
		// A null clock falls back to wall-clock milliseconds. Pruning compares clock values with
		// File.lastModified, so a custom clock must use the same epoch base.
		this.clock = clock == null ? System::currentTimeMillis : clock;
		this.jsonCodec = new Gson();
		this.executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
	}

	public ShortMatchMemoryFileVO loadMatch(String season, String matchId) {
		// Passes a null scope, so this reads from the legacy unscoped path. A missing file yields
		// a fresh in-memory record that is not written to disk.
		return loadMatchOnExecutor(null, season, matchId);
	}

	public ShortMatchMemoryFileVO appendDialogs(String scopeId, String season, String matchId, String sessionId, String userId, List<ShortMatchMemoryDialogVO> dialogs) {
		return runOnExecutor(() -> appendDialogsInline(scopeId, season, matchId, sessionId, userId, dialogs));
	}

	public ShortMatchMemoryFileVO findMatch(String scopeId, String season, String matchId) {
		// Unlike loadMatch, this returns null when the file is absent or was broken, instead of a
		// blank record.
		return runOnExecutor(() -> findExistingMatch(scopeId, season, matchId));
	}

	public ShortMatchMemoryFileVO loadMatchOnExecutor(String scopeId, String season, String matchId) {
		return runOnExecutor(() -> loadOrCreateMatch(scopeId, season, matchId));
	}

	public ShortMatchMemoryFileVO saveSnapshot(String scopeId, String season, String matchId, String sessionId, String userId, ShortMatchMemorySnapshotVO snapshot) {
		return runOnExecutor(() -> saveSnapshotInline(scopeId, season, matchId, sessionId, userId, snapshot));
	}

	public ShortMatchMemoryFileVO markMatchFinished(String scopeId, String season, String matchId, String sessionId, String userId) {
		return runOnExecutor(() -> markFinished(scopeId, season, matchId, sessionId, userId));
	}

	public ShortMatchMemoryFileVO finishMatch(String scopeId, String season, String matchId, String sessionId, String userId, Integer finalRank) {
		return runOnExecutor(() -> finishMatchWithRank(scopeId, season, matchId, sessionId, userId, finalRank));
	}

	public ShortMatchMemoryFileVO updateSummaryStatus(String scopeId, String season, String matchId, String sessionId, String userId, String summaryStatus) {
		return runOnExecutor(() -> updateSummaryStatusNow(scopeId, season, matchId, sessionId, userId, summaryStatus));
	}

	public ShortMatchMemoryFileVO migrateLegacyMatch(String scopeId, String season, String matchId) {
		return runOnExecutor(() -> migrateLegacyMatchNow(scopeId, season, matchId));
	}

	 public static boolean containsUncertainty(String text) {
		// Blank or null text counts as uncertain, so blank input returns true.
		if (isBlank(text)) return true;
		String normalized = text.trim();
		// Only the first 120 characters of the trimmed text are searched, so a phrase that starts
		// later is not detected.
		if (normalized.length() > 120) normalized = normalized.substring(0, 120);
		for (String phrase : uncertaintyPhrases) {
			if (normalized.contains(phrase)) {
				return true;
			}
		}
		return false;
	}

	public File resolveMatchFile(String scopeId, String season, String matchId) {
		// A blank scope puts the season directory directly under memoryDir, which is the legacy
		// layout. For example, scope " a/b ", season null and match "m:1" resolve to
		// memoryDir/a_b/unknown_season/m_1.json.
		File scopeDir = isBlank(scopeId) ? memoryDir : new File(memoryDir, sanitizeOrDefault(scopeId, "legacy_scope"));
		File seasonDir = new File(scopeDir, sanitizeOrDefault(season, "unknown_season"));
		return new File(seasonDir, sanitizeOrDefault(matchId, "unknown_match") + ".json");
	}

	public File resolveLegacyMatchFile(String season, String matchId) {
		return resolveMatchFile(null, season, matchId);
	}

	private ShortMatchMemoryFileVO loadOrCreateMatch(String scopeId, String season, String matchId) {
		return loadOrCreateFile(scopeId, season, matchId, null, null);
	}


	/**
	 * Blocks the caller until the task finishes on the worker thread. Calling it from inside a
	 * task already on that thread would wait forever, because the single thread would wait on
	 * itself, so the inline helpers call each other directly.
	 */
	public final <T> T runOnExecutor(Callable<T> task) {
		try {
			return executor.submit(task).get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so the caller's thread still sees it
			// was interrupted.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while accessing short match memory file", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Runtime exceptions from the task surface unchanged. Checked ones, mainly IOException
			// from writes, arrive wrapped in IllegalStateException.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException("Failed to access short match memory file", cause);
		}
	}

	/**
	 * Never returns null. A missing file gives a fresh record, and a file that cannot be read or
	 * parsed is renamed to .broken and replaced by a fresh record. Either way nothing is written
	 * here; the caller's writeMatchFile persists it.
	 */
	public final ShortMatchMemoryFileVO loadOrCreateFile(String scopeId, String season, String matchId, String sessionId, String userId) {
		File matchFile = resolveMatchFile(scopeId, season, matchId);
		if (!matchFile.exists()) {
			return createMatchFile(scopeId, season, matchId, sessionId, userId);
		}

		ShortMatchMemoryFileVO fileVo;
		try {
			fileVo = jsonCodec.fromJson(readText(matchFile), ShortMatchMemoryFileVO.class);
			// Gson can yield null instead of throwing, for example on content with no JSON value.
			// That case is treated like a parse failure.
			if (fileVo == null) {
				quarantineBrokenFile(matchFile);
				return createMatchFile(scopeId, season, matchId, sessionId, userId);
			}
		} catch (IOException | JsonParseException e) {
			quarantineBrokenFile(matchFile);
			return createMatchFile(scopeId, season, matchId, sessionId, userId);
		}

		try {
			normalizeMatchFile(fileVo, scopeId, season, matchId, sessionId, userId);
			return fileVo;
		} catch (JsonParseException e) {
			quarantineBrokenFile(matchFile);
			return createMatchFile(scopeId, season, matchId, sessionId, userId);
		}
	}

	public final ShortMatchMemoryFileVO appendDialogsInline(String scopeId, String season, String matchId, String sessionId, String userId, List<ShortMatchMemoryDialogVO> dialogs) throws IOException {
		ShortMatchMemoryFileVO fileVo = loadOrCreateFile(scopeId, season, matchId, sessionId, userId);
		fillMissingFields(fileVo, scopeId, season, matchId, sessionId, userId);
		// A finished match accepts no more dialogs and is returned without being rewritten.
		if ("finished".equals(fileVo.getStatus())) {
			return fileVo;
		}
		if (dialogs == null) dialogs = java.util.Collections.emptyList();
		int nonNull = 0;
		// Only non-null entries count, so a list of nulls returns early with no write, just like
		// an empty or null list.
		for (ShortMatchMemoryDialogVO d : dialogs) if (d != null) nonNull++;
		if (nonNull == 0) {
			return fileVo;
		}
		// Room is made before adding, using the incoming count, so a large window compacts its
		// oldest turns into archived summaries first.
		trimRecentDialogs(fileVo, nonNull);
		List<ShortMatchMemoryDialogVO> recent = fileVo.getRecentDialog();
		for (ShortMatchMemoryDialogVO dialog : dialogs) {
			if (dialog == null) continue;
			// Each turn is stored as a JSON-round-trip copy, so setting createdAt and seq never
			// alters the caller's objects.
			ShortMatchMemoryDialogVO clone = copyDialog(dialog);
			if (clone.getCreatedAt() == null) clone.setCreatedAt(clock.now());
			// seq is recomputed per turn from the current list. For example, with existing seqs 5,
			// 6 and 7, two new turns get 8 and 9.
			clone.setSeq(nextDialogSeq(fileVo));
			recent.add(clone);
		}
		// Runs after adding. In small-window mode it folds the overflow into a leading summary; in
		// large-window mode it does nothing.
		trimDialogs(recent);
		touchTimestamps(fileVo);
		writeMatchFile(resolveMatchFile(scopeId, season, matchId), fileVo);
		return fileVo;
	}

	public final ShortMatchMemoryFileVO saveSnapshotInline(String scopeId, String season, String matchId, String sessionId, String userId, ShortMatchMemorySnapshotVO snapshot) throws IOException {
		ShortMatchMemoryFileVO fileVo = loadOrCreateFile(scopeId, season, matchId, sessionId, userId);
		fillMissingFields(fileVo, scopeId, season, matchId, sessionId, userId);
		// A null snapshot and a finished match both return the record untouched and unwritten.
		if (snapshot == null) {
			return fileVo;
		}
		if ("finished".equals(fileVo.getStatus())) {
			return fileVo;
		}

		String signature = SnapshotFingerprint.fingerprint(snapshot);
		String lastSignature = resolveLastSnapshotSignature(fileVo);
		// A snapshot whose fingerprint equals the latest stored one is not stored again. Only
		// consecutive repeats are suppressed, so an earlier state that comes back is stored anew.
		if (signature.equals(lastSignature)) {
			return fileVo;
		}

		ShortMatchMemorySnapshotVO clone = copySnapshot(snapshot);
		if (clone.getCapturedAt() == null) {
			clone.setCapturedAt(clock.now());
		}
		clone.setSeq(nextSnapshotSeq(fileVo));
		clone.setSignature(signature);
		fileVo.getSnapshots().add(clone);
		// Cached on the record so later comparisons don't need to scan the snapshot list.
		fileVo.setLastSnapshotSignature(signature);
		touchTimestamps(fileVo);
		writeMatchFile(resolveMatchFile(scopeId, season, matchId), fileVo);
		return fileVo;
	}

	private ShortMatchMemoryFileVO findExistingMatch(String scopeId, String season, String matchId) {
		File matchFile = resolveMatchFile(scopeId, season, matchId);
		if (!matchFile.exists()) {
			return null;
		}
		ShortMatchMemoryFileVO fileVo = loadOrCreateFile(scopeId, season, matchId, null, null);
		// loadOrCreateFile may have quarantined a broken file and returned a blank record. The
		// second check turns that case into null.
		if (!matchFile.exists()) {
			return null;
		}
		return fileVo;
	}

	private ShortMatchMemoryFileVO markFinished(String scopeId, String season, String matchId, String sessionId, String userId) throws IOException {
		ShortMatchMemoryFileVO fileVo = loadOrCreateFile(scopeId, season, matchId, sessionId, userId);
		fillMissingFields(fileVo, scopeId, season, matchId, sessionId, userId);
		// markFinished does not prune, unlike finishMatchWithRank. After either call, appends and
		// snapshots are ignored, while summary status updates still apply.
		fileVo.setStatus("finished");
		touchTimestamps(fileVo);
		writeMatchFile(resolveMatchFile(scopeId, season, matchId), fileVo);
		return fileVo;
	}

	private ShortMatchMemoryFileVO finishMatchWithRank(String scopeId, String season, String matchId, String sessionId, String userId, Integer finalRank) throws IOException {
		ShortMatchMemoryFileVO fileVo = loadOrCreateFile(scopeId, season, matchId, sessionId, userId);
		fillMissingFields(fileVo, scopeId, season, matchId, sessionId, userId);
		fileVo.setFinalRank(finalRank);
		fileVo.setStatus("finished");
		touchTimestamps(fileVo);
		writeMatchFile(resolveMatchFile(scopeId, season, matchId), fileVo);
		// Pruning runs after the write, so this match's own file is counted among the candidates
		// if it qualifies.
		pruneExpiredFiles();
		return fileVo;
	}

	private ShortMatchMemoryFileVO updateSummaryStatusNow(String scopeId, String season, String matchId, String sessionId, String userId, String summaryStatus) throws IOException {
		ShortMatchMemoryFileVO fileVo = loadOrCreateFile(scopeId, season, matchId, sessionId, userId);
		fillMissingFields(fileVo, scopeId, season, matchId, sessionId, userId);
		// A blank status is stored as "pending" and any other value is trimmed. Only "summarized"
		// triggers pruning below.
		fileVo.setSummaryStatus(isBlank(summaryStatus) ? "pending" : summaryStatus.trim());
		touchTimestamps(fileVo);
		writeMatchFile(resolveMatchFile(scopeId, season, matchId), fileVo);
		if ("summarized".equals(fileVo.getSummaryStatus())) {
			pruneExpiredFiles();
		}
		return fileVo;
	}

	private ShortMatchMemoryFileVO migrateLegacyMatchNow(String scopeId, String season, String matchId) throws IOException {
		// A blank scope would resolve to the legacy path itself, so there is nothing to migrate.
		if (isBlank(scopeId)) return null;
		File scopedFile = resolveMatchFile(scopeId, season, matchId);
		// An existing scoped file wins, and the legacy file is not consulted.
		if (scopedFile.exists()) {
			return loadOrCreateFile(scopeId, season, matchId, null, null);
		}
		File legacyFile = resolveMatchFile(null, season, matchId);
		if (!legacyFile.exists()) {
			return null;
		}
		ShortMatchMemoryFileVO legacy = loadOrCreateFile(null, season, matchId, null, null);
		// The second exists check catches a legacy file that was just quarantined as broken, so a
		// blank record is never migrated.
		if (legacy == null || !legacyFile.exists()) {
			return null;
		}
		// A JSON round trip gives an independent deep copy to re-scope. The legacy file is left
		// where it is.
		ShortMatchMemoryFileVO migrated = jsonCodec.fromJson(jsonCodec.toJson(legacy), ShortMatchMemoryFileVO.class);
		if (migrated == null) {
			return null;
		}
		migrated.setScopeId(scopeId);
		normalizeMatchFile(migrated, scopeId, season, matchId, migrated.getSessionId(), migrated.getUserId());
		writeMatchFile(scopedFile, migrated);
		return migrated;
	}

	/**
	 * Runs only in large-window mode. It first moves every summary entry out of recent into the
	 * archive, then removes the oldest turns in batches of up to 30 while always keeping at least
	 * 10.
	 */
	public final void trimRecentDialogs(ShortMatchMemoryFileVO fileVo, int incomingSize) {
		if (!isLargeWindow() || fileVo == null || incomingSize <= 0) return;
		List<ShortMatchMemoryDialogVO> recent = fileVo.getRecentDialog();
		archiveSummaries(fileVo, recent);
		// 若 recent 池加待写入量仍超上限，将更早的轮次批量合并为新摘要。
		final int maxDialogs = this.maxDialogs;
		
		while (recent.size() + incomingSize > maxDialogs) {
			// For example, with max 40, 45 turns and 3 incoming, 48 > 40, so keepHead is min(30,
			// 35) = 30, leaving 15 turns; 18 ≤ 40 then ends the loop.
			int keepHead = Math.min(30, recent.size() - 10);
			// With 10 or fewer turns left the loop stops even if the limit is still exceeded, so
			// the list can end up above maxDialogs when many turns arrive at once.
			if (keepHead <= 0) break;
			// Copied before clearing the view, since the subList would be invalid after the
			// removal.
			List<ShortMatchMemoryDialogVO> batch = new ArrayList<>(recent.subList(0, keepHead));
			recent.subList(0, keepHead).clear();
			summarizeDialogs(fileVo, batch);
		}
	}

	public final void trimDialogs(List<ShortMatchMemoryDialogVO> dialogs) {
		// A zero limit discards every turn, including any summary.
		if (maxDialogs <= 0) {
			dialogs.clear();
			return;
		}
		// 大窗口模式下由 trimRecentDialogs 负责压缩，此处不裁剪。
		if (isLargeWindow()) {
			return;
		}
		// 小窗口模式（maxDialogs < 40）：将超出的轮次合并进 summary 后丢弃。
		ShortMatchMemoryDialogVO summaryDialog = null;
		// A leading summary is held aside, so it is neither counted nor dropped, and the list may
		// end up with maxDialogs + 1 entries.
		if (!dialogs.isEmpty() && "summary".equals(dialogs.get(0).getRole())) {
			summaryDialog = dialogs.remove(0);
		}
		// For example, with max 5 and [summary, d1..d7], d1 and d2 are merged into the summary,
		// leaving [summary, d3..d7].
		while (dialogs.size() > maxDialogs) {
			ShortMatchMemoryDialogVO droppedDialog = dialogs.remove(0);
			summaryDialog = mergeIntoSummary(summaryDialog, droppedDialog);
		}
		if (summaryDialog != null) {
			dialogs.add(0, summaryDialog);
		}
	}

	/** maxDialogs >= 40 视为大窗口模式。 */
	public final boolean isLargeWindow() {
		// The default constructor's 40 therefore selects large-window mode.
		return maxDialogs >= 40;
	}

	public final ShortMatchMemoryDialogVO mergeIntoSummary(ShortMatchMemoryDialogVO summaryDialog, ShortMatchMemoryDialogVO droppedDialog) {
		// Null, blank or summary turns add nothing and return the incoming summary, which may
		// still be null.
		if (droppedDialog == null || isBlank(droppedDialog.getContent()) || "summary".equals(droppedDialog.getRole())) return summaryDialog;
		if (summaryDialog == null) {
			summaryDialog = new ShortMatchMemoryDialogVO();
			summaryDialog.setSeq(0);
			summaryDialog.setRole("summary");
			summaryDialog.setIntent("dialog_window_summary");
			// A new summary takes seq 0, so nextDialogSeq is unaffected, and it takes the
			// timestamp of the first turn it absorbs.
			summaryDialog.setCreatedAt(droppedDialog.getCreatedAt() == null ? clock.now() : droppedDialog.getCreatedAt());
			summaryDialog.setContent("早前对话摘要：");
		}
		String role = "user".equals(droppedDialog.getRole()) ? "用户" : "assistant".equals(droppedDialog.getRole()) ? "助手" : droppedDialog.getRole();
		String normalized = droppedDialog.getContent().trim().replace('\n', ' ');
		// Each turn contributes at most 80 characters plus an ellipsis, with newlines flattened to
		// spaces.
		String snippet = normalized.length() > 80 ? normalized.substring(0, 80) + "…" : normalized;
		String nextContent = summaryDialog.getContent() + role + "：" + snippet + "；";
		if (nextContent.length() > 800) {
			// When content would pass 800 characters, the header and an ellipsis are kept with the
			// last 790 characters. That gives 798 characters and keeps the newest turns while
			// dropping the oldest text.
			nextContent = "早前对话摘要：…" + nextContent.substring(nextContent.length() - 790);
		}
		summaryDialog.setContent(nextContent);
		return summaryDialog;
	}

	/**
	 * Builds an in-memory record with version 1, status active, summary pending and empty lists,
	 * and does not touch the disk.
	 */
	public final ShortMatchMemoryFileVO createMatchFile(String scopeId, String season, String matchId, String sessionId, String userId) {
		long now = clock.now();
		ShortMatchMemoryFileVO fileVo = new ShortMatchMemoryFileVO();
		fileVo.setVersion(1);
		fileVo.setMatchId(matchId);
		fileVo.setSessionId(sessionId);
		fileVo.setUserId(userId);
		fileVo.setScopeId(scopeId);
		fileVo.setSeason(season);
		fileVo.setCreatedAt(now);
		fileVo.setUpdatedAt(now);
		fileVo.setStatus("active");
		fileVo.setSummaryStatus("pending");
		fileVo.setSnapshots(new ArrayList<>());
		fileVo.setRecentDialog(new ArrayList<>());
		fileVo.setArchivedDialogSummaries(new ArrayList<>());
		return fileVo;
	}

	public final void fillMissingFields(ShortMatchMemoryFileVO fileVo, String scopeId, String season, String matchId, String sessionId, String userId) {
		// matchId and season are filled even from blank arguments. sessionId, userId and scopeId
		// are filled only from non-blank ones, and existing values are never replaced.
		if (isBlank(fileVo.getMatchId())) fileVo.setMatchId(matchId);
		if (isBlank(fileVo.getSessionId()) && !isBlank(sessionId)) fileVo.setSessionId(sessionId);
		if (isBlank(fileVo.getUserId()) && !isBlank(userId)) fileVo.setUserId(userId);
		if (isBlank(fileVo.getScopeId()) && !isBlank(scopeId)) fileVo.setScopeId(scopeId);
		if (isBlank(fileVo.getSeason())) fileVo.setSeason(season);
		// These guarantees matter, because callers add to the lists directly right after this
		// call.
		if (fileVo.getSnapshots() == null) fileVo.setSnapshots(new ArrayList<>());
		if (fileVo.getRecentDialog() == null) fileVo.setRecentDialog(new ArrayList<>());
		if (fileVo.getArchivedDialogSummaries() == null) fileVo.setArchivedDialogSummaries(new ArrayList<>());
	}

	public final void normalizeMatchFile(ShortMatchMemoryFileVO fileVo, String scopeId, String season, String matchId, String sessionId, String userId) {
		if (fileVo.getVersion() == null) fileVo.setVersion(1);
		fillMissingFields(fileVo, scopeId, season, matchId, sessionId, userId);
		if (fileVo.getCreatedAt() == null) fileVo.setCreatedAt(clock.now());
		if (fileVo.getUpdatedAt() == null) fileVo.setUpdatedAt(fileVo.getCreatedAt());
		if (isBlank(fileVo.getStatus())) fileVo.setStatus("active");
		if (isBlank(fileVo.getSummaryStatus())) fileVo.setSummaryStatus("pending");
		if (fileVo.getSnapshots() == null) fileVo.setSnapshots(new ArrayList<>());
		if (fileVo.getRecentDialog() == null) fileVo.setRecentDialog(new ArrayList<>());
		if (fileVo.getArchivedDialogSummaries() == null) fileVo.setArchivedDialogSummaries(new ArrayList<>());
		// Restores the cached signature from the last snapshot for records written without it, so
		// duplicate detection keeps working.
		if (isBlank(fileVo.getLastSnapshotSignature())) {
			ShortMatchMemorySnapshotVO lastSnapshot = lastSnapshot(fileVo);
			if (lastSnapshot != null && !isBlank(lastSnapshot.getSignature())) {
				fileVo.setLastSnapshotSignature(lastSnapshot.getSignature());
			}
		}
	}

	public final String resolveLastSnapshotSignature(ShortMatchMemoryFileVO fileVo) {
		// Falls back to the last snapshot's own signature, or "" when there are no snapshots.
		if (!isBlank(fileVo.getLastSnapshotSignature())) return fileVo.getLastSnapshotSignature();
		ShortMatchMemorySnapshotVO lastSnapshot = lastSnapshot(fileVo);
		return lastSnapshot == null ? "" : lastSnapshot.getSignature();
	}

	public final ShortMatchMemorySnapshotVO lastSnapshot(ShortMatchMemoryFileVO fileVo) {
		if (fileVo.getSnapshots() == null || fileVo.getSnapshots().isEmpty()) return null;
		return fileVo.getSnapshots().get(fileVo.getSnapshots().size() - 1);
	}

	public final int nextDialogSeq(ShortMatchMemoryFileVO fileVo) {
		// Returns one more than the highest non-null seq, so an empty list gives 1. Summaries
		// carry seq 0 and never raise it.
		int seq = 0;
		for (ShortMatchMemoryDialogVO dialog : fileVo.getRecentDialog()) {
			if (dialog != null && dialog.getSeq() != null) {
				seq = Math.max(seq, dialog.getSeq());
			}
		}
		return seq + 1;
	}

	public final int nextSnapshotSeq(ShortMatchMemoryFileVO fileVo) {
		int seq = 0;
		for (ShortMatchMemorySnapshotVO snapshot : fileVo.getSnapshots()) {
			if (snapshot != null && snapshot.getSeq() != null) {
				seq = Math.max(seq, snapshot.getSeq());
			}
		}
		return seq + 1;
	}

	public final void touchTimestamps(ShortMatchMemoryFileVO fileVo) {
		if (fileVo.getCreatedAt() == null) {
			fileVo.setCreatedAt(clock.now());
		}
		fileVo.setUpdatedAt(clock.now());
	}

	/**
	 * Content goes to a sibling .tmp file that is then renamed over the target, so a reader sees
	 * either the old or the new full JSON. If the directory cannot be created, an IOException is
	 * thrown after logging.
	 */
	public final void writeMatchFile(File matchFile, ShortMatchMemoryFileVO fileVo) throws IOException {
		File parent = matchFile.getParentFile();
		// A directory that appears between the checks, after mkdirs fails, still counts as
		// success.
		if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
			ValueLogger.log("Failed to create directory ", parent);
			throw new IOException("Failed to create directory " + parent);
		}
		// The temp name is fixed, such as m_1.json.tmp. Within one store, writes never overlap
		// because they all run on the executor thread.
		File tmpFile = new File(parent, matchFile.getName() + ".tmp");
		try (FileOutputStream output = new FileOutputStream(tmpFile)) {
			output.write(jsonCodec.toJson(fileVo).getBytes(StandardCharsets.UTF_8));
			output.flush();
		}
		// The target is replaced only after the full JSON is written and the stream is closed.
		renameAtomically(tmpFile, matchFile);
	}

	public final ShortMatchMemorySnapshotVO copySnapshot(ShortMatchMemorySnapshotVO snapshot) {
		// A copy through Gson, so only fields Gson serializes survive it.
		return jsonCodec.fromJson(jsonCodec.toJson(snapshot), ShortMatchMemorySnapshotVO.class);
	}

	public final ShortMatchMemoryDialogVO copyDialog(ShortMatchMemoryDialogVO dialog) {
		return jsonCodec.fromJson(jsonCodec.toJson(dialog), ShortMatchMemoryDialogVO.class);
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static String sanitizeOrDefault(String value, String fallback) {
		String normalized = value == null ? "" : value.trim();
		if (normalized.isEmpty()) {
			return fallback;
		}
		// Replaces each of \ / : * ? " < > | with an underscore. For example, "a/b:c" becomes
		// "a_b_c".
		return normalized.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public final String readText(File file) throws IOException {
		try (FileInputStream input = new FileInputStream(file);
			 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			// The whole file is decoded as UTF-8 at once, matching the encoding used by
			// writeMatchFile.
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	public final void quarantineBrokenFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File damaged = new File(file.getParentFile(), file.getName() + ".broken");
		// Only the latest broken copy per match is kept.
		if (damaged.exists()) {
			deleteQuietly(damaged);
		}
		// If the rename fails, the bad file is deleted so the next load starts from a fresh
		// record.
		if (!file.renameTo(damaged)) {
			deleteQuietly(file);
		}
	}

	/**
	 * Turns a batch of removed turns into one archived summary. Null and blank turns are skipped,
	 * and assistant turns that contain an uncertainty phrase are skipped too.
	 */
	public final void summarizeDialogs(ShortMatchMemoryFileVO fileVo, List<ShortMatchMemoryDialogVO> dialogs) {
		if (fileVo == null || dialogs == null || dialogs.isEmpty()) return;
		ShortMatchMemoryDialogVO summary = new ShortMatchMemoryDialogVO();
		summary.setSeq(0);
		summary.setRole("summary");
		summary.setIntent("dialog_window_summary");
		// The timestamp comes from the last turn in the batch, which is the newest because batches
		// are taken from the head in order.
		summary.setCreatedAt(dialogs.get(dialogs.size() - 1).getCreatedAt());
		StringBuilder builder = new StringBuilder("早前对话批量摘要：");
		for (ShortMatchMemoryDialogVO dialog : dialogs) {
			if (dialog == null || isBlank(dialog.getContent())) continue;
			if ("assistant".equals(dialog.getRole()) && containsUncertainty(dialog.getContent())) continue;
			String role = "user".equals(dialog.getRole()) ? "用户" : "assistant".equals(dialog.getRole()) ? "助手" : dialog.getRole();
			String text = dialog.getContent().trim().replace('\n', ' ');
			if (text.length() > 80) text = text.substring(0, 80) + "…";
			// Once the next entry would pass 800 characters, an ellipsis is appended and the
			// remaining turns are dropped. A batch with nothing usable still yields a header-only
			// summary, which is archived.
			if (builder.length() + role.length() + text.length() + 3 > 800) {
				builder.append("…");
				break;
			}
			builder.append(role).append('：').append(text).append('；');
		}
		summary.setContent(builder.toString());
		appendArchivedSummary(fileVo, summary);
	}

	public final void archiveSummaries(ShortMatchMemoryFileVO fileVo, List<ShortMatchMemoryDialogVO> dialogs) {
		if (fileVo == null || dialogs == null || dialogs.isEmpty()) return;
		List<ShortMatchMemoryDialogVO> summaries = new ArrayList<>();
		// The walk goes backwards so removals don't shift indexes still to be visited. Inserting
		// at the front keeps the summaries in their original order.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			ShortMatchMemoryDialogVO dialog = dialogs.get(i);
			if (dialog != null && "summary".equals(dialog.getRole())) {
				summaries.add(0, dialog);
				dialogs.remove(i);
			}
		}
		for (ShortMatchMemoryDialogVO summary : summaries) {
			appendArchivedSummary(fileVo, copyDialog(summary));
		}
	}

	public final void appendArchivedSummary(ShortMatchMemoryFileVO fileVo, ShortMatchMemoryDialogVO summary) {
		if (fileVo == null || summary == null || isBlank(summary.getContent())) return;
		List<ShortMatchMemoryDialogVO> summaries = fileVo.getArchivedDialogSummaries();
		summaries.add(summary);
		// Caps the archive at 20 entries by merging the oldest half (at least 2) into one summary
		// at the front. For example, 21 entries merge 10, leaving 11 plus 1, so 12.
		while (summaries.size() > 20) {
			int size = Math.max(2, summaries.size() / 2);
			List<ShortMatchMemoryDialogVO> consumed = new ArrayList<>(summaries.subList(0, size));
			summaries.subList(0, size).clear();
			ShortMatchMemoryDialogVO merged = new ShortMatchMemoryDialogVO();
			merged.setSeq(0);
			merged.setRole("summary");
			merged.setIntent("dialog_window_summary");
			merged.setCreatedAt(consumed.get(consumed.size() - 1).getCreatedAt());
			StringBuilder builder = new StringBuilder("更早会话二次摘要：");
			for (ShortMatchMemoryDialogVO item : consumed) {
				if (item == null || isBlank(item.getContent())) continue;
				String text = item.getContent().trim().replace('\n', ' ');
				// Shares one 800-character budget across the merged items and truncates the item
				// that would overflow, ending it with an ellipsis.
				int remain = 800 - builder.length();
				if (remain <= 1) break;
				if (text.length() > remain) text = text.substring(0, remain - 1) + "…";
				builder.append(text).append('；');
			}
			merged.setContent(builder.toString());
			// The merged entry goes first, so a later overflow may fold it again into a newer
			// merge.
			summaries.add(0, merged);
		}
	}

	/**
	 * While scanning, collectSummarizedFiles deletes stale open files. The closed, summarized
	 * files it gathers are then sorted newest first by modification time.
	 */
	public final void pruneExpiredFiles() {
		if (!memoryDir.exists()) {
			return;
		}
		List<File> candidates = new ArrayList<>();
		collectSummarizedFiles(memoryDir, candidates, clock.now());
		Collections.sort(candidates, Comparator.comparingLong(File::lastModified).reversed());
		long cutoffTime = clock.now();
		for (int i = 0; i < candidates.size(); i++) {
			File candidate = candidates.get(i);
			// A file is deleted only when it falls outside the newest maxFileCount and is also
			// older than retentionMillis. For example, with 150 candidates, those at positions 100
			// to 149 go only if older than 30 days.
			boolean keepByCount = i < maxFileCount;
			boolean keepByRetention = cutoffTime - candidate.lastModified() <= retentionMillis;
			if (!keepByCount && !keepByRetention) {
				deleteQuietly(candidate);
			}
		}
	}

	public final boolean isStale(ShortMatchMemoryFileVO fileVo, File file, long now) {
		// A record is stale when it is open and its file is untouched for more than 7 days
		// (604,800,000 ms).
		return isOpen(fileVo) && file != null && now - Math.max(0L, file.lastModified()) > 7L * 24L * 60L * 60L * 1000L;
	}

	public final boolean isOpen(ShortMatchMemoryFileVO fileVo) {
		String status = fileVo.getStatus();
		String summaryStatus = fileVo.getSummaryStatus();
		// A finished match whose summary is still pending, failed or summarizing counts as open,
		// so it can be deleted as stale.
		return "active".equals(status) || "pending".equals(summaryStatus) || "failed".equals(summaryStatus) || "summarizing".equals(summaryStatus);
	}

	public final void collectSummarizedFiles(File dir, List<File> candidates, long now) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectSummarizedFiles(child, candidates, now);
				continue;
			}
			// Only .json files are read, which leaves .tmp and .broken files alone.
			if (!child.getName().endsWith(".json")) {
				continue;
			}
			ShortMatchMemoryFileVO fileVo = readMatchFile(child);
			// Unparsable files are skipped here, not quarantined or deleted.
			if (fileVo == null) {
				continue;
			}
			if (isStale(fileVo, child, now)) {
				deleteQuietly(child);
				continue;
			}
			// Since "summarized" is never an open summary status, this selects records whose
			// status is not active and whose summary is done.
			if (!isOpen(fileVo) && "summarized".equals(fileVo.getSummaryStatus())) {
				candidates.add(child);
			}
		}
	}

	public final ShortMatchMemoryFileVO readMatchFile(File file) {
		try {
			return jsonCodec.fromJson(readText(file), ShortMatchMemoryFileVO.class);
		} catch (IOException | JsonParseException e) {
			// Returns null on read or parse failure so that pruning can skip the file.
			return null;
		}
	}

	public final void deleteQuietly(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// The result of delete is ignored, so a file that cannot be removed stays in place without
		// an error.
		file.delete();
	}

	@Override
	public void close() {
		// Interrupts any running task. Later submits are rejected by the executor, so public calls
		// fail after close.
		executor.shutdownNow();
	}

	/**
	 * Supplies milliseconds for createdAt, updatedAt and pruning comparisons.
	 */
	public interface Clock {

		long now();
	}

	public static class DaemonThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "short-match-memory-json");
			// A daemon thread, so an unclosed store does not keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		}
	}

	public final void renameAtomically(File tmpFile, File targetFile) throws IOException {
		// Android goes through Os.rename and other runtimes go through NIO Files.move, both
		// reached by reflection.
		if (isAndroidRuntime()) {
			renameViaOs(tmpFile, targetFile);
			return;
		}
		FileMover.move(tmpFile, targetFile);
	}

	public static boolean isAndroidRuntime() {
		String runtimeName = System.getProperty("java.runtime.name", "");
		String vmName = System.getProperty("java.vm.name", "");
		// Detection relies only on these two system properties.
		return "Android Runtime".equals(runtimeName) || "Dalvik".equals(vmName);
	}

	public final void renameViaOs(File tmpFile, File targetFile) throws IOException {
		try {
			Class<?> osClass = Class.forName("android.system.Os");
			Method rename = osClass.getMethod("rename", String.class, String.class);
			// Os.rename maps to POSIX rename, which replaces an existing target in one step.
			rename.invoke(null, tmpFile.getAbsolutePath(), targetFile.getAbsolutePath());
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// Reflection failures and errors thrown by rename itself all arrive as IOException.
			throw new IOException("Failed to atomically rename " + tmpFile + " to " + targetFile, e);
		}
	}

	public abstract static class FileMover {
		public static void move(File source, File target) throws IOException {
			moveViaNio(source, target);
		}

		/**
		 * First tries ATOMIC_MOVE with REPLACE_EXISTING, and falls back to a plain replacing move
		 * only when the file system rejects atomic moves.
		 */
		public static void moveViaNio(File source, File target) throws IOException {
			try {
				Class<?> filesClass = Class.forName("java.nio.file.Files");
				Class<?> pathClass = Class.forName("java.nio.file.Path");
				Class<?> copyOptionClass = Class.forName("java.nio.file.CopyOption");
				Class<?> standardCopyOptionClass = Class.forName("java.nio.file.StandardCopyOption");

				Object sourcePath = File.class.getMethod("toPath").invoke(source);
				Object targetPath = File.class.getMethod("toPath").invoke(target);
				Object atomicMove = Enum.valueOf(standardCopyOptionClass.asSubclass(Enum.class), "ATOMIC_MOVE");
				Object replaceExisting = Enum.valueOf(standardCopyOptionClass.asSubclass(Enum.class), "REPLACE_EXISTING");
				Object options = java.lang.reflect.Array.newInstance(copyOptionClass, 2);
				java.lang.reflect.Array.set(options, 0, atomicMove);
				java.lang.reflect.Array.set(options, 1, replaceExisting);

				try {
					// Looks up the method with the CopyOption array class, matching the varargs
					// signature move(Path, Path, CopyOption...).
					Method moveMethod = filesClass.getMethod("move", pathClass, pathClass, options.getClass());
					moveMethod.invoke(null, sourcePath, targetPath, options);
				} catch (InvocationTargetException e) {
					// The exception class is compared by name because it is reached only through
					// reflection. In the fallback the replacement is no longer guaranteed atomic.
					if ("java.nio.file.AtomicMoveNotSupportedException".equals(e.getCause().getClass().getName())) {
						Object fallbackOptions = java.lang.reflect.Array.newInstance(copyOptionClass, 1);
						java.lang.reflect.Array.set(fallbackOptions, 0, replaceExisting);
						Method moveMethod = filesClass.getMethod("move", pathClass, pathClass, fallbackOptions.getClass());
						moveMethod.invoke(null, sourcePath, targetPath, fallbackOptions);
						return;
					}
					// Any other move failure is wrapped by the outer catch into IOException.
					throw e;
				}
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				throw new IOException("Failed to atomically move " + source + " to " + target, e);
			}
		}
	}
}
