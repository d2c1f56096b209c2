package yo.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import rs.lib.android.ShadowRsAndroidNative
import rs.lib.android.ShadowRsAndroidNativePhysics
import rs.lib.gl.ShadowGles20
import rs.lib.gl.ShadowGlSurfaceView
import rs.core.time.TimeUtil
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.host.LoadedHostTest
import yo.core.weather.WeatherPeriod
import yo.lib.mp.gl.landscape.cover.RainBox
import yo.lib.mp.gl.landscape.cover.SnowBox
import yo.lib.mp.model.YoModel
import yo.lib.mp.gl.landscape.nativeland.sky.SkyLandscape

/**
 * The main screen as the launcher opens it for a user whose home is London: the window's preload
 * builds the GL stage, and the program makes the landscape that the home's landscape id names (the
 * sky, chosen for it) and shows it in the screen's landscape view. Moving the time
 * bar, as a user's drag does, to the night and back to noon darkens and lightens its sky (a forecast
 * day's tap moves the window to that day), and to a
 * rainy hour of the forecast that the stand-in server gave and to a dry one starts and stops its rain;
 * at a place below freezing, chosen next (its current weather loaded), a snowy hour starts its snow.
 */
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = [ShadowGlSurfaceView::class, ShadowRsAndroidNativePhysics::class, ShadowRsAndroidNative::class, ShadowGles20::class])
class MainLandscapeHostRun : LoadedHostTest() {
    @Test
    fun theHomesLandscapeIsShownAndFollowsTheTimeBar() {
        // The home's landscape chosen as the organizer chooses it: the sky, whose art is the core textures'.
        YoModel.landscapeManager.selectLandscape(HOME, "com.yowindow.sky")
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup().get()
        var fragment: MainFragment? = null
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.dock) as? MainFragment).also { fragment = it } != null }
        val win = fragment!!.win
        // The screen is put on the stage once the landscape has loaded.
        waitFor { win.isGlThreadReady() && onGl(win) { runCatching { win.glView.screen.landscapeView().landscape.isAttached() }.getOrDefault(false) } }

        val homeLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        assertEquals("com.yowindow.sky", homeLandscapeId)
        val landscape = onGl(win) { win.glView.screen.landscapeView().landscape }
        assertTrue(landscape is SkyLandscape)
        assertEquals(homeLandscapeId, landscape.info?.id)
        // A landscape file whose manifest can't be read leaves the shown landscape in place.
        val broken = java.io.File(app.filesDir, "broken.yla").apply { writeText("") }
        val open = checkNotNull(onGl(win) { win.loadLandscape("file://" + broken.path, false) })
        waitFor { open.isFinished }
        assertTrue(landscape === onGl(win) { win.glView.screen.landscapeView().landscape })

        val context = onGl(win) { win.glView.screen.landscapeContext }
        val timeBar = onGl(win) { win.glView.screen.timeBarController.getOrCreateTimeBar() }
        fun dragTo(hours: Float) = onGl(win) { timeBar.getTimeModel().setTimeOfDayHours(hours) }
        dragTo(1f)
        waitFor { onGl(win) { context.sky.isNight() } }
        val night = onGl(win) { context.sky.color }
        dragTo(13f)
        waitFor { onGl(win) { !context.sky.isNight() } }
        assertTrue(brightness(onGl(win) { context.sky.color }) > brightness(night))
        assertFalse(onGl(win) { win.sceneModel.momentModel.clock.isLive() })
        // A tap on tomorrow's forecast day (the tile's call) moves the window to tomorrow.
        val tomorrow = onGl(win) { win.sceneModel.momentModel.clock.getLocalTimeMs() + TimeUtil.DAY }
        onGl(win) { win.glView.screen.forecastPanelController.forecastPanel.setDate(tomorrow) }
        waitFor { onGl(win) { win.sceneModel.momentModel.clock.getLocalTimeMs() } == tomorrow }

        // The stand-in's forecast for London has rainy and dry hours ahead: the landscape's rain
        // falls at the one and not at the other.
        val rain = onGl(win) { landscape.getView().getContainer().getChildByName("rainBox") as RainBox }
        waitFor { onGl(win) { win.sceneModel.location.weatherLocation.forecast.hasIntervals() } }
        val ahead = onGl(win) { win.sceneModel.location.weatherLocation.forecast.getIntervals().filter { it.startMs > System.currentTimeMillis() } }
        fun moveTo(period: WeatherPeriod) = onGl(win) { timeBar.getTimeModel().run { setGmt((period.startMs + period.endMs) / 2); notifyChanged() } }
        moveTo(ahead.first { it.weatherData.sky.precipitation.run { isRain() && !isDrizzle() } })
        waitFor { onGl(win) { rain.sheet.isVisible } }
        moveTo(ahead.first { !it.weatherData.sky.precipitation.isPrecipitating() })
        waitFor { onGl(win) { !rain.sheet.isVisible } }

        // A place below freezing all year, picked as the location search hands a pick to the window:
        // the stand-in's forecast snows there, and the landscape's snow falls at a snowy hour.
        // The sky is the stored default landscape, so the new place keeps it.
        YoModel.landscapeManager.defaultLandscapeId = "com.yowindow.sky"
        win.selectLocation(COLD, true)
        waitFor { onGl(win) { win.sceneModel.location.weatherLocation.forecast.getIntervals().any { it.weatherData.sky.precipitation.isSnow() } } }
        // Its current weather loads too, for the main screen's temperature.
        waitFor { onGl(win) { win.sceneModel.location.weatherLocation.current.hasData() } }
        val snow = onGl(win) { landscape.getView().getContainer().children.first { it is SnowBox } as SnowBox }
        moveTo(onGl(win) { win.sceneModel.location.weatherLocation.forecast.getIntervals().first { it.startMs > System.currentTimeMillis() && it.weatherData.sky.precipitation.isSnow() } })
        waitFor { onGl(win) { snow.children.first().isVisible } }
    }

    private companion object {
        /** Vostok Station, which the stand-in's places hold with its climate. */
        const val COLD = "gn:6696480"
    }

    private fun brightness(c: Int) = (c shr 16 and 0xff) + (c shr 8 and 0xff) + (c and 0xff)
}
