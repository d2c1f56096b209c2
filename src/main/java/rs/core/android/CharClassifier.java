/*
 * Tests single chars against two regexes that the static block builds once. Each method turns the
 * char into a one-character string and reports whether its pattern matches anywhere in it. The CJK
 * pattern's ranges cover every kana range, so any char that isKanaChar accepts, isCjkChar accepts
 * too.
 */
package rs.core.android;

import kotlin.text.RegexOption;
import kotlin.text.Regex;

public final class CharClassifier {
   public static final CharClassifier instance = new CharClassifier();
   private static final Regex kanaPattern;
   private static final Regex cjkPattern;

   static {
      RegexOption option;
      kanaPattern = new Regex("[\\u3040-\\u30ff\\u31f0-\\u31ff\\uff66-\\uff9f]+", option = RegexOption.IGNORE_CASE);
      cjkPattern = new Regex("[\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff\\u3040-\\u30ff\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff\\uff66-\\uff9f\\u3131-\\uD79D]+", option);
   }

   private CharClassifier() {
   }

   public final boolean isCjkChar(char ch) {
      return cjkPattern.containsMatchIn(String.valueOf(ch));
   }

   public final boolean isKanaChar(char ch) {
      return kanaPattern.containsMatchIn(String.valueOf(ch));
   }
}
