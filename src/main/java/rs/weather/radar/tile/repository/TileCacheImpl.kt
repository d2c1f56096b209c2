/*
 * Singleton cache of tiles, keyed by a string built from each tile's coordinates, zoom, time
 * moment and layers. setKeepTime and setInitTime define how long the cached tiles stay valid.
 * clearWhenExpired starts a timer that empties the whole cache when that window ends, and
 * cancelClear stops it. removeMatching snapshots the keys and deletes matching entries on a
 * background task, while get, put and remove act directly on the shared map.
 */
package rs.weather.radar.tile.repository

import kotlinx.coroutines.CoroutineScope
import rs.core.App
import rs.core.collection.CacheMap
import rs.core.event.ObjectEventListener
import rs.core.task.CoroutineTask
import rs.core.time.RsTimer
import rs.weather.radar.tile.TileParams
import rs.weather.radar.utils.RadarLog

object TileCacheImpl : TileCache {
    private val cache = CacheMap()

    private var keepTime: Long = 0L
    /**
     * Start of the current validity window; 0 means no window has been set yet.
     */
    private var initTime: Long = 0
    private var timer: RsTimer? = null
    private val timerListener: ObjectEventListener<RsTimer> = object : ObjectEventListener<RsTimer> {
        override fun onEvent(aTimer: RsTimer) {
            clearCacheAndCancelTimer()
        }
    }

    /**
     * Runs in the given coroutine scope rather than on the caller's thread. It removes each
     * snapshotted key whose entry still exists and satisfies the condition, then logs how many
     * were removed.
     */
    private class RemoveMatchingTask(
        private val set: Set<Any>,
        private val condition: Condition,
        m: CoroutineScope
    ) : CoroutineTask(m) {
        override fun doRun() {
            var j = 0
            for (i in set) {
                // The entry may have been removed since the snapshot was taken, hence the null
                // check.
                val data = cache[i] as TileData?
                if (data != null && condition.matches(data)) {
                    remove(data.tileParams)
                    j++
                }
            }
            RadarLog.info("TileCacheImpl", "removed $j items")
        }
    }

    fun interface Condition {
        fun matches(tileData: TileData): Boolean
    }

    override fun get(params: TileParams): TileData? =
        cache[buildKey(params)] as TileData?

    override fun remove(tileParams: TileParams) {
        cache.remove(buildKey(tileParams))
    }

    override fun put(tileData: TileData) {
        cache[buildKey(tileData.tileParams)] = tileData
    }

    fun setKeepTime(time: Long) {
        RadarLog.debug("TileCacheImpl", "setTileCacheKeepTime: ${time / 1000}")
        keepTime = time
    }

    fun setInitTime(aInitTime: Long) {
        RadarLog.debug("TileCacheImpl", "setInitTime: initTime=$aInitTime, prev=${initTime}")
        if (initTime != 0L) {
            // Example: with keepTime 600000, a stored initTime of 1000000 and a new time of
            // 1300000, the difference of 300000 is below 600000, so the cached tiles and the old
            // initTime are kept.
            val isValid = aInitTime - initTime < keepTime
            RadarLog.debug("TileCacheImpl", "setInitTime: cache valid=$isValid")
            if (isValid) return
            clearCacheAndCancelTimer()
        }
        // Reached on the first call, or after a clear when the new time falls outside the window.
        initTime = aInitTime
    }

    fun getInitTime(): Long = initTime

    fun clearWhenExpired() {
        val excess = App.getTime() - initTime
        // Remaining lifetime: with keepTime 600000 and initTime 200000 ms ago, the timer fires
        // after 400000 ms.
        var forMS = keepTime - excess
        if (forMS <= 0) {
            RadarLog.debug("TileCacheImpl", "clearWhenExpired: clearing now ...")
            clearCacheAndCancelTimer()
        } else {
            // Before the init time the full keep time is waited
            if (excess <= 0) forMS = keepTime
            RadarLog.debug("TileCacheImpl", "clearWhenExpired: clear after ${forMS / 1000} sec")
            timer = RsTimer(forMS, 1).also { newTimer ->
                newTimer.tickEvent.addListener(timerListener)
                newTimer.start()
            }
        }
    }

    fun cancelClear() {
        RadarLog.debug("TileCacheImpl", "cancelClear")
        timer?.also { aTimer ->
            RadarLog.debug("TileCacheImpl", "cancelClear: stopping timer")
            aTimer.stop()
            aTimer.tickEvent.removeListener(timerListener)
            timer = null
        }
    }

    /**
     * Also serves as the timer's tick handler, so the timer is stopped and detached the first time
     * it ticks.
     */
    fun clearCacheAndCancelTimer() {
        val cacheCopy = cache
        RadarLog.debug("TileCacheImpl", "clearCacheAndCancelTimer: items=${cacheCopy.size()}")
        cancelClear()
        cacheCopy.clear()
    }

    fun removeMatching(condition: Condition) {
        // The keys are copied so the task iterates a fixed set while the cache keeps changing; an
        // empty cache starts no task.
        val keys = HashSet(cache.keys())
        if (keys.isEmpty()) return

        RemoveMatchingTask(keys, condition, App.getTaskScope()).start()
    }

    @JvmStatic
    fun buildKey(tileParams: TileParams): String {
        val x = tileParams.x
        val y = tileParams.y
        val zoom = tileParams.zoom
        val timeMoment = tileParams.timeMoment
        val baseLayer = tileParams.api.baseLayer.layerId
        val layer = tileParams.api.layerId
        val sb: StringBuilder = StringBuilder(64).append(x).append("_").append(y).append("_")
            .append(zoom).append("_").append(timeMoment).append("_").append(baseLayer).append("_")
            .append(layer)
        return sb.toString()
    }
}
