/*
 * Turns a location's provider settings into display text for a weather-source row. buildTitle
 * describes the current-weather source and prefers a station summary when one is set. buildSummary
 * joins that title with the forecast provider as "current / forecast". Both return a new
 * SpannableStringBuilder on each call and read cityInfo at call time, so later changes to it show
 * on the next call.
 */
package yo.weather.ui.mp

import android.text.SpannableStringBuilder
import rs.core.locale.LocalizedStrings
import yo.core.location.LocationInfo
import yo.core.weather.WeatherManager
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

/**
 * Формирует локализованные подписи погодных провайдеров локации.
 */
class LocationLabelFormatter(
    private val cityInfo: LocationInfo,
) {
    /**
     * A null id means no explicit provider and shows the translated "Default"; an id that
     * WeatherManager cannot name yields an empty string rather than null.
     */
    private fun formatLabel(current: String?) =
        if (current == null) LocalizedStrings.translate("Default")
        else (WeatherManager.getProviderName(current) ?: "")

    fun buildTitle(): CharSequence {
        val builder = SpannableStringBuilder()
        val current = cityInfo.serverInfo.providerFor("current")
        val localized = cityInfo.stationInfo
        if (localized != null) {
            builder.append(StationsInfoSummaryUtil.buildStationSummary(localized))
        } else {
            builder.append(formatLabel(current))
        }
        return builder
    }

    fun buildSummary(): CharSequence {
        val builder = SpannableStringBuilder()
        val current = cityInfo.serverInfo.providerFor("current")
        val forecast = cityInfo.serverInfo.providerFor("forecast")
        // The summary collapses to a single "Default" only when all three sources are unset; with
        // current null, no station and forecast "x", it reads "Default / " plus the name for "x".
        if (current == null && forecast == null && cityInfo.stationInfo == null) {
            builder.append(LocalizedStrings.translate("Default"))
        } else {
            builder.append(buildTitle())
            builder.append(" / ")
            builder.append(formatLabel(forecast))
        }
        return builder
    }
}
