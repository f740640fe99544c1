/*
 * Turns a stored chat log into numbered user/assistant turns and picks the turns a new query most
 * likely refers to. buildRecentTurns orders and pairs messages into DialogueTurn objects numbered
 * from 1. selectRelevant then returns the one turn the query names by ordinal, or else ranks turns
 * by the terms they share with the query. formatTurn renders a chosen turn as one line. Every
 * method is static and keeps no state beyond the constant patterns and phrase list.
 */
package unnamed;

import com.cyrato.gameskill.data.local.memory.vo.PlatformDialogueMemoryVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Group 1 of ordinalPattern captures either ASCII digits or a run of the listed numeral characters
 * after the prefix character; the optional trailing words are matched but not captured, and only
 * group 1 is read.
 */
abstract public class DialogueTurnSelector {public static final Pattern ordinalPattern = Pattern.compile(
             "第\\s*([0-9]+|[一二三四五六七八九十两]+)\\s*(?:个|次|轮|题|句)?\\s*(?:问题|问|轮|次|句)?");
  public static final Pattern wordPattern = Pattern.compile("[a-z0-9]{2,}");
  public static final Pattern cjkPattern = Pattern.compile("[\\u4e00-\\u9fff]{2,}");
  /**
   * These are matched by containment within the first 120 characters of a reply, not against whole
   * replies.
   */
  public static final String[] noRecallPhrases = {
            "不清楚", "不太清楚", "不大清楚", "不知道", "不明白", "没明白", "记不清", "没记住", "没法确认", "无法确认", "没查到", "查不到"
  };

  public static String normalize(String content) {
      return trimOrEmpty(content);
  }

  public static String formatTurn(DialogueTurn turn) {
      if (turn == null) {
          return "";
      }
      StringBuilder builder = new StringBuilder();
      builder.append("第").append(turn.getSeq()).append("轮会话：用户：")
              .append(truncate(turn.getUserText(), 180));
      // The reply is left out, not marked, when it is blank or flagged by isUnhelpful; both texts
      // are capped at 180 characters.
      if (!isBlank(turn.getAssistantText()) && !isUnhelpful(turn.getAssistantText())) {
          builder.append("；助手：").append(truncate(turn.getAssistantText(), 180));
      }
      return builder.toString();
  }

  public static boolean isBlank(String value) {
      return trimOrEmpty(value).isEmpty();
  }

  /**
   * Null or empty content counts as unhelpful. Only the first 120 characters are searched, so a
   * listed phrase starting at index 130 does not count.
   */
  public static boolean isUnhelpful(String content) {
      String value = trimOrEmpty(content);
      if (value.isEmpty()) {
          return true;
      }
      if (value.length() > 120) {
          value = value.substring(0, 120);
      }
      for (String phrase : noRecallPhrases) {
          if (value.contains(phrase)) {
              return true;
          }
      }
      return false;
  }

  /**
   * With two sets this is the size of their intersection: {ab, cd, ef} against {cd, ef, gh} gives
   * 2.
   */
  public static int countCommon(Set<String> terms, Set<String> otherTerms) {
      int score = 0;
      for (String term : terms) {
          if (otherTerms.contains(term)) {
              score++;
          }
      }
      return score;
  }

  /**
   * Accepts 1 to 99 written with single-digit characters and at most one ten character; any other
   * form returns 0.
   */
  public static int parseChineseNumber(String value) {
      Map<Character, Integer> digits = new HashMap<>();
      digits.put('\u4e00', 1);
      digits.put('\u4e8c', 2);
      digits.put('\u4e24', 2);
      digits.put('\u4e09', 3);
      digits.put('\u56db', 4);
      digits.put('\u4e94', 5);
      digits.put('\u516d', 6);
      digits.put('\u4e03', 7);
      digits.put('\u516b', 8);
      digits.put('\u4e5d', 9);
      if (value.length() == 1) {
          if ('\u5341' == value.charAt(0)) {
              return 10;
          }
          Integer digit = digits.get(value.charAt(0));
          return digit == null ? 0 : digit;
      }
      // Two-digit forms around a single "ten" character
      int marker = value.indexOf('\u5341');
      if (marker >= 0 && value.indexOf('\u5341', marker + 1) < 0) {
          // A leading ten counts as one ten, so ten then five gives 1*10+5 = 15, and two, ten,
          // three gives 23. digitValue returns -1 for an unmapped character, which fails the
          // checks below and gives 0.
          int tens = marker == 0 ? 1 : digitValue(digits, value.charAt(0));
          // A trailing ten means zero units, so three then ten gives 30.
          int units = marker == value.length() - 1 ? 0 : digitValue(digits, value.charAt(marker + 1));
          if (tens > 0 && units >= 0) {
              return tens * 10 + units;
          }
      }
      return 0;
  }

