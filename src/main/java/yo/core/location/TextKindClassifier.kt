package yo.core.location

import rs.core.util.TextUtil

/**
 * Callers receive only 1 or 2; no other value is returned.
 */
object TextKindClassifier {
    // 1 for a map id, 2 for any other text
    fun classify(text: String): Int =
        if (TextUtil.isMapId(text)) 1 else 2
}
