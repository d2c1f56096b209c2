/*
 * Tile request tied to tile parameters; toString shows them, success, and whether data is
 * non-empty.
 */
package rs.weather.radar.tile.request

import rs.weather.radar.tile.TileParams

abstract class ParamsTileRequest (
    val tileParams: TileParams
) : TileRequest() {
    override fun toString() = "${tileParams}, success=${isSuccess}, hasData=${data?.isNotEmpty() == true}"
}