  /**
   * Only the first ordinal in the query is used, and 0 means no turn was named. A digit run too
   * large for int makes parseInt throw, and that is caught to return 0.
   */
  public static int parseTurnNumber(String query) {
      Matcher matcher = ordinalPattern.matcher(trimOrEmpty(query));
      if (!matcher.find()) {
          return 0;
      }
      String value = matcher.group(1);
      if (isBlank(value)) {
          return 0;
      }
      try {
          if (value.matches("[0-9]+")) {
              return Integer.parseInt(value);
          }
      } catch (NumberFormatException ignored) {
          return 0;
      }
      return parseChineseNumber(value);
  }

  public static List<DialogueTurn> buildRecentTurns(
            List<PlatformDialogueMemoryVO> messages, int maxCount) {
      if (messages == null || messages.isEmpty() || maxCount <= 0) {
          return Collections.emptyList();
      }
      List<PlatformDialogueMemoryVO> chatMessages = new ArrayList<>();
      for (PlatformDialogueMemoryVO message : messages) {
          if (message != null && !isBlank(message.getContent())) {
              chatMessages.add(message);
          }
      }
      if (chatMessages.isEmpty()) {
          return Collections.emptyList();
      }
      // Order follows each message's seq, not its list position; the sort is stable, so equal seq
      // values keep their input order.
      Collections.sort(chatMessages, Comparator.comparingInt(PlatformDialogueMemoryVO::getSeq));

      List<DialogueTurn> allTurns = new ArrayList<>();
      PlatformDialogueMemoryVO pendingUser = null;
      for (PlatformDialogueMemoryVO message : chatMessages) {
          String role = trimOrEmpty(message.getRole()).toLowerCase(Locale.ROOT);
          // Each user message waits for the next assistant reply. A second user message first
          // closes the waiting one with empty reply text; assistant messages with nobody waiting,
          // and other roles, are skipped. Example: user1, assistant1, user2, user3, assistant3
          // yields (user1, assistant1), (user2, empty), (user3, assistant3).
          if ("user".equals(role)) {
              if (pendingUser != null) {
                  allTurns.add(DialogueTurn.fromPair(pendingUser, null));
              }
              pendingUser = message;
          } else if ("assistant".equals(role) && pendingUser != null) {
              allTurns.add(DialogueTurn.fromPair(pendingUser, message));
              pendingUser = null;
          }
      }
      if (pendingUser != null) {
          allTurns.add(DialogueTurn.fromPair(pendingUser, null));
      }
      if (allTurns.isEmpty()) {
          return Collections.emptyList();
      }

      // With that example and maxCount 2, from is 3 - 2 = 1, so the last two turns are kept and
      // renumbered 1 and 2; query ordinals in selectRelevant refer to these numbers.
      int from = Math.max(0, allTurns.size() - maxCount);
      List<DialogueTurn> result = new ArrayList<>();
      for (int index = from; index < allTurns.size(); index++) {
          result.add(allTurns.get(index).withSeq(result.size() + 1));
      }
      return result;
  }

  public static String trimOrEmpty(String value) {
      return value == null ? "" : value.trim();
  }

  /**
   * An ordinal matching a turn's seq returns just that turn; an ordinal with no such turn falls
   * through to term scoring.
   */
  public static List<DialogueTurn> selectRelevant(
            List<DialogueTurn> turns, String query, int maxCount) {
      if (turns == null || turns.isEmpty() || maxCount <= 0) {
          return Collections.emptyList();
      }
      int requestedTurn = parseTurnNumber(query);
      if (requestedTurn > 0) {
          for (DialogueTurn turn : turns) {
              if (turn.getSeq() == requestedTurn) {
                  return Collections.singletonList(turn);
              }
          }
      }
      Set<String> queryTerms = extractTerms(query);
      List<ScoredTurn> scored = new ArrayList<>();
      for (DialogueTurn turn : turns) {
          int score = countCommon(queryTerms, extractTerms(turn.getFullText()));
          if (score > 0) {
              scored.add(new ScoredTurn(turn, score));
          }
      }
      // When no turn shares a term, including when the query yields no terms, the last maxCount
      // turns are returned.
      if (scored.isEmpty()) {
          int from = Math.max(0, turns.size() - maxCount);
          return new ArrayList<>(turns.subList(from, turns.size()));
      }
      // Higher score comes first, with ties going to the higher seq. With maxCount 2 and scores
      // seq1=2, seq2=3, seq3=2, the order is seq2, seq3, seq1, so seq2 and seq3 are kept.
      Collections.sort(
              scored,
              (left, right) -> {
                  int scoreCompare =
                          Integer.compare(
                                  ScoredTurn.getScore(right), ScoredTurn.getScore(left));
                  if (scoreCompare != 0) {
                      return scoreCompare;
                  }
                  return Integer.compare(
                          ScoredTurn.getTurn(right).getSeq(), ScoredTurn.getTurn(left)
                                  .getSeq());
              });
      List<DialogueTurn> selected = new ArrayList<>();
      for (ScoredTurn item : scored) {
          selected.add(ScoredTurn.getTurn(item));
          if (selected.size() >= maxCount) {
              break;
          }
      }
      // Restores chronological order after ranking.
      Collections.sort(selected, Comparator.comparingInt(DialogueTurn::getSeq));
      return selected;
  }

