package rs.core.locale

/** This key's text in the current locale. */
fun String.localize(): String = LocalizedStrings.translate(this)

fun String.translate(): String = LocalizedStrings.translate(this)

object RsLocale {
    @JvmStatic fun get(key: String): String = LocalizedStrings.translate(key)

    /** Null when the current locale has no text for the key. */
    @JvmStatic fun getOrNull(key: String): String? = LocalizedStrings.lookupInCurrentLocale(key)
}
