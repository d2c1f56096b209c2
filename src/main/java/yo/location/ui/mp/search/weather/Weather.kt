/*
 * Immutable snapshot of one location's formatted temperature, icon index and cache updated flag.
 */
package yo.location.ui.mp.search.weather

data class Weather(
    val temperature: String,
    val iconIndex: Int,
    val isUpdated: Boolean
)
