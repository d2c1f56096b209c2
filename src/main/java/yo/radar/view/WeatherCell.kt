/*
 * Holds one bar cell's icon resource id, where an id of zero marks the cell blank.
 */
package yo.radar.view

class WeatherCell(
    var icon: Int,
    var visible: Boolean = true
) {
    var highlighted: Boolean = false

    fun isBlank() = icon == 0
}
