/*
 * Extracts a number from 1 to 8 out of text, trying strategies in turn and returning the first
 * valid hit. The primary pattern runs on the normalizeText form. Next comes a scan for eight
 * positional markers. Last, three fallback patterns compiled with flag 2,
 * Pattern.CASE_INSENSITIVE, run on the space-normalized original text. Null, blank or unmatched
 * text gives null.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextNumberParser {
   public static final Pattern primaryPattern = Pattern.compile("");
   public static final Pattern firstFallbackPattern = Pattern.compile("", 2);
   public static final Pattern secondFallbackPattern = Pattern.compile("", 2);
   public static final Pattern thirdFallbackPattern = Pattern.compile("", 2);

   /**
    * Advances the matcher until group 1 parses to a value in range, skipping matches that fail to
    * parse or fall outside 1 to 8; returns null when the matches run out.
    */
   public static Integer findFirstValidNumber(Matcher matcher) {
      while(matcher.find()) {
         Integer number = safeParseInt(matcher.group(1));
         if (isValidNumber(number)) {
            return number;
         }
      }

      return null;
   }

   /**
    * Accepts 1 through 8 inclusive; null is rejected, so 0, 9 and unparsable groups all fail.
    */
   public static boolean isValidNumber(Integer number) {
      boolean valid;
      if (number != null && number >= 1 && number <= 8) {
         valid = true;
      } else {
         valid = false;
      }

      return valid;
   }

   public static String normalizeText(String text) {
      return text.replace('\u7b2c', '\u7b2c').replace('\u540d', '\u540d').replaceAll("", "").trim();
   }

   /**
    * Turns non-breaking spaces into ordinary ones before the fallback patterns run, then trims.
    */
   public static String normalizeSpaces(String text) {
      return text.replace('\u00a0', ' ').replaceAll("", " ").replaceAll("", " ").trim();
   }

   public static Integer parseNumber(String text) {
      if (text != null && !text.trim().isEmpty()) {
         String normalized = normalizeText(text);
         Matcher matcher = primaryPattern.matcher(normalized);

         // Group 1 is read when it matched, otherwise group 2. An out-of-range number moves on to
         // the next match rather than ending the search.
         while(matcher.find()) {
            int group;
            if (matcher.group(1) != null) {
               group = 1;
            } else {
               group = 2;
            }

            Integer number = safeParseInt(matcher.group(group));
            if (isValidNumber(number)) {
               return number;
            }
         }

         String[] markers = new String[]{"", "", "", "", "", "", "", ""};
         // Markers are checked in order, and the first one found returns its position plus one, so
         // the marker at index 2 gives 3; earlier markers win over later ones.
         for (int index = 0; index < 8; ++index) {
            String marker = markers[index];
            if (normalized.contains("" + marker + "") || normalized.contains("" + marker) || normalized.contains("" + marker)) {
               return index + 1;
            }
         }

         // The fallbacks read the original text through normalizeSpaces, not the normalizeText
         // form used above.
         String spaced = normalizeSpaces(text);
         Integer result = findFirstValidNumber(firstFallbackPattern.matcher(spaced));
         if (isValidNumber(result)) {
            return result;
         }

         result = findFirstValidNumber(secondFallbackPattern.matcher(spaced));
         if (isValidNumber(result)) {
            return result;
         }

         result = findFirstValidNumber(thirdFallbackPattern.matcher(spaced));
         if (isValidNumber(result)) {
            return result;
         }
      }

      return null;
   }

   /**
    * Null, empty and non-integer text, including digits beyond int range, all give null instead of
    * throwing.
    */
   public static Integer safeParseInt(String text) {
      if (text != null && !text.isEmpty()) {
         try {
            return Integer.parseInt(text);
         } catch (NumberFormatException e) {
            return null;
         }
      } else {
         return null;
      }
   }
}
