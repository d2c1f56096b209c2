package yo.notification.ongoing

import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.core.location.LocationInfoLoadTask
import yo.core.location.ServerLocationInfoRequest
import yo.host.LoadedHostTest
import yo.lib.mp.model.YoModel

/**
 * The ongoing notification as the host load starts it through its controller: posted on its
 * channel for the home, first without weather, then updated with the home's current temperature;
 * its updater keeps to its schedule (the server's answer names a station the request did not ask
 * for), and a new home brings that place's weather.
 */
class OngoingNotificationHostRun : LoadedHostTest() {
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun text(id: Int): String {
        val notification = checkNotNull(shadowOf(manager).getNotification(OngoingNotificationController.notificationId))
        val view = notification.contentView.apply(app, FrameLayout(app))
        return view.requireViewById<TextView>(id).text.toString()
    }

    private fun temperature() = text(R.id.temperature)

    @Test
    fun theNotificationShowsTheHomesTemperatureOnceItsWeatherIsIn() {
        val posted = checkNotNull(shadowOf(manager).getNotification(OngoingNotificationController.notificationId))
        assertEquals(OngoingNotificationController.NOTIFICATION_PRIMARY_CHANNEL_ID, posted.channelId)
        assertFalse(temperature().contains('°'))
        waitFor(60) { temperature().contains('°') }
        val london = temperature()
        // The updater's loop guard throws on the main thread within 20 s of requests sent at once.
        val end = System.currentTimeMillis() + 20_000
        waitFor(30) { System.currentTimeMillis() > end }

        val prague = LocationInfoLoadTask(ServerLocationInfoRequest("gn:3067696")).apply { start() }
        waitFor { prague.isFinished }
        YoModel.locationManager.homeLocationId = "gn:3067696"
        YoModel.locationManager.apply()
        waitFor(60) { text(R.id.top).contains("Prague") && temperature().contains('°') && temperature() != london }
        val after = System.currentTimeMillis() + 20_000
        waitFor(30) { System.currentTimeMillis() > after }
    }
}
