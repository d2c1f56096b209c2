/*
 * Builds requests that fetch one radar tile's bytes from the Foreca provider when executed.
 * createTileRequest captures a copy of the params and the formatted timestamp. The returned
 * request's execute fetches the bytes, may post-process or drop them, sets data, success and
 * finished, and then fires onFinishSignal, which is the signal TileRequestQueue waits on.
 */
package rs.weather.radar.request

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.time.TimeUtil
import rs.core.util.ThreadChecker
import rs.weather.radar.foreca.ForecaRadarProvider
import rs.weather.radar.tile.TileParams
import rs.weather.radar.tile.request.ParamsTileRequest
import rs.weather.radar.tile.utils.TileImageUtils

class TileRequestFactory(
    private val forecaClient: ForecaRadarProvider,
    var useCache: Boolean
) {
    @JvmField
    var highRes: Boolean = false

    fun createTileRequest(params: TileParams): ParamsTileRequest {
        ThreadChecker.check()
        val api = params.api
        // The timestamp is formatted once, when the request is created; TimeUtil's form already
        // ends with the UTC Z.
        val s = TimeUtil.formatTimestamp(params.timeMoment.timeMillis)
        // This is a copy, so the request keeps its own TileKey and highRes value even if the
        // caller later changes its params.
        val requestParams = TileParams(params)
        return object : ParamsTileRequest(requestParams) {
            private var forceMiss = false

            private fun isRandomMiss(): Boolean = Random.nextInt(100) < 30

            override fun execute() {
                var data = forecaClient.getTile(requestParams.x, requestParams.y, requestParams.zoom, api.layerId, s)
                // useCache and highRes are read from the factory each time execute runs, not when
                // the request is built, so changing them affects requests that are already queued.
                if (useCache && data != null && data.isNotEmpty()) {
                    data = TileImageUtils.applyHalfAlpha(data)
                }
                if (CoreConfig.testMode && forceMiss && isRandomMiss()) {
                    data = null
                }
                if (CoreConfig.testMode && highRes) {
                    data = null
                }
                this.data = data
                success = data != null && data.isNotEmpty()
                finished = true
                onFinishSignal.fire()
            }
        }
    }
}
