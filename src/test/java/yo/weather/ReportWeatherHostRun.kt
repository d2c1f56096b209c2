package yo.weather

import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import yo.core.weather.WeatherManager
import yo.host.ui.landscape.MainScreenHostTest

/**
 * The weather report dialog, opened from the main screen's report button: the weather picked there
 * is sent to the server (the local stand-in accepts it) and kept as the reported weather.
 */
class ReportWeatherHostRun : MainScreenHostTest() {
    /** WorkManager's test instance; its driver stands in for the device meeting the constraints. */
    override fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun thePickedWeatherIsSentToTheServer() {
        // The screen's report button (ReportWeatherButton) asks the main screen for the dialog.
        startMainScreen().panelController.showReportWeather()
        settle { (main.supportFragmentManager.findFragmentByTag("send_weather_dialog") as DialogFragment?)?.dialog?.isShowing == true }
        val dialog = (main.supportFragmentManager.findFragmentByTag("send_weather_dialog") as DialogFragment).dialog as AlertDialog
        val list: ListView = checkNotNull(dialog.listView)
        val rain = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Rain" }
        list.performItemClick(list.getChildAt(rain), rain, list.adapter.getItemId(rain))
        assertEquals("rain", WeatherManager.reportedWeatherId)

        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosForUniqueWork("SendWeatherWorker").get().single().id
        val driver = checkNotNull(WorkManagerTestInitHelper.getTestDriver(app))
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        waitFor { work.getWorkInfoById(id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(id).get()!!.state)
    }
}
