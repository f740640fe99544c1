/*
 * Turns a session's dialogue rows into question-and-answer turns and then narrows them.
 * buildRecentTurns groups the rows and keeps the newest turns. selectRelevant ranks turns by
 * overlap, the count of a query's characters found in each turn. formatTurn renders one turn as
 * labelled user and assistant text.
 */
package unnamed;

import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.vo.PlatformDialogueMemoryVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The dialogue rows of one platform session regrouped into question/answer turns. */
public final class SessionTurns {
    /**
     * A turn takes its seq and time from the message that opened it. Its two texts are filled in
     * afterwards, as later messages are read.
     */
    public static final class SessionTurn {
        public final int seq;
        public final long createdAt;
        public String userText = "";
        public String assistantText = "";

        public SessionTurn(int seq, long createdAt) {
            this.seq = seq;
            this.createdAt = createdAt;
        }

        public int getSeq() {
            return seq;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }

    /**
     * Messages come oldest first. A user message opens a turn and the assistant messages after it
     * fill its answer; the last limit turns are returned, oldest first.
     */
    public static List<SessionTurn> buildRecentTurns(List<PlatformDialogueMemoryVO> messages, int limit) {
        List<SessionTurn> turns = new ArrayList<>();
        if (messages == null || limit <= 0) {
            return turns;
        }
        SessionTurn current = null;
        for (PlatformDialogueMemoryVO message : messages) {
            if (message == null || TextUtils.isEmpty(message.getContent())) {
                continue;
            }
            boolean user = "user".equals(message.getRole());
            // An assistant message with no open turn, at the start of the list, opens a turn whose
            // userText stays empty, so leading answers are kept.
            if (user || current == null) {
                current = new SessionTurn(message.getSeq(), message.getCreatedAt());
                turns.add(current);
            }
            // A user message always opens a new turn, so two user messages in a row leave the
            // first turn with no answer.
            if (user) {
                current.userText = message.getContent().trim();
            } else {
                // Consecutive assistant messages are joined with one space. The outer trim drops
                // the leading space before the first one, so "a" then "b" gives "a b".
                current.assistantText = (current.assistantText + " " + message.getContent().trim()).trim();
            }
        }
        // With 5 turns and a limit of 3, subList(2, 5) keeps the newest three in order. Copying
        // the sublist detaches the result from the full list.
        return turns.size() <= limit ? turns : new ArrayList<>(turns.subList(turns.size() - limit, turns.size()));
    }

    /**
     * Keeps at most max turns: the ones sharing the most characters with the query, the newer one
     * first on a tie, returned oldest first.
     */
    public static List<SessionTurn> selectRelevant(List<SessionTurn> turns, String query, int max) {
        // When nothing needs dropping, the caller's list itself is returned, not a copy.
        if (turns == null || turns.size() <= max) {
            return turns == null ? new ArrayList<>() : turns;
        }
        List<SessionTurn> ranked = new ArrayList<>(turns);
        // Reversing first puts newer turns ahead. List.sort is stable, so among equal scores the
        // newer turn stays in front, which is how ties go to the newer turn.
        Collections.reverse(ranked);
        // Comparing right before left sorts by overlap, highest first. Overlap is recomputed on
        // every comparison.
        ranked.sort((left, right) -> Integer.compare(overlap(right, query), overlap(left, query)));
        List<SessionTurn> selected = new ArrayList<>(ranked.subList(0, max));
        // The chosen turns are put back in chronological order by seq.
        selected.sort((left, right) -> Integer.compare(left.seq, right.seq));
        return selected;
    }

    public static int overlap(SessionTurn turn, String query) {
        if (TextUtils.isEmpty(query)) {
            return 0;
        }
        int count = 0;
        String text = turn.userText + turn.assistantText;
        for (int i = 0; i < query.length(); i++) {
            // Counts every non-blank query character found anywhere in the turn, repeats included.
            // For example, the query "aa b" against the text "ab" scores 3.
            if (!Character.isWhitespace(query.charAt(i)) && text.indexOf(query.charAt(i)) >= 0) {
                count++;
            }
        }
        return count;
    }

    public static String formatTurn(SessionTurn turn) {
        // && binds tighter than ||, so the result is empty only for a null turn or when both texts
        // are empty. A turn with one empty side still prints both labels.
        if (turn == null || TextUtils.isEmpty(turn.userText) && TextUtils.isEmpty(turn.assistantText)) {
            return "";
        }
        return (MemoryRetriever.roleLabel("user") + turn.userText + "\n"
                + MemoryRetriever.roleLabel("assistant") + turn.assistantText).trim();
    }
}
