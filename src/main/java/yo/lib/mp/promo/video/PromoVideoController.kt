/*
 * Rotates through promo video screens on a window and sets up the promo locale beforehand.
 * Construction picks the city for ru, posts a main-thread task that renames the current location,
 * and applies that city's locale. start shows the first video, and each showNextVideo cancels the
 * one playing before showing the next.
 */
package yo.lib.mp.promo.video

import rs.core.App
import yo.core.location.LocationSelector
import yo.lib.mp.model.YoModel
import yo.lib.mp.promo.PromoCities
import yo.lib.mp.window.YoWindow

class PromoVideoController(win: YoWindow) {
    val window: YoWindow = win

    private val intervalMs: Long = 5000
    /**
     * With a single entry, every showNextVideo shows the same VillagePromo again.
     */
    private val videos: Array<PromoVideoScreen> = arrayOf(VillagePromo(this))
    private var currentVideo: PromoVideoScreen? = null
    private var nextIndex = 0

    /**
     * Assigned synchronously in init, so screens can read it before the posted location change or
     * the locale load completes.
     */
    var locale: PromoCities.CityInfo

    init {
        val location = win.sceneModel.location
        val city = PromoCities.findCity("ru")
        App.mainThread.postTask {
            applyLocation(location, city)
        }

        locale = city

        PromoCities.setLocale(city) {
            doNothing()
        }
    }

    fun start() {
        showNextVideo()
    }

    fun showNextVideo() {
        currentVideo?.cancel()
        // Wraps the index. With one video, the first call shows index 0 and leaves nextIndex at 1,
        // and the next call resets it to 0.
        if (nextIndex == videos.size) nextIndex = 0
        val video = videos[nextIndex]
        video.onShow()
        currentVideo = video
        nextIndex++
    }

    private fun applyLocation(
        location: LocationSelector,
        city: PromoCities.CityInfo
    ) {
        checkNotNull(location.getMainInfo()).let {
            val info = it
            // Reads names directly, without the default table, so a city lacking key 10 makes
            // checkNotNull throw; for ru this is Будапешт.
            info.placeName = checkNotNull(city.names["10"])
            info.apply()

            val locationManager = YoModel.locationManager
            // Same invalidate-then-commit pair that PromoVideoScreen uses after renaming the
            // place.
            locationManager.invalidate()
            locationManager.commit()
        }
    }

    private fun doNothing() {
    }
}
