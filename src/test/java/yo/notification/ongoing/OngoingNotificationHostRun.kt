package yo.notification.ongoing

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import database.DatabaseProvider
import yo.app.R
import yo.host.LoadedHostTest
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The ongoing notification as the host load starts it through its controller: posted on its
 * channel for the home, first without weather, then updated with the home's current temperature;
 * its updater keeps to its schedule (the server's answer names a station the request did not ask
 * for). The home is the current location, found in London, with the location permission given and
 * the device's own location service chosen (the debug option; Google's fused provider can't be had
 * here): when the device moves to Prague, its fix makes Prague home and the notification shows its weather.
 */
class OngoingNotificationHostRun : LoadedHostTest() {
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun store() {
        File(app.filesDir, "options.json").writeText("""{"debug":{"locationServiceId":"pure_android"}}""")
        DatabaseProvider.database.jsonMapQueries.replace("location", """{"homeLocationId":"$HOME","selectedId":"#home",""" +
            """"geoLocationEnabled":true,"geoLocation":{"locationId":"$HOME","latitude":"51.51","longitude":"-0.13"}}""")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** WorkManager's test instance; its driver stands in for the device meeting the constraints. */
    override fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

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

        val device = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        device.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.09
            longitude = 14.42
            accuracy = 20f
            time = System.currentTimeMillis()
        })
        // The place there is asked for by a worker, run once the network is there.
        val works = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get() }
        waitFor { works().isNotEmpty() }
        checkNotNull(WorkManagerTestInitHelper.getTestDriver(app)).setAllConstraintsMet(works().single().id)
        waitFor(60) { text(R.id.top).contains("Prague") && temperature().contains('°') && temperature() != london }
        assertEquals("gn:3067696", YoModel.locationManager.homeId)
        val after = System.currentTimeMillis() + 20_000
        waitFor(30) { System.currentTimeMillis() > after }
    }
}
