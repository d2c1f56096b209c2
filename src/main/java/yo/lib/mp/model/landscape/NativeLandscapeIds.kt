package yo.lib.mp.model.landscape

import yo.lib.mp.model.DEFAULT_LANDSCAPE_ID

/**
 * The landscapes built into the app. Their ids share the prefix of the default landscape and end
 * in a short name, which their links use ("/l/ocean").
 */
object NativeLandscapeIds {
    private val PREFIX = DEFAULT_LANDSCAPE_ID.substringBeforeLast('.') + "."

    private val SHORT_IDS = listOf("village", "village2", "town", "seaside", "airport", "oriental", "valley", "americana", "station", "ocean", "sky")

    @JvmField
    val IDS: List<String> = SHORT_IDS.map { PREFIX + it }

    @JvmStatic
    fun isNative(id: String): Boolean = IDS.contains(id)

    /**
     * The short name of a native landscape id, or null for other ids.
     */
    @JvmStatic
    fun findShortId(id: String): String? = if (isNative(id)) id.removePrefix(PREFIX) else null
}
