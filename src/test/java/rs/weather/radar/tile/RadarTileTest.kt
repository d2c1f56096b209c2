/*
 * Tests the radar tile parts that need no network: the shared TileCacheImpl, keyed by tile params
 * and reset by capabilities time; TileScaler and TileImageUtils, which move tiles between zoom
 * levels; the TileRequestQueue's hand-off of a finished request; and RadarTileTimes building a
 * timeline. Images are real PNGs made with Bitmap under native graphics mode, so pixel colours can
 * be read back after scaling or stitching. The cache is a singleton, so setUp clears it, and the
 * cache test moves the init time far from any value other tests may leave behind.
 */
package rs.weather.radar.tile

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.core.time.TimeUtil
import rs.weather.radar.request.TileRequestQueue
import rs.weather.radar.tile.repository.TileCacheImpl
import rs.weather.radar.tile.repository.TileData
import rs.weather.radar.tile.repository.TileScaler
import rs.weather.radar.tile.request.ParamsTileRequest
import rs.weather.radar.tile.utils.TileImageUtils
import yo.lib.mp.model.radar.TimesData

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarTileTest {
    /**
     * One fixed moment, so params built in a test compare equal on time.
     */
    private val moment = TimeMoment(1_700_000_000_000L)

    @Before
    fun setUp() {
        TileCacheImpl.clearCacheAndCancelTimer()
    }

    /**
     * Builds a w by h ARGB PNG with each pixel taken from color(x, y). PNG is lossless, so decoded
     * pixels compare equal to the colour constants.
     */
    private fun png(w: Int, h: Int, color: (Int, Int) -> Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) for (x in 0 until w) bmp.setPixel(x, y, color(x, y))
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Decodes the whole image on each call and reads one pixel.
     */
    private fun pixel(bytes: ByteArray, x: Int, y: Int): Int = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(x, y)

    /** Red, green / blue, white quadrants. */
    private val quadrants = png(256, 256) { x, y ->
        if (y < 128) (if (x < 128) Color.RED else Color.GREEN) else (if (x < 128) Color.BLUE else Color.WHITE)
    }

    @Test
    fun cacheKeepsLayersAndTimesApartAndExpiresAfterTheKeepTime() {
        // Same x, y, zoom and moment; only the layer differs.
        val eu = TileParams(3, 5, 6, moment, RadarApi.FORECA_EU_RADAR)
        val na = TileParams(3, 5, 6, moment, RadarApi.FORECA_NA_RADAR)
        // A capabilities time far from any earlier one (another test's) starts the cache afresh.
        TileCacheImpl.setKeepTime(600_000)
        TileCacheImpl.setInitTime(2_000_000_000_000L)
        val tile = TileData(eu, byteArrayOf(1))
        TileCacheImpl.put(tile)

        // A new TimeMoment with the same millis finds the tile, so lookup goes by value.
        assertSame(tile, TileCacheImpl.get(TileParams(3, 5, 6, TimeMoment(moment.timeMillis), RadarApi.FORECA_EU_RADAR)))
        assertNull(TileCacheImpl.get(na))
        // 600 000 ms later is a different key, so the lookup misses.
        assertNull(TileCacheImpl.get(TileParams(3, 5, 6, TimeMoment(moment.timeMillis + 600_000), RadarApi.FORECA_EU_RADAR)))

        // A new capabilities time within the keep time keeps the tiles; a later one drops them.
        TileCacheImpl.setInitTime(2_000_000_300_000L)
        assertSame(tile, TileCacheImpl.get(eu))
        assertEquals(2_000_000_000_000L, TileCacheImpl.getInitTime())
        // 700 000 ms after the init time is past the keep time, so the cache is dropped and this
        // time becomes the new init time.
        TileCacheImpl.setInitTime(2_000_000_700_000L)
        assertNull(TileCacheImpl.get(eu))
        assertEquals(2_000_000_700_000L, TileCacheImpl.getInitTime())
    }

    @Test
    fun deeperZoomTilesAreCutFromTheParentAndParentsStitchedFromChildren() {
        val scaler = TileScaler()
        val parent = TileParams(3, 2, 4, moment, RadarApi.FORECA_EU_RADAR)
        // Going from parent (3, 2) at zoom 4 to zoom 5 doubles the coordinates: x 6 to 7 and y 4
        // to 5, listed by x first.
        val children = TileScaler.splitIntoChildren(parent, 5)
        assertEquals(listOf(6 to 4, 6 to 5, 7 to 4, 7 to 5), children.map { it.x to it.y })
        // children[2] is (7, 4); halving gives back the parent (3, 2) at zoom 4.
        assertEquals(parent, scaler.paramsAtZoom(children[2], 4))

        // x=7, y=4 at zoom 5 is the top-right quarter of the parent, scaled up to a full tile.
        val cut = scaler.scaleTile(children[2], TileData(parent, quadrants))
        // Both samples, near opposite corners, are green, so the whole cut tile comes from the
        // top-right quarter.
        assertEquals(Color.GREEN, pixel(cut.data, 10, 10))
        assertEquals(Color.GREEN, pixel(cut.data, 245, 245))

        val colors = mapOf((6 to 4) to Color.RED, (7 to 4) to Color.GREEN, (6 to 5) to Color.BLUE, (7 to 5) to Color.WHITE)
        // Each child is a solid colour. Stitching places (6, 4) top-left, (7, 4) top-right, (6, 5)
        // bottom-left and (7, 5) bottom-right, and the samples at 64 and 192 read one pixel from
        // each place.
        val stitched = TileImageUtils.stitchTiles(children.map { c -> TileData(c, png(256, 256) { _, _ -> colors.getValue(c.x to c.y) }) })
        assertEquals(Color.RED, pixel(stitched, 64, 64))
        assertEquals(Color.GREEN, pixel(stitched, 192, 64))
        assertEquals(Color.BLUE, pixel(stitched, 64, 192))
        assertEquals(Color.WHITE, pixel(stitched, 192, 192))
    }

    @Test
    fun queueRunsTheRequestOffTheCallerAndHandsItOverFinished() {
        val queue = TileRequestQueue()
        val done = CountDownLatch(1)
        var handed: ParamsTileRequest? = null
        var ranOn: Thread? = null
        queue.listener = object : TileRequestQueue.RequestListener {
            override fun onRequestReady(request: ParamsTileRequest) {
                handed = request
                done.countDown()
            }
        }
        // execute records its thread and completes the request itself by setting data and success
        // and firing onFinishSignal. The test expects finished to be true by the time the listener
        // receives the request.
        val request = object : ParamsTileRequest(TileParams(1, 1, 4, moment, RadarApi.FORECA_EU_RADAR)) {
            override fun execute() {
                ranOn = Thread.currentThread()
                data = byteArrayOf(7)
                success = true
                onFinishSignal.fire()
            }
        }
        queue.scheduleRequest(request)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertSame(request, handed)
        assertTrue(request.finished)
        assertNotNull(ranOn)
        // execute ran on a thread other than the one that scheduled it.
        assertNotSame(Thread.currentThread(), ranOn)
    }

    @Test
    fun precipTimelineListsTheCurrentFrameOnceBeforeAGapOverThreeHours() {
        // The two entries are four hours apart, more than the three-hour gap named in the test.
        // Both come back once each, in order, as parsed millis.
        val times = listOf("2024-05-01T12:00:00.000Z", "2024-05-01T16:00:00.000Z")
        val list = RadarTileTimes.buildTimes(RadarApi.FORECA_PRECIP_FORECAST_15MIN, TimesData(times, 0))
        assertEquals(times.map { TimeUtil.parseTimestamp(it) }, list.map { it.timeMillis })
    }
}
