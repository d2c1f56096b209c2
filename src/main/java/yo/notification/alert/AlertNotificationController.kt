/*
 * Posts at most one severe-weather notification, under id 34, for the home location's alert
 * report. start() selects the home location and subscribes both to its alert event and to provider
 * alert-settings changes; each of these calls checkHomeAlerts2. That method first forgets or
 * cancels the alert still on screen, then picks a qualifying alert, marks it notified in the
 * provider settings and hands it to showNotification. currentAlert is the state shared between
 * runs, and start() must run before any check because it initializes location.
 */
package yo.notification.alert

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import rs.core.Platform
import rs.core.android.isNotificationGroupingSupported
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.lib.android.util.NotificationUtil
import rs.lib.android.util.PendingIntents
import yo.activity.ActivityIntents
import yo.app.R
import yo.core.location.LocationSelector
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherSeverity
import yo.core.weather.alert.WeatherAlert
import yo.core.weather.alert.WeatherAlertSet
import yo.host.model.options.HostOptions2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.AndroidImages
import yo.lib.widget.utils.RemoteViewHelper
import yo.notification.NotificationTheme

class AlertNotificationController {
    /**
     * Resolved from Platform on every access rather than stored.
     */
    val context: Context
        get() = Platform.getContext()

    val notificationManager: NotificationManager by lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }


    private lateinit var location: LocationSelector

    /**
     * Alert behind the notification now on screen; it is null once that notification is gone or
     * dropped.
     */
    private var currentAlert: WeatherAlert? = null

    private fun onAlertInfoChange() {
        checkHomeAlerts2()
    }

    private fun onHomeAlertReportChange(alertReport: WeatherAlertSet?) {
        checkHomeAlerts2()
    }

    private fun checkHomeAlerts2() {
        // Nothing happens, not even a cancel, while alerts are disabled or the location manager is
        // not ready.
        if (!HostOptions2.alerts.isEnabled || !YoModel.locationManager.isReady()) return
        val hasNotification = hasAlertNotification()
        if (!hasNotification) {
            // the notification is not shown any more - forget the current alert
            currentAlert = null
        }

        if (currentAlert != null) {
            val currentInfo = WeatherManager.providerSettings.getAlert(currentAlert!!.id)
            // The shown alert is dropped if it has expired or its stored info says it was read; a
            // missing info record alone does not drop it.
            val drop = currentAlert!!.isExpired()
                       || currentInfo != null && currentInfo.getRead()

            if (drop) {
                notificationManager.cancel(34)
                currentAlert = null
            }
        }

        val alertReport = location.weatherLocation.getAlert()
        log("checkHomeAlerts(), alertReport...\n$alertReport")

        // if nothing to show, leave it blank
        if (alertReport == null || alertReport.sortedAlerts.isEmpty()) {
            notificationManager.cancel(34)
            return
        }

        // if no alerts with high enough severity - return
        val severity = "severe"
        var alert: WeatherAlert? = null
        // Every candidate is checked and each match overwrites the previous one, so the last match
        // in sortedAlerts order is the one shown.
        for (candidate in alertReport.sortedAlerts) {
            val info = WeatherManager.providerSettings.getAlert(candidate.id)

            val sendIt =
                WeatherSeverity.compareSeverityNames(candidate.severity, severity) >= 0
                && !candidate.isExpired()
                && (info == null || !info.getRead())
                && (info == null || !info.getNotified())

            if (sendIt) {
                alert = candidate
            }
        }

        if (alert == null) {
            // The alert shown stays until it expires or is read.
            if (currentAlert == null) notificationManager.cancel(34)
            return
        }

        // If the alert's own icon key has no drawable, the generic icon for its severity is used.
        val iconRes = AndroidImages.getOrNull(alert.iconKey) ?: AndroidImages.get(WeatherSeverity.iconFor(alert.severity))
        // getOrAddAlert creates the info record when none exists, so the notified flag can be set
        // even for an alert seen here for the first time.
        val info = WeatherManager.providerSettings.getOrAddAlert(alert)
        info.setNotified(true)

        currentAlert = alert
        showNotification(alert.title, alert.summary, iconRes)
    }

    private fun hasAlertNotification(): Boolean {
        // activeNotifications lists only notifications posted by this app, so id 34 is unambiguous
        // here.
        val notifications = notificationManager.activeNotifications
        var hasNotification = false

        for (statusBarNotification in notifications) {
            if (statusBarNotification.id == 34) {
                hasNotification = true
                break
            }
        }
        return hasNotification
    }


    private fun showNotification(title: String, summary: String?, iconRes: Int) {
        log("AlertNotificationController", "showNotification: $title, $summary")

        val builder = NotificationCompat.Builder(context, "alerts")
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Tapping removes the notification, so the next check finds it gone and clears
        // currentAlert.
        builder.setAutoCancel(true)

        // The channel is registered on every post under the same id the builder uses, so it exists
        // before notify is called.
        NotificationUtil.createChannel(context, "alerts", LocalizedStrings.translate("Severe weather alerts"), null, NotificationManager.IMPORTANCE_DEFAULT)
        builder.setChannelId("alerts")

        builder.setSmallIcon(iconRes)

        if (isNotificationGroupingSupported) {
            builder.setGroup("alert")
            builder.setGroupSummary(true)
        }

        val layoutId = R.layout.alert_notification
        val rv = RemoteViews(context.packageName, layoutId)

        val theme = NotificationTheme.of(HostOptions2.theme)
        theme.colorPrimary?.let { color ->
            RemoteViewHelper.setBackgroundColor(rv, R.id.background, color.toInt())
        }

        rv.setTextViewText(R.id.top, title)

        theme.colorSecondary?.let { color ->
            rv.setTextColor(R.id.top, color.toInt())
        }

        val intent = ActivityIntents.createMainIntent(context)
        intent.addCategory("alert_notification")
        // The tap intent carries the selector's active location id under the extra
        // alertLocationId.
        intent.putExtra("alertLocationId", location.getActiveId())

        // With request code 39 and FLAG_UPDATE_CURRENT, a later post updates the extras of the
        // existing pending intent instead of adding a new one.
        val pendingIntent = PendingIntents.createActivityPendingIntent(context, 39, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(pendingIntent)

        rv.setTextViewText(R.id.bottom, summary)
        theme.colorTertiary?.let { color ->
            rv.setTextColor(R.id.bottom, color.toInt())
        }
        // The custom layout is set together with the standard title, text and big-text style.
        builder.setContent(rv)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))

        val notification = builder.build()
        notificationManager.notify(34, notification)

        Analytics.sendEvent("alert_notification", null)
    }

    fun start() {
        // Throws IllegalStateException on a TV, before any listener is registered.
        check(!DeviceInfo.isTv())

        location = LocationSelector(YoModel.locationManager, "alertsNotification")
        // Selection is asynchronous, so the check at the end of start() may see no report yet;
        // later reports arrive through the alert event subscribed below.
        location.selectLocationAsync("#home")
        location.weatherLocation.getAlertEvent().add {
            onHomeAlertReportChange(it as WeatherAlertSet?)
        }
        WeatherManager.providerSettings.changeEvent.add {
            onAlertInfoChange()
        }

        checkHomeAlerts2()
    }

    companion object {
    }
}
