/*
 * Before each test the default time zone is set to GMT+9 and two places are registered, Tokyo at
 * 9:00 and New York at -5:00; after it, the zone, unit system, home id and location infos are put
 * back. The device time test builds AdvancedSettings directly. The others open SettingsActivity
 * with Robolectric and follow the intents it starts into UnitsSettingsActivity or the subscription
 * offer. Helpers wait for the preference fragment and pick list values through their dialog,
 * idling the paused looper between steps.
 */
package yo.mp.ui.settings

import android.app.Application
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.android.controller.ActivityController
import rs.core.Platform
import rs.core.unit.UnitSystems
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.loadedRemoteConfig
import yo.lib.mp.model.options.UiOptions
import yo.test.idle
import yo.test.waitFor
import yo.ui.settings.CustomListPreference
import yo.ui.settings.UnitsSettingsActivity
import yo.ui.subscription.SubscriptionNavigator
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel
import yo.ui.settings.core.SwitchItem

/**
 * The settings screens: the advanced screen offers the device time for the home only where it is
 * the home's time; the units screen, opened from the settings as the app opens it, sets the
 * model's unit system; a free user can't hide the links bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdvancedSettingsTest {
    /**
     * Read when JUnit creates the instance for each test, so tearDown puts back the values from
     * before that test.
     */
    private val deviceZone = TimeZone.getDefault()
    private val unitSystem = UnitSystems.getCurrentSystem().id

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // A loaded remote config that holds no keys.
        YoModel.remoteConfig = loadedRemoteConfig()
        // Matches Tokyo's 9:00 offset and not New York's -5:00, which is what splits the two cases
        // below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"))
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"gn:1850147","name":"Tokyo","latitude":"35.61","longitude":"139.58","e_time_zone":"9:00"}}""")))
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"gn:5128581","name":"New York","latitude":"40.71","longitude":"-74.01","e_time_zone":"-5:00"}}""")))
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(deviceZone)
        UnitSystems.setCurrentSystem(unitSystem)
        YoModel.locationManager.homeLocationId = null
        LocationInfos.reset()
    }

    /**
     * The home is set before a fresh AdvancedSettings builds, so buildSettings reads this home on
     * each call.
     */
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
        // Outside the zone the switch is both disabled and shown off.
        assertFalse(elsewhere.isEnabled)
        assertFalse(elsewhere.checked.value)
    }

    /** The screen's preferences once the model has loaded and the activity made its fragment. */
    private fun preferences(activity: androidx.fragment.app.FragmentActivity): PreferenceFragmentCompat {
        // waitFor polls until the activity holds the fragment, so a fragment added after setup is
        // still found.
        waitFor { activity.supportFragmentManager.fragments.any { it is PreferenceFragmentCompat } }
        return activity.supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
    }

    /** Settings as the main screen opens them; the licence reads the billing state YoModel.start hands it (unpaid). */
    private fun openSettings(): ActivityController<SettingsActivity> {
        YoModel.licenseManager.billingModel = YoModel.billingModel
        return Robolectric.buildActivity(SettingsActivity::class.java).setup()
    }

    /** Picks a value as the user does: the list opens in its dialog and an entry is tapped. */
    private fun choose(screen: PreferenceFragmentCompat, key: String, value: String) {
        val list = checkNotNull(screen.findPreference<CustomListPreference>(key))
        list.performClick()
        // Runs the queued work so the list's dialog fragment exists before it is looked up.
        idle()
        val dialog = screen.parentFragmentManager.fragments.first { it is DialogFragment } as DialogFragment
        val listView = (dialog.dialog as AlertDialog).listView
        // The value must be one of entryValues; its position there is the row tapped.
        val index = list.entryValues.indexOf(value)
        listView.performItemClick(listView.adapter.getView(index, null, listView), index, index.toLong())
        // Lets the value change and its listeners run before the caller asserts.
        idle()
    }

    @Test
    fun unitSystemChosenInSettingsBecomesTheModelsAndIsSaved() {
        val options = YoModel.options
        // loadTask can be null, in which case only the waitFor runs; the options must be loaded so
        // the choice below is written to them.
        options.loadTask?.start()
        waitFor { options.isLoaded() }
        val settingsController = openSettings()
        val settings = settingsController.get()
        val unitsItem = checkNotNull(preferences(settings).findPreference<Preference>("units"))
        val before = unitsItem.summary.toString()
        unitsItem.performClick()
        // The click starts a separate activity; its intent is used to build the units screen as
        // the app would.
        val intent = checkNotNull(shadowOf(settings).nextStartedActivity)
        assertEquals(UnitsSettingsActivity::class.java.name, intent.component?.className)

        val units = preferences(Robolectric.buildActivity(UnitsSettingsActivity::class.java, intent).setup().get())
        // Picks whichever of metric and us is not current, so the choice always changes the
        // system: from metric, the target is us.
        val target = if (UnitSystems.getCurrentSystem().id == "metric") "us" else "metric"
        choose(units, "unit_system", target)
        assertEquals(target, UnitSystems.getCurrentSystem().id)
        assertEquals(UnitSystems.requireSystem(target).getAspectValue("temperature"),
            checkNotNull(units.findPreference<CustomListPreference>("temperature")).value)
        assertEquals(target, options.toJson()["unitSystem"]?.jsonObject?.get("selected")?.jsonPrimitive?.content)

        // Changing one unit leaves the preset: the custom system keeps the preset's other units.
        val wind = UnitSystems.requireSystem(target).getAspectValue("wind_speed")
        // A temperature unlike the preset's (for example, target metric gives f), so the system
        // must become custom.
        val otherTemperature = if (target == "metric") "f" else "c"
        choose(units, "temperature", otherTemperature)
        assertEquals("custom", UnitSystems.getCurrentSystem().id)
        assertEquals("custom", checkNotNull(units.findPreference<CustomListPreference>("unit_system")).value)
        assertEquals(otherTemperature, UnitSystems.getCurrentSystem().getAspectValue("temperature"))
        assertEquals(wind, UnitSystems.getCurrentSystem().getAspectValue("wind_speed"))

        // Back on the settings, the units row tells the units now in use.
        settingsController.pause().resume()
        idle()
        assertEquals(UnitSystems.getUnitsDescription(), unitsItem.summary.toString())
        assertFalse(unitsItem.summary.toString() == before)
    }

    @Test
    fun aFreeUserCannotHideTheLinksBarAndIsOfferedTheFullVersion() {
        assertTrue(YoModel.licenseManager.isFree)
        val settings = openSettings().get()
        val linksBar = checkNotNull(preferences(settings).findPreference<SwitchPreferenceCompat>("show_copyright_bar"))
        assertTrue(linksBar.isChecked)
        // The click is refused for a free user: the switch and UiOptions stay on, and the
        // subscription screen is started instead.
        linksBar.performClick()
        idle()
        assertTrue(linksBar.isChecked)
        assertTrue(UiOptions.toShowCopyrightBar)
        val offer = checkNotNull(shadowOf(settings).nextStartedActivity)
        // filterEquals compares action, data, type, component and categories, not extras.
        assertTrue(offer.filterEquals(SubscriptionNavigator.getSubscriptionIntent(settings, 0)))
    }
}
