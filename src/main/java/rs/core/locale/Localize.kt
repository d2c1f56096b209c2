package rs.core.locale

/** This key's text in the current locale. */
fun String.localize(): String = LocalizedStrings.translate(this)

fun String.translate(): String = LocalizedStrings.translate(this)
