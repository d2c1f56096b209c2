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
import yo.host.LoadedHostTest

/**
 * The ongoing notification as the host load starts it through its controller: posted on its
 * channel for the home, first without weather, then updated with the home's current temperature.
 */
class OngoingNotificationHostRun : LoadedHostTest() {
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun temperature(): String {
        val notification = checkNotNull(shadowOf(manager).getNotification(OngoingNotificationController.notificationId))
        val view = notification.contentView.apply(app, FrameLayout(app))
        return view.requireViewById<TextView>(R.id.temperature).text.toString()
    }

    @Test
    fun theNotificationShowsTheHomesTemperatureOnceItsWeatherIsIn() {
        val posted = checkNotNull(shadowOf(manager).getNotification(OngoingNotificationController.notificationId))
        assertEquals(OngoingNotificationController.NOTIFICATION_PRIMARY_CHANNEL_ID, posted.channelId)
        assertFalse(temperature().contains('°'))
        waitFor(60) { temperature().contains('°') }
    }
}
