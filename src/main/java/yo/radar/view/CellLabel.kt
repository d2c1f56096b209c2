/*
 * Pairs a label and an active flag with a timestamp and a float value.
 */
package yo.radar.view

class CellLabel(
    var label: String,
    var active: Boolean,
    val timestamp: Long,
    val value: Float
)
