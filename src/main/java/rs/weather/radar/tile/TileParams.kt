/*
 * Identifies a radar tile by its tile key, time moment and API, and carries a mutable highRes
 * flag. The secondary constructors either copy another instance, including highRes, or build the
 * key from x, y and zoom.
 */
package rs.weather.radar.tile

open class TileParams(
    val base: TileKey,
    val timeMoment: TimeMoment,
    val api: RadarApi
) {
    var highRes: Boolean = false

    constructor(params: TileParams) : this(
        base = TileKey(params.x, params.y, params.zoom),
        timeMoment = params.timeMoment,
        api = params.api
    ) {
        this.highRes = params.highRes
    }

    constructor(
        x: Int,
        y: Int,
        zoom: Int,
        currentTimeMoment: TimeMoment,
        api: RadarApi
    ) : this(
        base = TileKey(x, y, zoom),
        timeMoment = currentTimeMoment,
        api = api
    )

    val x: Int
        get() = base.tileX
    val y: Int
        get() = base.tileY
    val zoom: Int
        get() = base.zoom

    /**
     * Equality ignores api and highRes, so params for the same tile and time match across layers.
     * hashCode uses only base, which stays consistent with this equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TileParams) return false
        return base == other.base && timeMoment == other.timeMoment
    }

    override fun hashCode(): Int {
        // Delegate hash to the base key
        return base.hashCode()
    }

    override fun toString(): String {
        return "$base, period=${timeMoment.formatted}, highRes=$highRes, layerId=${api.layerId}"
    }

}
