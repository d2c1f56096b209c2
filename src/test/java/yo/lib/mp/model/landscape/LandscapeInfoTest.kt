/*
 * Covers LandscapeInfo and its manifest. It tests copies synced to a main info held in
 * LandscapeInfoCollection, including which thread their change events arrive on and how often they
 * fire. It also checks an orientation transform saved to and read from the database row, manifest
 * copying, and water parsing and projection. Finally, it loads manifests from a folder, a zipped
 * file, a content URI and a missing path. The collection is a shared static registry, so each test
 * removes the info it added before finishing. The private run helper starts a task and pumps the
 * main looper until the task finishes or ten seconds pass.
 */
package yo.lib.mp.model.landscape

import database.DatabaseProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task2
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.PixiSize

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeInfoTest {
    /**
     * The copy is created, synced and listened to on a separate HandlerThread, while the main info
     * is changed from the test thread. The listener must then report the GL thread.
     */
    @Test
    fun aCopySyncedOnTheGlThreadTakesTheMainInfosChangesThere() {
        // A landscape syncs its info on the GL thread, where its view listens; the app changes the main info on the main thread.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val main = LandscapeInfo("com.yowindow.sky").apply { setManifest(LandscapeManifest()) }
        LandscapeInfoCollection.put(main)
        val gl = HandlerThread("GL").apply { start() }
        val synced = CompletableFuture<Boolean>()
        val heardOn = CompletableFuture<Thread>()
        Handler(gl.looper).post {
            // The thread controller is registered from inside the GL looper before the copy is
            // made, so the copy's sync and events are tied to that thread.
            ThreadControllers.register(HandlerThreadController(Handler(gl.looper)), gl)
            val copy = LandscapeInfo(main.id)
            copy.onChange.add { heardOn.complete(Thread.currentThread()) }
            val task = copy.syncToMainInfo()
            // The finish callback is set before start() so a quick finish is not missed.
            task.onFinishCallbackFun = { synced.complete(task.isSuccess) }
            task.start()
        }
        try {
            assertTrue(synced.get(5, TimeUnit.SECONDS))
            // Changing openCounter and calling apply() on the main info is what dispatches the
            // change to the synced copy.
            main.openCounter = 3
            main.apply()
            // This checks thread identity: the event must be delivered on the GL HandlerThread,
            // not on the thread that called apply().
            assertSame(gl, heardOn.get(5, TimeUnit.SECONDS))
        } finally {
            LandscapeInfoCollection.remove(main.id)
            // quitSafely lets messages already queued on the GL looper run before the thread ends.
            gl.quitSafely()
        }
    }

    @Test
    fun aCopySyncedTwiceHearsEachChangeOnceAndNoneOnceReleased() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val main = LandscapeInfo("com.yowindow.train").apply { setManifest(LandscapeManifest()) }
        LandscapeInfoCollection.put(main)
        val copy = LandscapeInfo(main.id)
        // Syncing twice must not subscribe twice. The count of 1 after a single apply proves the
        // second sync adds no extra listener.
        run(copy.syncToMainInfo())
        run(copy.syncToMainInfo())
        var heard = 0
        copy.onChange.add { heard++ }
        main.apply()
        // Change events are posted to the main looper, so it must be idled before heard is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, heard)
        // After release() the copy no longer hears the main info, so the second apply leaves heard
        // at 1.
        copy.release()
        main.apply()
        shadowOf(Looper.getMainLooper()).idle()
        LandscapeInfoCollection.remove(main.id)
        assertEquals(1, heard)
    }

    @Test
    fun theUsersTransformOfAnOrientationIsStoredWithTheRowAndEachApplyAnnouncesItsDelta() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val info = LandscapeInfo("/landscapes/my/1")
        LandscapeInfoCollection.put(info)
        val deltas = ArrayList<LandscapeInfoDelta>()
        info.onChange.add { deltas.add(it.delta as LandscapeInfoDelta) }

        // Only the PORTRAIT orientation gets a transform: scale 1.5 and pan (10, -4).
        info.getOrientationInfo(LandscapeInfo.PORTRAIT).transform = LandscapeTransform().apply {
            scale = 1.5f
            pan = Point2(10f, -4f)
        }
        // The first apply carries the requested delta, with manifest true and all false. The
        // second apply, with no delta requested, reports all true.
        info.requestDelta().manifest = true
        info.apply()
        info.apply()
        assertTrue(deltas[0].manifest)
        assertFalse(deltas[0].all)
        assertTrue(deltas[1].all)
        assertTrue(info.isMainInfoAvailable())

        // The row is written off the main thread; read it back into a fresh info.
        val queries = DatabaseProvider.database.landscapeQueries
        // stored() finds the first row for this landscape that has portrait data written.
        fun stored() = queries.selectAll().executeAsList().firstOrNull { it.landscapeId == info.id && it.portraitInfo != null }
        var row = stored()
        // Polls up to 50 times at 100 ms, about 5 s, because the row is written on another thread.
        for (i in 0 until 50) {
            if (row != null) break
            Thread.sleep(100)
            row = stored()
        }
        val read = LandscapeInfo(info.id)
        // checkNotNull fails here if no row appeared in time. The fresh info is then filled only
        // from that row.
        read.readRow(checkNotNull(row))
        // If the transform is missing, the failure message shows the stored portrait text.
        val transform = checkNotNull(read.getOrientationInfo(LandscapeInfo.PORTRAIT).transform) { "${row.portraitInfo}" }
        assertEquals(1.5f, transform.scale)
        assertEquals(Point2(10f, -4f), transform.pan)
        // LANDSCAPE never had a transform set, so it reads back as null.
        assertNull(read.getOrientationInfo(LandscapeInfo.LANDSCAPE).transform)
        LandscapeInfoCollection.remove(info.id)
    }

    @Test
    fun theManifestKeepsTheAuthorsAreasAndThePhotosDepthAndParallaxThroughItsText() {
        val manifest = LandscapeManifest()
        // Orientation data is set only at index 2, so the copy must return null for index 1.
        manifest.setOrientationInfo(2, LandscapeManifest.OrientationInfo().apply {
            pivot = Point2(0f, 400f)
            undisclosedSize = PixiSize(1200f, 800f)
        })
        val view = manifest.defaultView.manifest
        view.depthInfo = DepthInfo().apply { nearMeters = 5f; farMeters = 2500f }
        view.parallaxInfo = ParallaxInfo().apply { focus = 0.3f }

        val copy = manifest.copy()
        assertNull(copy.getOrientationInfo(1))
        val area = checkNotNull(copy.getOrientationInfo(2))
        assertEquals(400f, area.pivot.y)
        assertEquals(1200f, area.undisclosedSize.width)
        val copyView = copy.defaultView.manifest
        assertEquals(2500f, checkNotNull(copyView.depthInfo).farMeters)
        val parallax = checkNotNull(copyView.parallaxInfo)
        assertEquals(0.3f, parallax.focus)
        // speedRps was never set, so the copy reports the default ParallaxInfo.SPEED_RPS.
        assertEquals(ParallaxInfo.SPEED_RPS, parallax.speedRps)
    }

    @Test
    fun thePhotosWaterAimsItsCameraAtTheHorizonAndFreezesToTheIceValues() {
        // All water values arrive as strings; parsing turns them into enums and floats, and the
        // nested ice block holds the frozen wave height.
        val manifest = LandscapeManifest.parse(
            """{"name":"Lake","water":{"type":"near","flowDirectionType":"fixed","fov":"90","horizonLevel":"250",
               "waveHeight":"0.3","ice":{"waveHeight":"0.05"}}}"""
        )
        val water = checkNotNull(manifest.defaultView.manifest.water)
        assertEquals(WaterConfig.Type.NEAR, water.type)
        assertEquals(WaterConfig.FlowDirectionType.FIXED, water.flowDirectionType)

        // A 90-degree view of a picture 1000 rows high, the horizon a quarter down from its top.
        water.computeProjection(1000)
        assertEquals(1f, water.dirZ, 0.0001f)
        // The expected angle atan(0.5), about 0.4636 rad, is a ratio of rows. The horizon at row
        // 250 sits 250 rows above the centre row 500. A 90-degree view of 1000 rows has a focal
        // length of 500 rows, and 250 / 500 = 0.5.
        assertEquals(Math.atan(0.5).toFloat(), water.angleX, 0.0001f)

        // setIceParameters() changes only the clone. It takes wave height 0.05 and keeps the
        // angle, while the original keeps 0.3.
        val ice = water.clone()
        ice.setIceParameters()
        assertEquals(0.05f, ice.waveHeight)
        assertEquals(water.angleX, ice.angleX)
        assertEquals(0.3f, water.waveHeight)
    }

    @Test
    fun aLandscapeOnThisDeviceGetsItsManifestFromItsFolderOrItsFileAndACopyFollowsItsMainInfo() {
        val app = RuntimeEnvironment.getApplication()
        Platform.attachContext(app)
        // A folder under filesDir holding landscape.ywlj, whose local path is turned into a
        // landscape id.
        val dir = File(app.filesDir, "landscapes/author/1").apply { mkdirs() }
        File(dir, "landscape.ywlj").writeText("""{"name":"Garden","type":"picture"}""")
        val id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(dir.path)
        // The GL side's copy of the info brings the main info's manifest in and follows its changes.
        val copy = LandscapeInfo(id)
        // Syncing the copy is what puts the main info into the collection, which is read back just
        // below.
        val folderTask = copy.syncToMainInfo()
        run(folderTask)
        assertTrue(folderTask.isSuccess)
        val main = LandscapeInfoCollection.get(id)
        assertEquals("Garden", main.manifest.name)
        // The copy shares the main info's manifest object itself, not an equal copy.
        assertSame(main.manifest, copy.manifest)
        var copyChanged = false
        copy.onChange.add { copyChanged = true }
        // like() followed by apply() on the main info must reach the copy, both as a liked state
        // and as a change event.
        main.like()
        main.apply()
        assertTrue(copy.isLiked && copyChanged)

        val yla = File(app.filesDir, "lake.yla")
        // A zip archive with a single landscape.ywlj entry, loaded from its local path.
        ZipOutputStream(yla.outputStream()).use {
            it.putNextEntry(ZipEntry("landscape.ywlj"))
            it.write("""{"name":"Lake"}""".toByteArray())
            it.closeEntry()
        }
        val fileTask = LandscapeManifestDiskLoadTask(LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(yla.path))
        run(fileTask)
        assertEquals("Lake", fileTask.result?.name)
        // the same file opened from outside (a content url)
        val content = android.net.Uri.parse("content://downloads/document/lake.yla")
        // The shadow content resolver serves the archive's bytes for this URI, so the disk load
        // task reads the same manifest through the content URI.
        shadowOf(app.contentResolver).registerInputStream(content, yla.inputStream())
        assertEquals("Lake", LandscapeManifestDiskLoadTask(content.toString()).also { run(it) }.result?.name)

        // A path with nothing on disk: the task still finishes, but without success.
        val missing = LandscapeManifestLoadTask(LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(File(app.filesDir, "none").path))
        run(missing)
        assertFalse(missing.isSuccess)
        LandscapeInfoCollection.remove(id)
    }

    /**
     * Fails the test if the task has not finished after ten seconds. The main looper is idled each
     * round because tasks post their completion there.
     */
    private fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("task did not finish", task.isFinished)
    }
}
