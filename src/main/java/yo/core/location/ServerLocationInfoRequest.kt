/*
 * Describes what a location-info request asks the server for: an id, a coordinate pair, or
 * neither. It also carries the background, noCache and clientItem values that LocationInfoLoadTask
 * adds to the URL.
 */
package yo.core.location

import yo.core.AppBuild

class ServerLocationInfoRequest {
    private var valid = false
    /**
     * Флаг фоновой загрузки.
     */
    @JvmField
    var background = false

    /**
     * Флаг отмены серверного кэша.
     */
    var noCache = false
    var lat = Float.NaN
        private set
    var lon = Float.NaN
        private set
    /**
     * returns id of the location or null
     */
    var id: String? = null
        private set

    @JvmField
    var clientItem: String? = null

    init {
        // Runs for every constructor, so valid is true on any constructed request, and toString of
        // an empty request prints "valid=true".
        valid = true
    }

    constructor(abstractId: String) {
        // The resolved id loses a leading "gn " prefix, so "gn 123" becomes "123"; a result of
        // "#home" throws.
        val id = AppBuild.locationManager.resolveId(abstractId)
        this.id = id
        if (id != null && id.indexOf("gn ") == 0) {
            this.id = id.substring(3)
        }
        if (this.id == "#home") {
            throw RuntimeException("Unexpected locationId: " + this.id)
        }
    }

    /**
     * Neither id nor coordinates: the server locates the caller by its network address.
     */
    constructor()

    constructor(lat: Float, lon: Float) {
        this.lat = lat
        this.lon = lon
    }

    /**
     * Needs both values; the id and no-argument constructors leave them NaN.
     */
    fun hasCoordinates(): Boolean {
        return !java.lang.Float.isNaN(lat) && !java.lang.Float.isNaN(lon)
    }

    fun requireId(): String {
        return checkNotNull(id)
    }

    override fun toString(): String {
        val b = StringBuilder()
        val id = id
        if (id != null) {
            b.append("id=\"").append(id).append("\"")
        } else if (!java.lang.Float.isNaN(lat) || !java.lang.Float.isNaN(lon)) {
            b.append("lat=").append(lat).append(", ").append("lon=").append(lon)
        } else {
            b.append("valid=").append(valid)
        }
        return b.toString()
    }

    companion object
}
