/*
 * Loads the cached current-weather record for a location and publishes its whole alert report,
 * then marks every alert that has not expired as read. loadAlerts starts a WeatherCacheLoadTask
 * for a "current" request, and its finish callback runs onRecordLoaded. That callback fires
 * alertsEvent, sets subtitleEvent to the provider name, and updates the provider settings. After
 * onDispose, a late callback returns without publishing anything.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.task.TaskEvent
import rs.lib.mp.ui.UiViewModel
import yo.core.weather.WeatherManager
import yo.core.weather.alert.WeatherAlertSet
import yo.core.weather.cache.CurrentWeatherEntry
import yo.core.weather.cache.WeatherCacheLoadTask

class AlertsViewModel : UiViewModel() {
    private val alertsChanged = FunctionSignal<WeatherAlertSet?>()
    private val subtitle = Observable<String?>(null)
    val subtitleEvent get() = subtitle
    val title = LocalizedStrings.translate("Weather Alerts")
    val alertsEvent get() = alertsChanged
    private var abstractId: String? = null
    private var disposed = false

    private fun onRecordLoaded(event: TaskEvent) {
        val record = (event.task as WeatherCacheLoadTask).record
        if (disposed) return
        subtitle.value = null
        if (record == null) {
            CrashReporter.reportException(IllegalStateException("record is null"))
            return
        }
        val alertReport = (record as CurrentWeatherEntry).getAlertReport()
        // The report is fired even when null so that listeners can clear the list.
        alertsChanged.fire(alertReport)
        if (alertReport == null) {
            CrashReporter.reportException(IllegalStateException("alertReport is null"))
            return
        }
        subtitle.value = alertReport.provider?.name
        val providerSettings = WeatherManager.providerSettings
        for (alert in alertReport.alerts) {
            // Expired alerts are skipped and keep their read state.
            if (alert.isExpired()) continue
            val alertUserInfo = providerSettings.getOrAddAlert(alert)
            alertUserInfo.setRead(true)
            alertUserInfo.fireChange()
        }
        // Flush runs once per load, even when the report has no alerts.
        providerSettings.flush()
    }

    override fun onDispose() {
        disposed = true
    }

    fun loadAlerts(abstractId: String) {
        this.abstractId = abstractId
        val request = WeatherManager.createWeatherRequest(abstractId, "current")
        val task = WeatherCacheLoadTask(request)
        task.onFinishCallbackFun = {
            onRecordLoaded(it)
        }
        task.start()
    }
}
