/*
 * Small text helpers: numbered names, zero-padded numbers, tab indenting and query-string parsing.
 * Most members are aliases that delegate to createIndexedNames or formatNumber, so they give
 * identical results.
 */
package rs.core.util

import java.util.Locale

object StringUtil {
    /**
     * prefix + i for count numbers from start, e.g. ("idle_", 3, 1) gives idle_1, idle_2, idle_3.
     */
    @JvmStatic
    fun createIndexedNames(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }
    @JvmStatic fun createNames(prefix: String, count: Int, start: Int) = createIndexedNames(prefix, count, start)
    @JvmStatic fun createSequence(prefix: String, count: Int, start: Int) = createIndexedNames(prefix, count, start)
    @JvmStatic fun getStringsRange(prefix: String, count: Int, start: Int) = createIndexedNames(prefix, count, start)
    @JvmStatic fun makeNumbered(prefix: String, count: Int, start: Int) = createIndexedNames(prefix, count, start)
    @JvmStatic fun numberedNames(prefix: String, count: Int, start: Int) = createIndexedNames(prefix, count, start)

    /**
     * At least two digits, e.g. 7 gives "07" and 12 gives "12".
     */
    @JvmStatic fun formatNumber(n: Int): String = String.format(Locale.US, "%02d", n)
    /**
     * These aliases all return formatNumber's result, whose Locale.US keeps the digits ASCII under
     * any device locale; a negative number such as -5 already fills the width and stays "-5".
     */
    @JvmStatic fun formatIndex(n: Int) = formatNumber(n)
    @JvmStatic fun formatInt(n: Int) = formatNumber(n)
    @JvmStatic fun padNumber(n: Int) = formatNumber(n)
    @JvmStatic fun zeroPad(n: Int) = formatNumber(n)
    @JvmStatic fun toText(n: Int) = formatNumber(n)

    @JvmStatic fun formatBoolean(b: Boolean): String = if (b) "true" else "false"
    @JvmStatic fun fromBoolean(b: Boolean) = formatBoolean(b)

    /**
     * Returns its argument unchanged.
     */
    @JvmStatic fun format(s: String): String = s

    /**
     * Each line prefixed with a tab.
     */
    @JvmStatic fun indent(s: String): String = s.lines().joinToString("\n") { "\t" + it }

    /**
     * "a=1&b=2" as a map; a pair without '=' maps to "".
     */
    @JvmStatic
    fun parseParams(s: String?): Map<String, String> {
        // LinkedHashMap keeps the pairs in the order they appear in the text.
        val result = LinkedHashMap<String, String>()
        // Both null and "" give an empty map.
        if (s.isNullOrEmpty()) return result
        for (pair in s.split('&')) {
            // Empty pieces, as in "a=1&&b=2" or after a trailing '&', are skipped.
            if (pair.isEmpty()) continue
            // The split is at the first '=', so "a=b=c" maps a to "b=c" and "=x" maps "" to "x"; a
            // repeated key keeps its last value.
            val i = pair.indexOf('=')
            if (i < 0) result[pair] = "" else result[pair.substring(0, i)] = pair.substring(i + 1)
        }
        return result
    }
}
