package rs.lib.util

object StringArrayUtils {
    /** The items separated by ", ", for logs. */
    @JvmStatic
    fun join(items: Array<out String>): String = items.joinToString(", ")
}
