/*
 * Callback forwarding any value it receives to the arena's onRainCloudyChange.
 */
package yo.nativeland.village

class WeatherChangeHandler(private val village: VillageArena) : (Any) -> Unit {
    override fun invoke(value: Any) {
        this.village.onRainCloudyChange(value)
    }
}
