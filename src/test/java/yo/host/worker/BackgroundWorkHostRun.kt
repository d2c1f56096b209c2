package yo.host.worker

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import rs.core.net.NetworkState
import rs.core.time.TimeUtil
import yo.core.location.LocationInfos
import yo.host.LoadedHostTest

/**
 * The workers as WorkManager runs them, enqueued by the program's own calls: each waits for the
 * loaded host and ends as its code says (success, failure, retry).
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

    @Test
    fun workersSucceedFailAndRetryAsTheirCodeSays() {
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
    }
}
