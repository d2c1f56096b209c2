package yo.host.worker

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rs.core.net.NetworkState
import rs.core.time.TimeUtil
import yo.core.location.LocationInfoLoadTask
import yo.core.location.LocationInfos
import yo.core.location.ServerLocationInfoRequest
import yo.core.options.GeneralOptions
import yo.core.weather.WeatherManager
import yo.host.LoadedHostTest
import yo.lib.mp.model.YoModel
import yo.notification.rain.CheckAlarmReceiver as RainAlarm
import yo.notification.temperatureleap.CheckAlarmReceiver as LeapAlarm
import java.time.Duration

/**
 * The workers as WorkManager runs them, enqueued by the program's own calls: each waits for the
 * loaded host and ends as its code says (success, failure, retry). The notification checks start
 * from their alarms at the hour each runs (the home's clock is set to it): a weather answer whose
 * place digest is newer brings a landscape the home lacked; a leap comes for Calgary's days and not
 * for London's; rain for Bergen and not for Calgary.
 */
class BackgroundWorkHostRun : LoadedHostTest() {
    private val work get() = WorkManager.getInstance(app)

    /** WorkManager's test instance; its driver stands in for the device meeting the constraints. */
    override fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Runs the unique work once its constraints and delay are met; its state after the run. */
    private fun run(name: String): WorkInfo {
        val id = work.getWorkInfosForUniqueWork(name).get().single().id
        val driver = checkNotNull(WorkManagerTestInitHelper.getTestDriver(app))
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        waitFor { work.getWorkInfoById(id).get()!!.let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
        return work.getWorkInfoById(id).get()!!
    }

    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Makes the place home (its info loaded as the search loads it) with its clock at the hour. */
    private fun home(id: String, hour: Int) {
        if (LocationInfos.find(id) == null) LocationInfoLoadTask(ServerLocationInfoRequest(id)).apply { start(); waitFor { isFinished } }
        YoModel.locationManager.homeLocationId = id
        YoModel.locationManager.apply()
        val utc = System.currentTimeMillis() % 86_400_000L / 3_600_000f
        LocationInfos.get(id).serverInfo.timeZone = ((hour + 0.5f - utc) % 24 + 36) % 24 - 12
    }

    /** Fires the alarm the controller set with this receiver and runs the work chain it enqueues. */
    private fun fire(receiver: Class<*>, chain: String) {
        val before = work.getWorkInfosForUniqueWork(chain).get().map { it.id }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        alarms.last { shadowOf(it.operation).savedIntent.component?.className == receiver.name }.operation!!.send()
        val driver = checkNotNull(WorkManagerTestInitHelper.getTestDriver(app))
        waitFor(60) {
            val infos = work.getWorkInfosForUniqueWork(chain).get().filter { it.id !in before }
            infos.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { runCatching { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) } }
            infos.isNotEmpty() && infos.all { it.state.isFinished }
        }
        idle()
    }

    /** Runs the home's periodic weather download as WorkManager does once the cached weather expired. */
    private fun downloadHomeWeather() {
        checkNotNull(WeatherManager.cache.findRecord(WeatherManager.createWeatherRequest(HOME, "current"), false)).expireAgeSec = 0
        val id = work.getWorkInfosForUniqueWork(WeatherDownloadWorker.buildWorkName("#home", "current")).get().single().id
        checkNotNull(WorkManagerTestInitHelper.getTestDriver(app)).apply { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        idle()
    }

    private fun idle() {
        val end = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > end }
    }

    @Test
    fun workersSucceedFailAndRetryAsTheirCodeSays() {
        // The start purged the place the user removed, and went on to schedule the work below.
        assertNull(LocationInfos.find(REMOVED))
        // A place the server knows: its info is downloaded and kept.
        DownloadLocationInfoWorker.enqueue("gn:3067696", "test")
        assertEquals(WorkInfo.State.SUCCEEDED, run("gn:3067696").state)
        assertNotNull(LocationInfos.find("gn:3067696"))
        // A place the server does not know: the download fails, and so does the work.
        DownloadLocationInfoWorker.enqueue("gn:1", "test")
        assertEquals(WorkInfo.State.FAILED, run("gn:1").state)
        // A weather report made offline waits for the network: the work is retried later.
        NetworkState.setOffline(true)
        try {
            ReportWeatherWorker.enqueue(app, ObservedWeather().apply {
                weather = "rain"
                utcObserved = TimeUtil.currentTime()
                holdForMillis = 30 * 60_000L
                latitude = 51.51
                longitude = -0.13
            })
            val report = run("SendWeatherWorker")
            assertEquals(WorkInfo.State.ENQUEUED, report.state)
            assertEquals(1, report.runAttemptCount)
        } finally {
            NetworkState.setOffline(false)
        }

        // The home's landscapes as stored before the server added one: the home's weather download
        // names a newer digest, the place is loaded again and the new landscape notified; then no more.
        assertEquals(WorkInfo.State.SUCCEEDED, run(HOME).state)
        val london = LocationInfos.get(HOME).serverInfo
        london.landscapeItems = london.landscapeItems!!.take(1).toTypedArray()
        london.digest = "older"
        downloadHomeWeather()
        waitFor { !work.getWorkInfosForUniqueWork(HOME).get().single().state.isFinished }
        run(HOME)
        // The thumbnail's loader hands its result over after a short delay of the looper's clock.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); shadowOf(notifications).getNotification(31) != null }
        notifications.cancelAll()
        downloadHomeWeather()
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosForUniqueWork(HOME).get().single().state)
        assertNull(shadowOf(notifications).getNotification(31))

        GeneralOptions.lastTemperatureLeapCheckGmt = System.currentTimeMillis() - 2 * 86_400_000L
        home(HOME, 14)
        fire(LeapAlarm::class.java, "temperature_change_check")
        // London's days differ by a few degrees: no leap. Calgary's by some 14: the leap is notified.
        assertNull(shadowOf(notifications).getNotification(33))
        GeneralOptions.lastTemperatureLeapCheckGmt = System.currentTimeMillis() - 2 * 86_400_000L
        home("gn:5913490", 14)
        fire(LeapAlarm::class.java, "temperature_change_check")
        assertNotNull(shadowOf(notifications).getNotification(33))

        // The morning rain check: rain all day in Bergen is announced, Calgary's dry day is not.
        GeneralOptions.lastRainCheckGmt = System.currentTimeMillis() - 2 * 86_400_000L
        home("gn:3161732", 8)
        fire(RainAlarm::class.java, "rain_check")
        assertNotNull(shadowOf(notifications).getNotification(32))
        notifications.cancelAll()
        GeneralOptions.lastRainCheckGmt = System.currentTimeMillis() - 2 * 86_400_000L
        home("gn:5913490", 8)
        fire(RainAlarm::class.java, "rain_check")
        assertNull(shadowOf(notifications).getNotification(32))
    }
}
