/*
 * Loads the cached current-weather record for one location and picks a single alert out of its
 * alert report, then marks that alert as read. load starts a WeatherCacheLoadTask for a "current"
 * request, and its finish callback runs onRecordLoaded. That callback publishes the whole report
 * through alertsEvent, the provider name through subtitleEvent and the matching alert through
 * alert. Once onDispose has set disposed, a task that finishes later changes nothing.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.task.TaskEvent
import rs.lib.mp.ui.UiViewModel
import yo.core.weather.WeatherManager
import yo.core.weather.alert.WeatherAlert
import yo.core.weather.alert.WeatherAlertSet
import yo.core.weather.cache.CurrentWeatherEntry
import yo.core.weather.cache.WeatherCacheLoadTask

class AlertDetailsViewModel() : UiViewModel() {
    private val alertsChanged = FunctionSignal<WeatherAlertSet?>()
    private val subtitle = Observable<String?>(null)
    val subtitleEvent get() = subtitle
    val title = LocalizedStrings.translate("Weather Alerts")
    val alertsEvent get() = alertsChanged
    private var abstractId: String? = null
    private var alertId: String? = null
    private var disposed = false
    var alert: WeatherAlert? = null
        private set

    private fun onRecordLoaded(alertId: String, event: TaskEvent) {
        val record = (event.task as WeatherCacheLoadTask).record
        // The record is read before the disposed check, but nothing is published after disposal.
        if (disposed) return
        // The subtitle is cleared first so that a missing record or report leaves no stale
        // provider name.
        subtitle.value = null
        if (record == null) {
            CrashReporter.reportException(IllegalStateException("record is null"))
            return
        }
        val alertReport = (record as CurrentWeatherEntry).getAlertReport()
        // alert becomes null when the report is null or holds no alert with this id.
        alert = alertReport?.alerts?.find { it.id == alertId }
        // The report is fired even when null, so listeners are told of an empty result too.
        alertsChanged.fire(alertReport)
        if (alertReport == null) {
            CrashReporter.reportException(IllegalStateException("alertReport is null"))
            return
        }
        subtitle.value = alertReport.provider?.name
        val providerSettings = WeatherManager.providerSettings
        // Returns when the report has no alert with this id. subtitle has
        // already been set by then.
        val currentAlert = alert ?: return
        val alertUserInfo = providerSettings.getOrAddAlert(currentAlert)
        alertUserInfo.setRead(true)
        alertUserInfo.fireChange()
        providerSettings.flush()
    }

    override fun onDispose() {
        disposed = true
    }

    /**
     * The lambda captures the alertId parameter, not the field, so a task that finishes late still
     * looks for the id it was started with.
     */
    fun load(abstractId: String, alertId: String) {
        this.abstractId = abstractId
        this.alertId = alertId
        val request = WeatherManager.createWeatherRequest(abstractId, "current")
        val task = WeatherCacheLoadTask(request)
        task.onFinishCallbackFun = {
            onRecordLoaded(alertId, it)
        }
        task.start()
    }
}
