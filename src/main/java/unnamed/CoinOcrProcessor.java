/*
 * Turns OCR text from a cropped screen region into up to two coin amounts. preprocess crops the
 * bitmap with the region the profile returns for the key "coin", with COIN_SPEC passed to that
 * lookup. parse normalizes the text and runs NUMBER_PATTERN over it. Each match is scaled by its
 * k, m or b suffix and formatted for display. The first two candidates fill a CoinResult, which is
 * returned only when one of their raw numbers is positive; each empty or failed step returns null
 * instead.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoinOcrProcessor extends OcrRecognizer {
   /**
    * Handed to getRegion together with the key "coin"; the constructor keeps whatever that call
    * returns in coinSpec.
    */
   public static final RegionConfig COIN_SPEC = RegionConfig.of("coin_combined", 0.800000f, 0.010000f, 0.985000f, 0.070000f);
   public static final Pattern NUMBER_PATTERN = Pattern.compile("");
   public final RegionConfig coinSpec;
   /**
    * Kept so formatCoinValue can read this profile's number-format choice for every candidate.
    */
   public final LanguageProfile engine;

   public CoinOcrProcessor(LanguageProfile engine) {
      super("DeltaCoinOcr", engine);
      this.engine = engine;
      this.coinSpec = engine.getRegion("coin", COIN_SPEC);
   }

   /**
    * Scales a parsed number by its unit suffix without regard to case: k gives thousands, m
    * millions and b billions. A null, empty or other suffix returns the value unchanged, so 2.5
    * with "K" gives 2500.0 while 2.5 with "x" stays 2.5.
    */
   public static double applySuffixMultiplier(double value, String suffix) {
      if (suffix != null && !suffix.isEmpty()) {
         String lower = suffix.toLowerCase();
         double multiplier;
         switch (lower) {
            case "b":
               multiplier = 1E9d;
               break;
            case "k":
               multiplier = 1000.0d;
               break;
            case "m":
               multiplier = 1000000.0d;
               break;
            default:
               return value;
         }

         return value * multiplier;
      } else {
         return value;
      }
   }

   /**
    * The first candidate fills the first and second slots and the second candidate fills the third
    * and fourth. In each pair the raw number and suffix go in one slot and the scaled value and
    * display text in the other. Candidates past the second are ignored, and unfilled slots keep
    * the builder defaults of 0.0 and empty strings.
    */
   public final CoinResult buildCoinResult(List<CoinCandidate> candidates) {
      CoinResult.CoinResultBuilder builder = new CoinResult.CoinResultBuilder();
      if (!candidates.isEmpty()) {
         CoinCandidate first = candidates.get(0);
         builder.setFirstValue(first.value).setFirstText(first.text).setSecondValue(first.parsedValue).setSecondText(first.displayText);
      }

      if (candidates.size() >= 2) {
         CoinCandidate second = candidates.get(1);
         builder.setThirdValue(second.value).setThirdText(second.text).setFourthValue(second.parsedValue).setFourthText(second.displayText);
      }

      CoinResult result = builder.build();
      // A result whose two raw numbers are both zero or negative is dropped, so a single candidate
      // with raw value 0 yields null.
      if (result.isValid()) {
         return result;
      } else {
         return null;
      }
   }

   /**
    * The profile picks one of two display modes. In US mode the scaled value picks its divisor by
    * size: at least 1e9 divides by 1e9, at least 1e6 by 1e6, at least 1000 by 1000, and smaller
    * values pass unchanged. For example, 2500000 takes the million branch and is formatted from
    * 2.5.
    */
   public static String formatCoinValue(double value, String suffix, LanguageProfile context) {
      if (context.useUsNumberFormat()) {
         if (value >= 1.0E9d) {
            return String.format(Locale.US, "", value / 1.0E9d);
         } else if (value >= 1000000.0d) {
            return String.format(Locale.US, "", value / 1000000.0d);
         } else {
            return value >= 1000.0d ? String.format(Locale.US, "", value / 1000.0d) : String.format(Locale.US, "", value);
         }
      } else {
         // Outside US mode a recognized suffix decides the divisor before size is looked at: b
         // divides by 1e8, and k or m by 1e4. So 3000 with suffix k is formatted from 0.3.
         if (suffix != null && !suffix.isEmpty()) {
            String lower = suffix.toLowerCase();
            switch (lower) {
               case "b":
                  return String.format("", value / 1.0E8d);
               case "k":
                  return String.format("", value / 10000.0d);
               case "m":
                  return String.format("", value / 10000.0d);
               default:
                  break;
            }
         }

         // With no recognized suffix the size decides: at least 1e8 divides by 1e8, at least 1e4
         // by 1e4, and smaller values pass unchanged. So 50000 is formatted from 5.0.
         return value >= 1.0E8d ? String.format("", value / 1.0E8d) : (value >= 10000.0d ? String.format("", value / 10000.0d) : String.format("", value));
      }
   }

   /**
    * Null becomes an empty string. Other text is lowercased with the root locale, so letters
    * compare the same under any device locale. Newlines, tabs, colons and plus signs are then
    * removed and spaces turned into @ before NUMBER_PATTERN sees the text.
    */
   public static String normalizeInput(String text) {
      if (text == null) {
         return "";
      } else {
         String lower = text.toLowerCase(Locale.ROOT);
         return lower.replace("\n", "").replace("\t", "").replace("", "").replace(":", "").replace("", ",").replace("+", "").replace("", "").replace("", "0").replace(" ", "@");
      }
   }

   /**
    * Each match supplies the digits in group 1 and the suffix in group 2, and commas are stripped
    * from the digits before parsing. Candidates keep match order, each holding the raw number, the
    * suffix, the scaled value and its display text. A null suffix group leaves the value unscaled.
    */
   public final List<CoinCandidate> parseCandidates(String text) {
      List<CoinCandidate> candidates = new ArrayList<>();
      Matcher matcher = NUMBER_PATTERN.matcher(text);

      while(matcher.find()) {
         String digits = matcher.group(1).replace(",", "").replace("", "");
         String suffix = matcher.group(2);

         // A failed parse drops only the current match; the loop still tries every later match.
         try {
            double rawValue = Double.parseDouble(digits);
            double scaledValue = applySuffixMultiplier(rawValue, suffix);
            String display = formatCoinValue(scaledValue, suffix, this.engine);
            candidates.add(new CoinCandidate(rawValue, suffix, scaledValue, display));
         } catch (NumberFormatException e) {
            // not a number; skip this match
         }
      }

      return candidates;
   }

   /**
    * Logs the raw text, then returns null for input isNullOrEmpty rejects, for text that
    * normalizes to nothing, and when no candidate parses. Otherwise it defers to buildCoinResult,
    * which can still return null.
    */
   @Override
   public CoinResult parse(String text) {
      AppLogger.info("DeltaCoinOcr", text);
      if (isNullOrEmpty(text)) {
         return null;
      } else {
         String normalized = normalizeInput(text);
         if (isNullOrEmpty(normalized)) {
            return null;
         } else {
            List<CoinCandidate> candidates = parseCandidates(normalized);
            return candidates.isEmpty() ? null : buildCoinResult(candidates);
         }
      }
   }

   /**
    * Crops the frame to coinSpec before recognition, passing getTag() along with it.
    */
   @Override
   public Bitmap preprocess(Bitmap bitmap) {
      return this.coinSpec.crop(bitmap, this.getTag());
   }

   /**
    * Logs non-empty text on a single line, with newlines turned into spaces, so OCR output that
    * produced no result can be inspected.
    */
   @Override
   public void onEmptyResult(String text) {
      if (!isNullOrEmpty(text)) {
         AppLogger.info("DeltaCoinOcr", "Coin OCR text: " + text.replace('\n', ' '));
      }

   }

   /**
    * One match: value is the raw number, text the suffix as matched, parsedValue the suffix-scaled
    * value and displayText its formatted form.
    */
   public static class CoinCandidate {
      public final double value;
      public final String text;
      public final double parsedValue;
      public final String displayText;

      public CoinCandidate(double value, String text, double parsedValue, String displayText) {
         this.value = value;
         this.text = text;
         this.parsedValue = parsedValue;
         this.displayText = displayText;
      }
   }

   /**
    * Immutable holder for two candidates spread over four slots; toString prints only the two
    * display texts, under the labels huff and triangle.
    */
   public static final class CoinResult {
      public final double firstValue;
      public final String firstText;
      public final double secondValue;
      public final String secondText;
      public final double thirdValue;
      public final String thirdText;
      public final double fourthValue;
      public final String fourthText;

      public CoinResult(CoinResultBuilder builder) {
         this.firstValue = CoinResultBuilder.getFirstValue(builder);
         this.firstText = CoinResultBuilder.getFirstText(builder);
         this.secondValue = CoinResultBuilder.getSecondValue(builder);
         this.secondText = CoinResultBuilder.getSecondText(builder);
         this.thirdValue = CoinResultBuilder.getThirdValue(builder);
         this.thirdText = CoinResultBuilder.getThirdText(builder);
         this.fourthValue = CoinResultBuilder.getFourthValue(builder);
         this.fourthText = CoinResultBuilder.getFourthText(builder);
      }

      /**
       * True when either candidate's raw number is positive; secondValue and fourthValue are not
       * consulted.
       */
      public boolean isValid() {
         return this.firstValue > 0.0d || this.thirdValue > 0.0d;
      }

      @Override
      public String toString() {
         String huff = this.secondText;
         String triangle = this.fourthText;
         return "CoinResult{huff=" + huff + ", triangle=" + triangle + "}";
      }

      /**
       * Mutable holder with chainable setters. Its getters are static and take the builder, and
       * the CoinResult constructor reads all eight fields through them.
       */
      public static class CoinResultBuilder {
         public double firstValue = 0.0d;
         public String firstText = "";
         public double secondValue = 0.0d;
         public String secondText = "";
         public double thirdValue = 0.0d;
         public String thirdText = "";
         public double fourthValue = 0.0d;
         public String fourthText = "";

         public static double getSecondValue(CoinResultBuilder builder) {
            return builder.secondValue;
         }

         public static String getSecondText(CoinResultBuilder builder) {
            return builder.secondText;
         }

         public static String getFirstText(CoinResultBuilder builder) {
            return builder.firstText;
         }

         public static double getFirstValue(CoinResultBuilder builder) {
            return builder.firstValue;
         }

         public static double getFourthValue(CoinResultBuilder builder) {
            return builder.fourthValue;
         }

         public static String getFourthText(CoinResultBuilder builder) {
            return builder.fourthText;
         }

         public static String getThirdText(CoinResultBuilder builder) {
            return builder.thirdText;
         }

         public static double getThirdValue(CoinResultBuilder builder) {
            return builder.thirdValue;
         }

         public CoinResult build() {
            return new CoinResult(this);
         }

         public CoinResultBuilder setFirstText(String firstText) {
            this.firstText = firstText;
            return this;
         }

         public CoinResultBuilder setFirstValue(double firstValue) {
            this.firstValue = firstValue;
            return this;
         }

         public CoinResultBuilder setFourthText(String fourthText) {
            this.fourthText = fourthText;
            return this;
         }

         public CoinResultBuilder setFourthValue(double fourthValue) {
            this.fourthValue = fourthValue;
            return this;
         }

         public CoinResultBuilder setSecondText(String secondText) {
            this.secondText = secondText;
            return this;
         }

         public CoinResultBuilder setSecondValue(double secondValue) {
            this.secondValue = secondValue;
            return this;
         }

         public CoinResultBuilder setThirdText(String thirdText) {
            this.thirdText = thirdText;
            return this;
         }

         public CoinResultBuilder setThirdValue(double thirdValue) {
            this.thirdValue = thirdValue;
            return this;
         }
      }
   }
}
