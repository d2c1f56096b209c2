package rs.weather.radar.tile.request

import rs.core.event.UnitSignal

/**
 * One tile download: [execute] runs it off the main thread, sets [data], [success] and
 * [finished], then fires [onFinishSignal].
 */
abstract class TileRequest {
    @Volatile
    var data: ByteArray? = null

    @Volatile
    var success = false

    @Volatile
    var finished = false

    val isSuccess: Boolean
        get() = success

    val onFinishSignal = UnitSignal()

    abstract fun execute()
}
