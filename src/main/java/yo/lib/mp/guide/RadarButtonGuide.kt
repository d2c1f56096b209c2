/*
 * Tooltip guide for the radar button, shown only when forecast data for the selected location is
 * already cached. The constructor titles the tooltip by whether the selected location is home.
 * isFirstShowAllowed gates the first show, and onFinishing bumps the shared reminder counter on
 * timeout.
 */
package yo.lib.mp.guide

import rs.core.MathUtil
import rs.core.locale.localize
import rs.lib.mp.gl.ui.ButtonWidget
import yo.core.AppBuild
import yo.core.location.LocationInfos
import yo.core.location.LocationSelector
import yo.core.options.GeneralOptions
import yo.core.weather.WeatherManager
import yo.core.weather.cache.ForecastWeatherEntry
import yo.lib.mp.model.YoModel

class RadarButtonGuide(host: GuideController): TooltipGuide(host) {

    init {
        serviceKey = "radar_button_guide_launch"
        helpText = "radarButton"

        val lm = YoModel.locationManager
        // Throws IllegalStateException when the selected id does not resolve, so a location must
        // be selected before this guide is built.
        val info = checkNotNull(lm.resolveId(lm.selectedId))

        val locationInfo = LocationInfos.get(info)
        // Example: when the selected location is home, the title is "Radar" followed by the rain
        // line; any other location gives "Map" instead.
        val isCurrent = locationInfo.id == YoModel.locationManager.homeId

        var title = "Map".localize()
        if (isCurrent) {
            title = "Radar".localize()
        }

        tooltipTitle = title + "\n" + "See where rain and clouds are moving.".localize()
    }

    override fun getButton(): ButtonWidget {
        return screen.radarButton
    }

    override fun onFinishing() {
        super.onFinishing()
        // Only a timeout bumps the counter that isFirstShowAllowed reads.
        if (isTimedOut()) {
            GeneralOptions.radar_button_guide_remind_counter++
        }
    }

    companion object {
        fun isFirstShowAllowed(): Boolean {
            // All four checks must pass; failing any of them returns false without touching the
            // counter.
            if (AppBuild.isRadarAvailable() &&
                !GeneralOptions.isFeatureSeen("radarButton") &&
                !GeneralOptions.isFeatureSeen("radar") &&
                YoModel.remoteConfig.getBoolean("show_radar_button")) {
                // This selector exists only for the check. Its own forecast loads later, so the
                // forecast already in the weather cache for its request is read before dispose.
                val selector = LocationSelector(YoModel.locationManager, "checkForecastForRadarGuide")
                val info = checkNotNull(YoModel.locationManager.selectedId)
                selector.selectLocationAsync(info)
                val record = WeatherManager.cache.findRecord(selector.weatherLocation.forecast.createRequest(), false) as? ForecastWeatherEntry
                // A record counts only when it is present, loaded and holds at least one interval.
                val weatherLoaded = record != null && record.isLoaded && record.getIntervals().isNotEmpty()
                selector.dispose()
                // Without loaded weather, the counter stays put and false is returned. With it, a
                // passing counter gives true unchanged, and a failing counter is bumped.
                if (weatherLoaded) {
                    val mainPanelShowCounter = GeneralOptions.radar_button_guide_remind_counter
                    val mainPanelShowAllowed = MathUtil.isPowerOfTwoExceptOne(mainPanelShowCounter)
                    if (mainPanelShowAllowed) {
                        return true
                    }
                    GeneralOptions.radar_button_guide_remind_counter++
                }
            }
            return false
        }

    }
}
