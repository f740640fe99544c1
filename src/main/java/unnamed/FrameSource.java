/*
 * Turns a preparation-phase PlayerState into lineup advice text. It describes the stage, board and
 * bench units in words, embeds that text into a vector, searches the LineupKnowledgeStore with the
 * vector, and formats the hit either as display text or as a prompt for one spoken sentence.
 * Embedding tries the QNN embedder through QnnSerialCoordinator first, and after any failure it
 * uses the ONNX TextEmbedder for the rest of this instance. The isChinese flag, taken from
 * AppConfig.isEnglish(), picks the wording each text builder emits. startPreload warms the
 * embedder on a background executor, and close releases the knowledge store.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.plugin.common.util.QnnBgeEmbedder;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class FrameSource implements Closeable {
    public final Context appContext;
    /**
     * Created per instance in the constructor and released by close(); errors from its search are
     * caught in searchLineupKnowledge.
     */
    public final LineupKnowledgeStore knowledgeBase;
    /**
     * Holds AppConfig.isEnglish(), so true selects the English strings in every builder here and
     * false selects the other wording.
     */
    public final boolean isChinese;

    /**
     * Must define two capturing groups, which isValidStage parses as the round and turn integers.
     */
    public static final Pattern stagePattern = Pattern.compile("");
    public static final Pattern blankPattern = Pattern.compile("");

    // Cleared once the QNN embedder fails, so later queries go straight to ONNX.
    public volatile boolean qnnEnabled = true;
    /**
     * Makes the ONNX fallback message print only once per instance; it is volatile, like
     * qnnEnabled, because embedQuery can run on the background preload thread as well as on the
     * caller's thread.
     */
    public volatile boolean onnxFallbackLogged;

    public FrameSource(Context context) {
        // Keeps the application context rather than the one passed in, since it is handed to the
        // getInstance factories of TextEmbedder and QnnBgeEmbedder.
        this.appContext = context.getApplicationContext();
        this.isChinese = AppConfig.isEnglish();
        this.onnxFallbackLogged = false;
        this.knowledgeBase = LineupKnowledgeStore.create(this.appContext);
        AppLogger.info("StrategyAdvisor", "strategy advisor language=" + (this.isChinese ? "" : "") + ", profile=" + AppConfig.currentBuildInfo().variant + ", lineupsDir=" + AppConfig.currentBuildInfo().lineupsDir);
    }

    /**
     * Pairs the text to present with the lineup it came from; both are fixed at construction.
     */
    public static final class Advice {
        public final String text;
        public final LineupContext lineup;

        public Advice(String text, LineupContext lineup) {
            super();
            this.text = text;
            this.lineup = lineup;
        }
    }


    public void startPreload() {
        // Returns at once; the first embedding, which initializes the backend, happens on
        // AppExecutors.background instead of on the caller's thread.
        AppExecutors.background.execute(this::preloadEmbedder);
    }

    @Override
    public void close() {
        // Errors from closing the store are swallowed, so close() never throws.
        try {
            this.knowledgeBase.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns null in every case that gives no advice: no state, not in preparation, a stage
     * outside the isValidStage window when neither must nor a preference is set, no units at all,
     * a failed embedding, no knowledge hit, or a hit with an empty name. The must and onc flags
     * are passed unchanged to the store search.
     */
    public Advice advise(PlayerState state, LineupSwitchPreference preference, boolean must, boolean onc) {
        if (state == null || !state.isPreparationPhase()) {
            return null;
        }
        String stage = state.getStage();
        // The stage window applies only to unsolicited advice; a forced request or a user
        // preference skips it, so a preference given at round 5 still reaches the search.
        if (neitherRequested(must, preference != null)) {
            if (!this.isValidStage(stage)) {
                return null;
            }
        }
        List<PlayerState.BoardUnit> boardUnits = state.getBoardUnits();
        List<PlayerState.BoardUnit> benchUnits = state.getBenchUnits();
        // Both lists are assumed non-null, and advice needs at least one unit on the board or the
        // bench.
        if (boardUnits.isEmpty() && benchUnits.isEmpty()) {
            return null;
        }
        String query = this.buildObservationText(stage, boardUnits, benchUnits);
        // Carry hero and trait requests are appended to the query text, so they shape both the
        // embedding and the text the store receives.
        if (preference != null) {
            StringBuilder querySb = new StringBuilder(query);
            if (preference.hasCarryHero()) {
                querySb.append(this.isChinese ? " Requested carry: " : " 用户指定主C：").append(preference.carryHero).append(this.isChinese ? "." : "");
            }
            if (preference.hasTrait()) {
                querySb.append(this.isChinese ? " Requested trait: " : " 用户指定羁绊：").append(preference.trait).append(this.isChinese ? "." : "");
            }
            query = querySb.toString();
        }
        float[] qvec = this.embedQuery(query);
        if (qvec == null) {
            AppLogger.warning("StrategyAdvisor", "embed failed for query: " + query);
            return null;
        }
        LineupContext lineup = this.searchLineupKnowledge(state, query, qvec, preference, must, onc);
        if (lineup == null) {
            return null;
        }
        // lineupNameOf returns the lineup's lineName, so this step rejects hits whose name is null
        // or empty.
        String lineupName = lineupNameOf(state.getStage(), lineup);
        if (TextUtils.isEmpty(lineupName)) {
            return null;
        }
        String formatted = this.formatLineup(lineup);
        return new Advice(formatted, lineup);
    }

    /**
     * Gives advice only when TftFrameOrchestrator reports a rune stage and RequestQueue.isEligible
     * accepts the lineup for this state; otherwise it returns null. The text is the formatted
     * lineup followed by an instruction block that carries the current observation, the level and
     * gold (unknown when null) and the lineup's matchedHeroes, and that limits the claim to a
     * tentative opening direction.
     */
    public Advice buildOpeningAdvice(PlayerState playerState, LineupContext lineup) {
        if (playerState != null) {
            if (TftFrameOrchestrator.isRuneStage(playerState.getStage())) {
                if (RequestQueue.isEligible(lineup, playerState)) {
                    String observation = this.buildObservationText(playerState.getStage(), playerState.getBoardUnits(), playerState.getBenchUnits());
                    StringBuilder sb = new StringBuilder(this.formatLineup(lineup));
                    if (this.isChinese) {
                        sb.append("\nCurrent observation: ").append(observation).append(" Level: ").append(playerState.getLevel() == null ? "unknown" : playerState.getLevel()).append(". Gold: ").append(playerState.getGold() == null ? "unknown" : playerState.getGold()).append(".\nThe earlier opening suggestion has not been spoken. Its knowledge-backed units still owned are: ").append(ListJoiner.join(", ", lineup.matchedHeroes)).append(". Present this only as a tentative opening direction. Do not claim that all current units fit, that this is the best current lineup, or invent a purchase or leveling plan.");
                    } else {
                        sb.append("").append(observation).append("").append(playerState.getLevel() == null ? "" : playerState.getLevel()).append("").append(playerState.getGold() == null ? "" : playerState.getGold()).append("。\n此前开局建议尚未播出，目前仍持有的知识匹配棋子：").append(ListJoiner.join("", lineup.matchedHeroes)).append("。本次仅作为暂定的开局方向，明确说可以先参考这个方向；不能声称全部现有棋子都匹配或这是当前最优阵容，不得编造购买、升级或装备操作。");
                    }
                    return new Advice(sb.toString(), lineup);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Yields an empty string for a null lineup or an empty lineName; otherwise the lineName is
     * treated as a guide string and passed to formatGuide.
     */
    public final String formatLineup(LineupContext lineup) {
        if (lineup == null) {
            return "";
        }
        String name = lineup.lineName;
        if (!TextUtils.isEmpty(name)) {
            return this.formatGuide(name);
        }
        return "";
    }

    public String formatLineupOrEmpty(LineupContext lineup) {
        return this.formatLineup(lineup);
    }

    /**
     * Splits the guide into a name and a composition. When isChinese is false it puts the name on
     * its own line and appends the composition only if there is one; when true it returns the
     * spoken-sentence prompt from buildSpokenPrompt.
     */
    public final String formatGuide(String guide) {
        String lineupName = extractLineupName(guide);
        String composition = extractComposition(guide);
        if (!this.isChinese) {
            StringBuilder sb = new StringBuilder("");
            sb.append(lineupName).append('\n');
            if (!TextUtils.isEmpty(composition)) {
                sb.append("").append(composition);
            }
            return sb.toString();
        }
        return buildSpokenPrompt(lineupName, composition);
    }

    /**
     * With isChinese true this delegates to describeBoard for the English sentence. Otherwise it
     * builds the other wording from the stage and unit names, skips an empty board or bench list,
     * and always ends with the question.
     */
    public final String buildObservationText(String stage, List<PlayerState.BoardUnit> boardUnits, List<PlayerState.BoardUnit> benchUnits) {
        if (this.isChinese) {
            return describeBoard(stage, boardUnits, benchUnits);
        }
        StringBuilder sb = new StringBuilder("");
        sb.append(stage).append("");
        if (!boardUnits.isEmpty()) {
            sb.append("").append(ListJoiner.join("", boardUnits.stream().map(u -> u.name).collect(Collectors.toList()))).append("");
        }
        if (!benchUnits.isEmpty()) {
            sb.append("").append(ListJoiner.join("", benchUnits.stream().map(u -> u.name).collect(Collectors.toList()))).append("");
        }
        sb.append("应该怎么运营？");
        return sb.toString();
    }

    public final String describeBoard(String stage, List<PlayerState.BoardUnit> boardUnits, List<PlayerState.BoardUnit> benchUnits) {
        StringBuilder sb = new StringBuilder("Stage ").append(stage).append(". ");
        if (!boardUnits.isEmpty()) {
            sb.append("Board units: ").append(ListJoiner.join(", ", boardUnits.stream().map(u -> u.name).collect(Collectors.toList()))).append(". ");
        }
        if (!benchUnits.isEmpty()) {
            sb.append("Bench units: ").append(ListJoiner.join(", ", benchUnits.stream().map(u -> u.name).collect(Collectors.toList()))).append(". ");
        }
        sb.append("What should I play next?");
        return sb.toString();
    }

    /**
     * Returns null for a null or empty vector, for no hit, or when the store throws; the error is
     * logged rather than propagated, so advise simply yields no advice. Each completed search, hit
     * or miss, is reported to RecognitionDiagnostics before the null check.
     */
    public final LineupContext searchLineupKnowledge(PlayerState state, String query, float[] queryVec, LineupSwitchPreference pref, boolean must, boolean onc) {
        if (queryVec == null || queryVec.length == 0) {
            return null;
        }
        try {
            LineupContext lineup = this.knowledgeBase.search(state, query, queryVec, pref, must, onc);
            RecognitionDiagnostics.logLineupRetrieval(state, lineup);
            if (lineup == null) {
                return null;
            }
            AppLogger.info("StrategyAdvisor", "lineup knowledge hit: lineupId=" + lineup.lineupId + ", language=" + (this.isChinese ? "" : "") + ", lineName=" + lineup.lineName + ", score=" + lineup.score + ", rule=" + lineup.ruleScore + ", vector=" + lineup.vectorScore + ", matched=" + lineup.matchedHeroes);
            return lineup;
        } catch (Exception e) {
            AppLogger.error("StrategyAdvisor", "searchStrategyGuide failed", e);
            return null;
        }
    }

    /**
     * Returns lineName, which may itself be null, or an empty string for a null lineup.
     */
    public final String lineupNameOf(String stage, LineupContext lineup) {
        if (lineup == null) {
            return "";
        }
        return lineup.lineName;
    }

    // Tries the QNN embedder first and falls back to the ONNX embedder.
    public final float[] embedQuery(String query) {
        // A null or empty QNN vector counts as a failure just like an Exception or any other
        // Throwable, and each of these paths falls through to clearing qnnEnabled.
        if (this.qnnEnabled) {
            try {
                // The QNN work runs through QnnSerialCoordinator.runNormal under the label
                // strategy-bge-embed, and its untyped result is cast back to float[].
                float[] qnnVec = (float[]) QnnSerialCoordinator.runNormal("", "strategy-bge-embed", () -> this.loadAndEmbed(query));
                if (qnnVec != null && qnnVec.length > 0) {
                    return qnnVec;
                }
            } catch (Exception e) {
                AppLogger.error("StrategyAdvisor", "QnnBgeEmbedder load failed, fallback to ONNX", e);
            } catch (Throwable e) {
                AppLogger.error("StrategyAdvisor", "QnnBgeEmbedder unavailable, fallback to ONNX", e);
            }
            this.qnnEnabled = false;
        }
        try {
            // Any error from the ONNX path is caught and becomes a null return, which advise
            // treats as no advice.
            TextEmbedder embedder = TextEmbedder.getInstance(this.appContext);
            float[] vec = embedder.embed(query);
            if (!this.onnxFallbackLogged) {
                AppLogger.info("StrategyAdvisor", "Using OnnxBgeEmbedder fallback for strategy retrieval");
                this.onnxFallbackLogged = true;
            }
            return vec;
        } catch (Throwable e) {
            AppLogger.error("StrategyAdvisor", "OnnxBgeEmbedder fallback failed", e);
            return null;
        }
    }

    /**
     * Runs one throwaway embedding through embedQuery so the backend it picks is initialized, and
     * logs the vector dimension on success. A QNN failure found here also disables QNN before the
     * first real query.
     */
    public final void preloadEmbedder() {
        try {
            String query = this.isChinese ? "Stage 2-2. Board units: Sejuani. What should I play next?"
                    : "";
            float[] vec = this.embedQuery(query);
            AppLogger.info("StrategyAdvisor", "strategy embedding preload " + (vec == null || vec.length == 0 ? "failed" : "ready, dim=" + vec.length));
        } catch (Throwable e) {
            AppLogger.warning("StrategyAdvisor", "strategy embedding preload failed: " + errorMessage(e));
        }
    }

    /**
     * Returns null instead of throwing when initialize fails or the vector is null or empty, which
     * embedQuery treats as a QNN failure; an IOException from embed reaches embedQuery's catch.
     */
    public final float[] embedWithQnn(String query) throws IOException {
        QnnBgeEmbedder embedder = QnnBgeEmbedder.getInstance(this.appContext);
        if (!embedder.initialize(this.appContext)) {
            AppLogger.warning("StrategyAdvisor", "QnnBgeEmbedder init failed, fallback to ONNX");
            return null;
        }
        float[] vec = embedder.embed(query);
        if (vec == null || vec.length == 0) {
            AppLogger.warning("StrategyAdvisor", "QnnBgeEmbedder returned empty vector, fallback to ONNX");
            return null;
        }
        return vec;
    }

    /**
     * Serves as the task body that embedQuery hands to QnnSerialCoordinator.
     */
    public final float[] loadAndEmbed(String query) throws IOException {
        return this.embedWithQnn(query);
    }

    /**
     * Accepts rounds 2 to 4 with a turn of at least 1, but round 4 only at turn 1. Round 3 turn 5
     * and round 4 turn 1 pass, while round 4 turn 2 and round 1 turn 3 fail. A null stage, or text
     * that does not match after trimming, gives false.
     */
    public final boolean isValidStage(String stage) {
        if (stage == null) {
            return false;
        }
        Matcher m = stagePattern.matcher(stage.trim());
        if (!m.matches()) {
            return false;
        }
        int round = Integer.parseInt(m.group(1));
        int turn = Integer.parseInt(m.group(2));
        if (round < 2 || round > 4) {
            return false;
        }
        if (turn < 1) {
            return false;
        }
        return round != 4 || turn <= 1;
    }

    /**
     * Returns the text between the first pair of delimiters, trying the characters with codes
     * 12304 and 12305 first and square brackets second; with no usable pair the whole guide is
     * returned. For "[Sniper] Ashe, Jhin" this gives "Sniper".
     */
    public static String extractLineupName(String guide) {
        if (TextUtils.isEmpty(guide)) {
            return "";
        }
        int start = guide.indexOf(12304);
        int end = guide.indexOf(12305);
        // A pair counts only when the closing index is after the opening one, so a closing
        // delimiter found first sends the search on to the bracket pair.
        if (start < 0 || end <= start) {
            start = guide.indexOf('[');
            end = guide.indexOf(']');
        }
        if (start < 0 || end <= start) {
            return guide;
        }
        return guide.substring(start + 1, end);
    }

    /**
     * Returns the trimmed text after the first closing delimiter (code 12305, else ']'), or an
     * empty string when there is none or nothing follows it; for "[Sniper] Ashe, Jhin" it gives
     * "Ashe, Jhin".
     */
    public static String extractComposition(String guide) {
        if (TextUtils.isEmpty(guide)) {
            return "";
        }
        int end = guide.indexOf(12305);
        if (end < 0) {
            end = guide.indexOf(']');
        }
        if (end < 0 || end + 1 >= guide.length()) {
            return "";
        }
        return guide.substring(end + 1).trim();
    }

    /**
     * Builds an instruction prompt that asks for one spoken English sentence. A null or empty name
     * becomes "the matched lineup", and the composition wording and the COMPOSITION line appear
     * only when a composition is given.
     */
    public static String buildSpokenPrompt(String lineupName, String composition) {
        String name = lineupName == null || lineupName.isEmpty() ? "the matched lineup" : lineupName;
        boolean hasComposition = composition != null && !composition.isEmpty();
        // floorMod keeps the style in 0 to 5 even for negative hash codes, and hashing the name
        // makes the same lineup always get the same sentence pattern.
        int style = Math.floorMod(name.hashCode(), 6);
        StringBuilder sb = new StringBuilder();
        sb.append("Output exactly one friendly spoken English sentence using this pattern:\n");
        if (hasComposition) {
            if (style == 0) {
                sb.append("I like [LINEUP NAME] here; it gives you [COMPOSITION] to play around.\n");
            } else if (style == 1) {
                sb.append("[LINEUP NAME] looks like a good direction here, with [COMPOSITION] as the setup.\n");
            } else if (style == 2) {
                sb.append("You could try [LINEUP NAME] here, with [COMPOSITION] to work with.\n");
            } else if (style == 3) {
                sb.append("Hey, I would lean toward [LINEUP NAME] here, built around [COMPOSITION].\n");
            } else if (style == 4) {
                sb.append("How about [LINEUP NAME], with [COMPOSITION] to build around?\n");
            } else {
                sb.append("Hey, I recommend [LINEUP NAME] here, built around [COMPOSITION].\n");
            }
        } else {
            if (style == 0) {
                sb.append("I like [LINEUP NAME] here; it looks like a solid direction this game.\n");
            } else if (style == 1) {
                sb.append("[LINEUP NAME] looks like a good direction here.\n");
            } else if (style == 2) {
                sb.append("You could try [LINEUP NAME] here.\n");
            } else if (style == 3) {
                sb.append("Hey, I would lean toward [LINEUP NAME] here.\n");
            } else if (style == 4) {
                sb.append("Hey, you could go with [LINEUP NAME] here.\n");
            } else {
                sb.append("Hey, I recommend [LINEUP NAME] here.\n");
            }
        }
        sb.append("Replace each bracketed placeholder with the supplied text exactly. Keep the lineup name continuous and add nothing else.\n");
        sb.append("LINEUP NAME: ").append(name).append('\n');
        if (hasComposition) {
            sb.append("COMPOSITION: ").append(composition).append('\n');
        }
        return sb.toString();
    }

    /**
     * Falls back to String.valueOf when the message is null or empty, which gives the throwable's
     * toString, or "null" for a null error.
     */
    public static String errorMessage(Throwable error) {
        String message = error == null ? null : error.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = String.valueOf(error);
        }
        return message;
    }

    /**
     * True only when both flags are false.
     */
    public static boolean neitherRequested(boolean require, boolean hasPreference) {
        return !(require || hasPreference);
    }

}
