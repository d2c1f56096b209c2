package yo.mp.ui.settings

import android.app.Application
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.service.Preferences
import rs.core.system.SystemInfo
import rs.core.task.Task2
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.ui.settings.core.SwitchItem

/**
 * The advanced settings screen offers the device time for the home only where it is the home's time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdvancedSettingsTest {
    private val deviceZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // A loaded remote config that holds no keys.
        YoModel.remoteConfig = YoRemoteConfig(object : Preferences {
            override fun createTask(info: SystemInfo?): Task2 = throw UnsupportedOperationException()
            override fun getTaskById(id: Long): Task2 = throw UnsupportedOperationException()
            override fun getLong3(key: String?): Long = 0L
            override fun getString3(key: String?): String? = null
            override fun hasKey(key: String?): Boolean = false
            override fun setEnabled(enabled: Boolean) {}
            override fun clear() {}
        }).also { it.isLoaded = true }
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"))
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"gn:1850147","name":"Tokyo","latitude":"35.61","longitude":"139.58","e_time_zone":"9:00"}}""")))
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"gn:5128581","name":"New York","latitude":"40.71","longitude":"-74.01","e_time_zone":"-5:00"}}""")))
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(deviceZone)
        YoModel.locationManager.homeLocationId = null
        LocationInfos.reset()
    }

    private fun deviceTimeItem(homeId: String): SwitchItem {
        YoModel.locationManager.homeLocationId = homeId
        val screen = AdvancedSettings()
        screen.buildSettings()
        return screen.getItemById("show_device_time_for_home") as SwitchItem
    }

    @Test
    fun deviceTimeIsOfferedOnlyForAHomeInTheDevicesTimeZone() {
        val inZone = deviceTimeItem("gn:1850147")
        assertTrue(inZone.isEnabled)
        assertTrue(inZone.checked.value)

        val elsewhere = deviceTimeItem("gn:5128581")
        assertFalse(elsewhere.isEnabled)
        assertFalse(elsewhere.checked.value)
    }
}
