package rs.core.util

class TextUtil {
    companion object {
        @JvmStatic fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()

        /**
         * True for text in a script that writes a word in one character (Chinese, Japanese,
         * Korean), where a one-character search term makes sense.
         */
        @JvmStatic
        fun allowsShortTerm(s: String): Boolean = s.any {
            when (Character.UnicodeScript.of(it.code)) {
                Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA,
                Character.UnicodeScript.HANGUL -> true
                else -> false
            }
        }

        /** A location id as the map knows it: digits only, e.g. "2643743". */
        @JvmStatic fun isMapId(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' }

        @JvmStatic fun formatNumber(n: Int): String = StringUtil.formatNumber(n)
        @JvmStatic fun indent(s: String): String = StringUtil.indent(s)
        @JvmStatic fun formatText(s: String): String = indent(s)
    }
}
