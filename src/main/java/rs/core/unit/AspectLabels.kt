/*
 * Maps aspect ids to display labels through two parallel arrays matched by position.
 */
package rs.core.unit

object AspectLabels {
    @JvmField
    val ASPECT_IDS = arrayOf("temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate")
    @JvmField
    val ASPECT_NAMES = arrayOf("Temperature", "Wind speed:", "Pressure", "Display pressure for", "Distance", "Rain/Snow rate")

    @JvmStatic
    fun getAspectName(aspectId: String): String {
        // An unknown id gives index -1 and an out-of-bounds exception.
        val index = ASPECT_IDS.indexOf(aspectId)
        return ASPECT_NAMES[index]
    }
}
