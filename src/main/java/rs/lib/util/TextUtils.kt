/*
 * Cuts a string longer than the limit (default 10) to its first limit characters plus " ...". For
 * example, "abcdefghijkl" becomes "abcdefghij ...".
 */
package rs.lib.util

const val TEXT_LIMIT = 10

fun String.truncate(): String = truncateAt(TEXT_LIMIT)

fun String.truncateAt(limit: Int) = if (length <= limit) this else substring(0, limit) + " ..."
