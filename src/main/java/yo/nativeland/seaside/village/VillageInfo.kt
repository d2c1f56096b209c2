/*
 * Per-house wake and sleep hours, garland flag and optional type.
 */
package yo.nativeland.seaside.village

class VillageInfo(
    private val name: String,
    val wakeTime: Float,
    val sleepTime: Float,
    val hasGarland: Boolean = false,
    val type: String? = null
)