  /**
   * Lowercasing makes ASCII terms case-insensitive. A 4-character CJK run adds itself plus 3
   * two-character and 2 three-character pieces. The set drops repeats, so a repeated word does not
   * raise a score.
   */
  public static Set<String> extractTerms(String text) {
      String lowerText = trimOrEmpty(text).toLowerCase(Locale.ROOT);
      if (lowerText.isEmpty()) {
          return Collections.emptySet();
      }
      Set<String> terms = new HashSet<>();
      Matcher wordMatcher = wordPattern.matcher(lowerText);
      while (wordMatcher.find()) {
          terms.add(wordMatcher.group());
      }
      Matcher cjkMatcher = cjkPattern.matcher(lowerText);
      while (cjkMatcher.find()) {
          String block = cjkMatcher.group();
          terms.add(block);
          // Add every 2- and 3-character substring of the block
          for (int size = 2; size <= 3; size++) {
              for (int start = 0; start + size <= block.length(); start++) {
                  terms.add(block.substring(start, start + size));
              }
          }
      }
      return terms;
  }

  /**
   * Only '\n' becomes a space. Longer text is cut to maxLength - 1 characters, trimmed and given a
   * one-character ellipsis, so 200 characters with maxLength 180 become at most 179 characters
   * plus the ellipsis.
   */
  public static String truncate(String text, int maxLength) {
      String value = trimOrEmpty(text).replace('\n', ' ');
      if (value.length() <= maxLength) {
          return value;
      }
      return value.substring(0, Math.max(0, maxLength - 1)).trim() + "…";
  }

  public static int digitValue(Map<Character, Integer> digits, char value) {
      Integer digit = digits.get(value);
      return digit == null ? -1 : digit;
  }

  /**
   * The turn is immutable. The constructor trims both texts and maps null to empty, so the getters
   * never return null.
   */
  public static final class DialogueTurn {
      public final String userText;
      public final String assistantText;
      public final int seq;
      public final long createdAt;

      public DialogueTurn(String userText, String assistantText,
                long createdAt, int seq) {
          this.userText = normalize(userText);
          this.assistantText = normalize(assistantText);
          this.createdAt = createdAt;
          this.seq = seq;
      }

      public String getFullText() {
          return userText + " " + assistantText;
      }

      /**
       * The user argument must be non-null. The timestamp is the reply's when there is one. Seq is
       * 0 until buildRecentTurns renumbers the turn through withSeq.
       */
      public static DialogueTurn fromPair(
              PlatformDialogueMemoryVO user, PlatformDialogueMemoryVO assistant) {
          long createdAt =
                  assistant == null ? user.getCreatedAt() : assistant.getCreatedAt();
          return new DialogueTurn(
                  user.getContent(), assistant == null ? "" : assistant.getContent(), createdAt, 0);
      }

      public DialogueTurn withSeq(int newSeq) {
          return new DialogueTurn(userText, assistantText, createdAt, newSeq);
      }

      public String getUserText() {
          return userText;
      }

      public String getAssistantText() {
          return assistantText;
      }

      public int getSeq() {
          return seq;
      }

      public long getCreatedAt() {
          return createdAt;
      }
  }

  /**
   * ScoredTurn is created only for turns with a positive score; its static getters serve the
   * ranking comparator.
   */
  public static final class ScoredTurn {
      public final DialogueTurn turn;
      public final int score;

      public ScoredTurn(DialogueTurn turn, int score) {
          this.turn = turn;
          this.score = score;
      }

      public static int getScore(ScoredTurn scored) {
          return scored.score;
      }

      public static DialogueTurn getTurn(ScoredTurn scored) {
          return scored.turn;
      }
  }
}
