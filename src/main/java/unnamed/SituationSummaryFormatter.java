/*
 * Builds a multi-line text prompt from a rule's advice and an optional parsed player state, then
 * ends it with a fixed closing sentence. buildSummary writes the advice fields first, then a phase
 * line, then one labelled line for each state value that is present. It uses formatEntries to
 * render the board and bench lists. isBlank and trimOrEmpty supply the null-tolerant string checks
 * that decide which lines appear.
 */
package unnamed;

import java.util.List;

public abstract class SituationSummaryFormatter {
   /**
    * ruleAdvice must be non-null because its fields are read without a check. parsedState may be
    * null, in which case only the advice lines, a phase taken from phaseFallback and the closing
    * sentence are written.
    */
   public static String buildSummary(PreparePhaseAdvisor.Advice ruleAdvice, PlayerState parsedState, String phaseFallback) {
      StringBuilder builder = new StringBuilder();
      builder.append("");
      builder.append(ruleAdvice.rule);
      builder.append("").append(trimOrEmpty(ruleAdvice.message)).append('\n');
      if (ruleAdvice.targetLevel != null) {
         builder.append("").append(ruleAdvice.targetLevel).append('\n');
      }

      if (ruleAdvice.heroName != null && !ruleAdvice.heroName.trim().isEmpty()) {
         builder.append("").append(ruleAdvice.heroName.trim()).append('\n');
      }

      if (ruleAdvice.gold != null) {
         builder.append("").append(ruleAdvice.gold).append('\n');
      }

      String phase = "";
      // A non-blank phaseFallback wins over the parsed stage; the stage is used only when the
      // fallback is blank and a state exists, so fallback " " with stage "2-1" yields "2-1".
      if (isBlank(phaseFallback)) {
         if (parsedState != null) {
            phase = parsedState.getStage();
         }
      } else {
         phase = phaseFallback;
      }

      // getStage may return null, and isBlank covers that before trim is called.
      if (!isBlank(phase)) {
         builder.append("\u5c40\u51b5\u6458\u8981-\u9636\u6bb5\uff1a").append(phase.trim()).append('\n');
      }

      if (parsedState != null) {
         if (parsedState.getLevel() != null) {
            builder.append("\u5c40\u51b5\u6458\u8981-\u7b49\u7ea7\uff1a").append(parsedState.getLevel()).append('\n');
         }

         if (parsedState.getGold() != null) {
            builder.append("\u5c40\u51b5\u6458\u8981-\u91d1\u5e01\uff1a").append(parsedState.getGold()).append('\n');
         }

         if (parsedState.getGoldToLevel() != null) {
            builder.append("\u5c40\u51b5\u6458\u8981-\u5347\u4eba\u53e3\u9700\u8981\u91d1\u5e01\uff1a").append(parsedState.getGoldToLevel()).append('\n');
         }

         if (parsedState.getHealth() != null) {
            builder.append("").append(parsedState.getHealth()).append('\n');
         }

         // A streak count of zero is left out just like a null one, so a player with no streak
         // gets no streak line.
         if (parsedState.getWinStreak() != null && parsedState.getWinStreak() > 0) {
            builder.append("\u5c40\u51b5\u6458\u8981-\u8fde\u80dc\uff1a").append(parsedState.getWinStreak()).append('\n');
         }

         if (parsedState.getLoseStreak() != null && parsedState.getLoseStreak() > 0) {
            builder.append("\u5c40\u51b5\u6458\u8981-\u8fde\u8d25\uff1a").append(parsedState.getLoseStreak()).append('\n');
         }

         // An empty result from formatEntries means there was nothing to list, so the labelled
         // line is skipped for null, empty or all-unnamed lists.
         String board = formatEntries(parsedState.getBoardUnits());
         if (!board.isEmpty()) {
            builder.append("\u5c40\u51b5\u6458\u8981-\u573a\u4e0a\u9635\u5bb9\uff1a").append(board).append('\n');
         }

         String bench = formatEntries(parsedState.getBenchUnits());
         if (!bench.isEmpty()) {
            builder.append("\u5c40\u51b5\u6458\u8981-\u5907\u6218\u5e2d\uff1a").append(bench).append('\n');
         }
      }

      builder.append("\u73b0\u5728\u8bf7\u76f4\u63a5\u8f93\u51fa\u90a3\u4e00\u53e5\u8fd0\u8425\u63d0\u9192\uff0c\u4e0d\u8981\u4efb\u4f55\u524d\u7f00\u3002");
      return builder.toString();
   }

   /**
    * Joins the trimmed names of units, writing the separator character between them, and returns
    * "" for null or empty input. The raw list is cast to BoardUnit elements, so an element of
    * another type throws ClassCastException.
    */
   public static String formatEntries(List list) {
      if (list != null && !list.isEmpty()) {
         StringBuilder builder = new StringBuilder();
         int count = 0;

         // Lists at most eight named units.
         for (PlayerState.BoardUnit value : (List<PlayerState.BoardUnit>)list) {
            // Null entries and blank names are skipped without being counted, so they neither get
            // a separator nor use up one of the eight slots.
            if (value != null && !isBlank(value.name)) {
               count++;
               // The separator goes before every emitted unit except the first.
               if (count > 1) {
                  builder.append('\u3001');
               }

               builder.append(value.name.trim());
               // Stars outside 1 to 4, such as 0 or 5, leave the name without a star suffix.
               if (value.stars >= 1 && value.stars <= 4) {
                  builder.append('(').append(value.stars).append("");
               }

               // With ten named units, the loop breaks right after appending the eighth.
               if (count >= 8) {
                  break;
               }
            }
         }

         return builder.toString();
      } else {
         return "";
      }
   }

   /**
    * Treats whitespace-only text the same as null.
    */
   public static boolean isBlank(String value) {
      return value == null || value.trim().isEmpty();
   }

   /**
    * Maps null to "", so a null message appends nothing rather than the text "null".
    */
   public static String trimOrEmpty(String value) {
      if (value == null) {
         return "";
      }
      return value.trim();
   }
}
