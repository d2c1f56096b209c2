package yo.nativeland.shared

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.task.Task2
import yo.lib.gl.landscape.oriental.OrientalLandscape
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeFactory
import yo.lib.mp.gl.landscape.nativeland.sky.SkyLandscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.nativeland.NativeLandscapeTestBase
import yo.nativeland.airport.AirportLandscape
import yo.nativeland.americana.AmericanaLandscape
import yo.nativeland.classic.ClassicLandscape
import yo.nativeland.ocean.OceanLandscape
import yo.nativeland.seaside.SeasideLandscape
import yo.nativeland.station.StationLandscape
import yo.nativeland.town.NativeLandTown
import yo.nativeland.valley.ValleyLandscape
import yo.nativeland.village.VillageLandscape

/**
 * Each landscape built into the app, from its id: the model's load gives it an info with its
 * manifest, and the window's landscape load (its info synced, the registry's builder for the id)
 * makes its class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class NativeLandRegistryTest : NativeLandscapeTestBase() {
    private fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
        assertTrue("task did not finish", task.isFinished)
    }

    @Test
    fun eachBuiltInLandscapeIsListedWithAnInfoAndTheWindowsLoadMakesItsClass() {
        run(checkNotNull(LandscapeRepository().loadTask))
        NativeLandRegistry.registerParts(context)
        val classes = mapOf("village" to ClassicLandscape::class, "village2" to VillageLandscape::class,
            "town" to NativeLandTown::class, "seaside" to SeasideLandscape::class, "airport" to AirportLandscape::class,
            "oriental" to OrientalLandscape::class, "valley" to ValleyLandscape::class, "americana" to AmericanaLandscape::class,
            "station" to StationLandscape::class, "ocean" to OceanLandscape::class, "sky" to SkyLandscape::class)
        for (id in NativeLandscapeIds.IDS) {
            assertTrue(id, LandscapeInfoCollection.get(id).hasManifest)
            // The landscape load's steps (LandscapeLoadTask): its copy of the info syncs to the main
            // info, then the registry's builder for the id makes the landscape. The preload after
            // them reads the landscape's art, which the repository does not hold.
            val info = LandscapeInfo(id)
            run(info.syncToMainInfo())
            assertTrue(id, checkNotNull(info.manifest.name).isNotEmpty())
            val landscape = checkNotNull(context.landscapePart.getBuilder(id)) { id }() as Landscape
            assertEquals(id, classes[NativeLandscapeIds.findShortId(id)], landscape::class)
        }
    }

    @Test
    fun aLandscapeWhoseArtFailsToLoadIsShownWithoutThoseParts() {
        run(checkNotNull(LandscapeRepository().loadTask))
        NativeLandRegistry.registerParts(context)
        // Every built-in landscape: the parts whose own load failed and a book's parts whose page
        // didn't come stay out, and are disposed without what they never built.
        for (id in NativeLandscapeIds.IDS) {
            // The window's load: the appdata server has none of the landscapes' files.
            val task = LandscapeFactory.createLandscape(context, id)
            run(task)
            val landscape = task.landscape
            YoStage.instance.addChild(landscape)
            landscape.setViewSize(480, 800)
            landscape.attach()
            landscape.setPlay(true)
            idle()
            assertTrue(id, landscape.isAttached())
            landscape.dispose()
        }
    }
}
