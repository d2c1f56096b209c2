/*
 * Edits notification options stored in `HostOptions2`. `onCreateSettings` inflates the XML, sets
 * translated labels and hides or removes items depending on API level. `onStart` first loads
 * stored values and installs the fragment as listener, then `updateAlertPreferences` checks
 * app-wide and per-channel notification state to show alert rows and enable or disable switches.
 * Switch clicks, theme changes and `onPause` all write back through `saveOptions`, which ends with
 * `YoModel.options.save()`. On API 33+ the alert button requests `POST_NOTIFICATIONS` through
 * `PermissionUiController`, whose callback re-runs the alert check and notifies the ongoing
 * service.
 */
package yo.host.ui.options

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import rs.core.android.AndroidUtil
import rs.core.locale.LocalizedStrings
import rs.core.log

import yo.app.R
import yo.host.HostApp
import yo.host.model.options.HostOptions2
import yo.host.ui.NotificationHelpDialog
import yo.lib.mp.PermissionCallback
import yo.lib.mp.model.YoModel
import yo.lib.permission.PermissionUiController
import yo.ui.settings.BaseSettingsFragment
import yo.ui.settings.ToolbarSettingsActivity

class NotificationSettingsActivity: ToolbarSettingsActivity() {
    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return NotificationSettingsFragment()
    }

    class NotificationSettingsFragment: BaseSettingsFragment() {
        /**
         * Below API 29 the "view" item and the theme list are shown; otherwise they are hidden.
         */
        private val isLegacyApi = Build.VERSION.SDK_INT < 29
        /**
         * Maps a notification channel id (key) to the preference key it governs (value). Values
         * drive enabling, keys are passed to `isNotificationChannelEnabled`, and each value also
         * names an alert row as `"alert_" + value`. For example, channel "warnings" controls
         * preference "umbrella" and alert "alert_umbrella".
         */
        private val preferenceKeyMap: Map<String, String> = hashMapOf(
            "landscapes" to "enable_landscape_notification",
            "warnings" to "umbrella",
            "temperature_notification" to "temperature_leap",
            "alerts" to "alerts",
            "prima" to "show",
        )
        /**
         * The helper is reset in `onDestroy`.
         */
        private val permissionHelper = PermissionUiController(this)

        /**
         * Runs after the `POST_NOTIFICATIONS` request. The alerts are refreshed first, so they
         * reflect the new state whether the permission was granted or denied.
         */
        private val permissionCallback = object : PermissionCallback() {
            override fun onResult(grantResults: IntArray) {
                refreshAfterPermission(this@NotificationSettingsFragment)
                val ongoingService = HostApp.ongoingService
                if (ongoingService != null) {
                    ongoingService.onPermissionChanged()
                }
                // An empty result array means the request was cancelled, so help is shown just as
                // on denial.
                if (grantResults.isEmpty()) {
                    log("onPostNotificationPermissionCallback(), grantResults are empty")
                    openNotificationHelp(this@NotificationSettingsFragment)
                    return
                }

                // Only one permission is requested, so index 0 is its result.
                val permissionResult = grantResults[0]
                log("onPostNotificationPermissionCallback(), resultCode=${permissionResult}")
                if (permissionResult == PackageManager.PERMISSION_DENIED) {
                    openNotificationHelp(this@NotificationSettingsFragment)
                }
            }
        }

        override fun onCreateSettings(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.notification_settings)
            // This first call happens before the labels below are set; `onStart` runs it again
            // after loading values.
            updateAlertPreferences()
            val root = findPreference<PreferenceScreen>("root")!!

            val ongoing = findPreference<Preference>("show")!!
            ongoing.title = LocalizedStrings.translate("Ongoing notification")
            // On API 26+ the ongoing item gets the status-bar summary and the separate status-bar
            // temperature switch is removed. Later lookups of that key return null, which is why
            // they are null-checked elsewhere.
            val isOreoOrUp = Build.VERSION.SDK_INT >= 26
            if (isOreoOrUp) {
                ongoing.summary = LocalizedStrings.translate("Temperature in Status Bar")
            }

            val forecast = findPreference<Preference>("show_forecast")!!
            forecast.title = LocalizedStrings.translate("Weather forecast")
            val isLicenseFree = YoModel.licenseManager.isFree
            if (isLicenseFree) {
                forecast.summary = LocalizedStrings.translate("Available in Full Version")
            }

            val lock = findPreference<Preference>("show_on_lock_screen")!!
            lock.title = LocalizedStrings.translate("Show on Lock Screen")

            val statusBarTemperature = findPreference<Preference>("show_temperature_in_status_bar")!!
            statusBarTemperature.title = LocalizedStrings.translate("Temperature in Status Bar")
            statusBarTemperature.summary = LocalizedStrings.translate("Show temperature for \"Home\" location")
            if (isOreoOrUp) {
                val parentGroup = statusBarTemperature.parent
                if (parentGroup == null) {
                    // This mirrors `requireNotNull`: a detached preference fails loudly instead of
                    // being skipped.
                    throw IllegalStateException("Required value was null.")
                }
                parentGroup.removePreference(statusBarTemperature)
            }

            val warnings = findPreference<Preference>("warnings")!!
            warnings.title = LocalizedStrings.translate("Warnings")

            val alerts = findPreference<Preference>("alerts")!!
            alerts.title = LocalizedStrings.translate("Severe weather")
            alerts.summary = LocalizedStrings.translate("Hurricane, flood, earthquake and so on")

            val umbrella = findPreference<Preference>("umbrella")!!
            umbrella.title = LocalizedStrings.translate("Umbrella reminder")
            umbrella.summary = LocalizedStrings.translate("Rain warning in the morning")

            val temperature = findPreference<Preference>("temperature_leap")!!
            temperature.title = LocalizedStrings.translate("Sudden warming or cooling")

            val landscapes = findPreference<Preference>("enable_landscape_notification")!!
            landscapes.title = LocalizedStrings.translate("New landscapes added")

            val view = findPreference<Preference>("view")!!
            view.title = LocalizedStrings.translate("View")
            view.isVisible = isLegacyApi
            setupThemePreference()
        }

        /**
         * Only the theme `ListPreference` is handled. The value is assigned here because the
         * listener runs before the library stores it, and `saveOptions` must read the new value.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            if (preference is ListPreference) {
                val listPreference = preference
                listPreference.value = newValue as String
                preference.summary = listPreference.entry
                saveOptions()
            }
            return true
        }

        /**
         * The switch already holds its toggled state when the click listener runs, so `isChecked`
         * is the new value.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            if ("show".equals(preference.key, ignoreCase = true)) {
                // The lock-screen, forecast and status-bar items follow the ongoing switch.
                val checked = (preference as SwitchPreferenceCompat).isChecked
                setLockScreenDependentsEnabled(checked)
            }
            saveOptions()
            return true
        }

        override fun onDestroy() {
            super.onDestroy()
            permissionHelper.reset()
        }

        override fun onPause() {
            // Options are saved before the base pause, so leaving the screen by any route persists
            // the switches.
            saveOptions()
            super.onPause()
        }

        override fun onRequestPermissionsResult(requestCode: Int,  permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Request codes that the helper did not issue are ignored.
            if (!permissionHelper.hasPendingCallback(requestCode)) return
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        override fun onStart() {
            super.onStart()
            requireActivity().setTitle(LocalizedStrings.translate("Notifications"))
            // The order matters: `loadPreferenceValues` hides every alert, and
            // `updateAlertPreferences` then re-shows those that apply. Swapping them would hide
            // the alerts just shown.
            loadPreferenceValues()
            updateAlertPreferences()
        }

        /**
         * Checks two levels. If notifications are off app-wide, the master alert shows and every
         * mapped preference plus the lock-screen dependents are disabled. Otherwise each channel
         * is checked, and a disabled channel shows its alert and disables its preference.
         */
        private fun updateAlertPreferences() {
            val context = requireActivity()
            val isEnabled = AndroidUtil.areNotificationsEnabled(context)

            val masterAlert = findPreference<AlertPreference>("notifications_disabled")!!
            masterAlert.isVisible = !isEnabled
            if (!isEnabled) {
                masterAlert.setValueText(LocalizedStrings.translate("Notifications disabled"))
                masterAlert.setButtonText(LocalizedStrings.formatString("Open {0}", LocalizedStrings.translate("Notification Settings")))
                // On API 33+ the button text is replaced because `requestNotificationPermission`
                // asks for the runtime permission there. Older versions keep the "Open
                // Notification Settings" text and open system settings.
                if (Build.VERSION.SDK_INT >= 33) {
                    masterAlert.setButtonText(LocalizedStrings.translate("Enable notifications"))
                }
                masterAlert.onButtonClick = { requestNotificationPermission(this) }
            }

            for (channelId in preferenceKeyMap.values) {
                val preference = findPreference<Preference>(channelId)!!
                preference.isEnabled = isEnabled
            }
            setLockScreenDependentsEnabled(isEnabled)

            // The per-channel checks run only when notifications are enabled app-wide.
            if (!isEnabled) return

            for (channelId in preferenceKeyMap.keys) {
                val channelEnabled = AndroidUtil.isNotificationChannelEnabled(requireActivity(), channelId)
                // The key comes from the map itself, so this lookup always finds a value.
                val preferenceKey = preferenceKeyMap[channelId]
                if (preferenceKey == null) {
                    throw IllegalStateException("Required value was null.")
                }

                val channelAlert = findPreference<AlertPreference>("alert_" + preferenceKey)!!
                channelAlert.isVisible = !channelEnabled
                if (!channelEnabled) {
                    channelAlert.onButtonClick = { openAppNotificationSettings(this, channelId) }
                }

                val preference = findPreference<Preference>(preferenceKey)!!
                preference.isEnabled = channelEnabled
                // The ongoing preference "show" belongs to channel "prima". Its channel state
                // overrides the lock-screen dependents set from the app-wide flag above.
                if (preferenceKey == "show") {
                    setLockScreenDependentsEnabled(channelEnabled)
                }
            }
        }

        /**
         * Copies each stored option into its widget and registers the fragment as listener.
         * Lookups after "show" tolerate absent keys, such as the status-bar temperature switch
         * removed on API 26+.
         */
        private fun loadPreferenceValues() {
            // All alerts start hidden with default text; `updateAlertPreferences` decides which to
            // show.
            findPreference<AlertPreference>("notifications_disabled")!!.isVisible = false

            for (key in preferenceKeyMap.values) {
                val alert = findPreference<AlertPreference>("alert_${key}")!!
                alert.isVisible = false
                alert.setValueText(LocalizedStrings.translate("Notification disabled"))
            }

            val ongoing = findPreference<SwitchPreferenceCompat>("show")!!
            ongoing.isChecked = HostOptions2.isShowOngoing
            ongoing.onPreferenceClickListener = this

            val lock = findPreference<SwitchPreferenceCompat>("show_on_lock_screen")
            if (lock != null) {
                lock.isChecked = HostOptions2.isShowOnLockScreen
                lock.onPreferenceClickListener = this
            }

            val statusBarTemperature = findPreference<SwitchPreferenceCompat>("show_temperature_in_status_bar")
            if (statusBarTemperature != null) {
                statusBarTemperature.isChecked = HostOptions2.temperatureInStatusBar.isEnabled
                statusBarTemperature.onPreferenceClickListener = this
            }

            val forecast = findPreference<SwitchPreferenceCompat>("show_forecast")
            if (forecast != null) {
                forecast.isChecked = HostOptions2.isShowForecast
                forecast.onPreferenceClickListener = this
            }

            val alerts = findPreference<SwitchPreferenceCompat>("alerts")
            if (alerts != null) {
                alerts.isChecked = HostOptions2.alerts.isEnabled
                alerts.onPreferenceClickListener = this
            }

            val umbrella = findPreference<SwitchPreferenceCompat>("umbrella")
            if (umbrella != null) {
                umbrella.isChecked = HostOptions2.umbrella.isEnabled
                umbrella.onPreferenceClickListener = this
            }

            val temperature = findPreference<SwitchPreferenceCompat>("temperature_leap")
            if (temperature != null) {
                temperature.isChecked = HostOptions2.temperatureLeap.isEnabled
                temperature.onPreferenceClickListener = this
            }

            val theme = findPreference<ListPreference>("theme")
            if (theme != null) {
                theme.value = HostOptions2.theme
                theme.onPreferenceChangeListener = this
                // The summary shows the label of the stored entry, for example the translated
                // "Night".
                theme.summary = theme.entry
            }

            val landscape = findPreference<SwitchPreferenceCompat>("enable_landscape_notification")
            if (landscape != null) {
                landscape.isChecked = HostOptions2.isLandscapeNotification
                landscape.onPreferenceClickListener = this
            }
        }

        /**
         * Replaces each English label in place with its translation.
         */
        private fun getThemeEntries(): Array<CharSequence> {
            val entries = arrayOf<CharSequence>( "Default", "Day", "Night" )
            for (i in entries.indices) {
                val key = entries[i].toString()
                val value = LocalizedStrings.translate(key)
                entries[i] = value
            }
            return entries
        }

        /**
         * Writes every present switch and the theme into `HostOptions2`, then persists everything
         * with `YoModel.options.save()`. The ongoing service is told about the update right after
         * the ongoing flag is written, before the remaining options.
         */
        private fun saveOptions() {
            val ongoing = findPreference<SwitchPreferenceCompat>("show")!!
            HostOptions2.isShowOngoing = ongoing.isChecked
            val ongoingService = HostApp.ongoingService
            if(ongoingService != null) {
                ongoingService.onOptionsUpdated()
            }

            val lock = findPreference<SwitchPreferenceCompat>("show_on_lock_screen")
            if (lock != null) {
                HostOptions2.isShowOnLockScreen = lock.isChecked
            }

            val alerts = findPreference<SwitchPreferenceCompat>("alerts")
            if (alerts != null) {
                HostOptions2.alerts.isEnabled = alerts.isChecked
            }

            val umbrella = findPreference<SwitchPreferenceCompat>("umbrella")
            if (umbrella != null) {
                HostOptions2.umbrella.isEnabled = umbrella.isChecked
            }

            val temperature = findPreference<SwitchPreferenceCompat>("temperature_leap")
            if (temperature != null) {
                HostOptions2.temperatureLeap.isEnabled = temperature.isChecked
            }

            val statusBarTemperature = findPreference<SwitchPreferenceCompat>("show_temperature_in_status_bar")
            if (statusBarTemperature != null) {
                HostOptions2.temperatureInStatusBar.isEnabled = statusBarTemperature.isChecked
            }

            val forecast = findPreference<SwitchPreferenceCompat>("show_forecast")
            if (forecast != null) {
                HostOptions2.isShowForecast = forecast.isChecked
            }

            val landscape = findPreference<SwitchPreferenceCompat>("enable_landscape_notification")
            if (landscape != null) {
                HostOptions2.isLandscapeNotification = landscape.isChecked
            }

            val theme = findPreference<ListPreference>("theme")
            // A null list value leaves the stored theme unchanged.
            if (theme != null && theme.value != null) {
                HostOptions2.theme = theme.value ?: ""
            }

            YoModel.options.save()
        }

        private fun setupThemePreference() {
            val listPreference = findPreference<ListPreference>("theme")!!
            listPreference.title = LocalizedStrings.translate("Theme")
            listPreference.entries = getThemeEntries()
            listPreference.dialogTitle = LocalizedStrings.translate("Theme")
            listPreference.setDefaultValue(HostOptions2.theme)
            listPreference.isVisible = this.isLegacyApi
        }

        private fun showNotificationHelp() {
            val context = requireActivity()
            NotificationHelpDialog(context).show()
        }

        /**
         * Null checks are needed because the status-bar temperature switch is removed on API 26+.
         */
        private fun setLockScreenDependentsEnabled(enabled: Boolean) {
            val keys = arrayOf("show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar")
            for (key in keys) {
                val preference = findPreference<Preference>(key)
                if (preference != null) {
                    preference.isEnabled = enabled
                }
            }
        }

        companion object {
            /**
             * On API 33+ this asks for the runtime `POST_NOTIFICATIONS` permission with request
             * code 1 and the fragment's callback. Earlier versions open the system notification
             * settings instead.
             */
            private fun requestNotificationPermission(fragment: NotificationSettingsFragment) {
                if (Build.VERSION.SDK_INT >= 33) {
                    fragment.permissionHelper.requestPermissionsWithCallback(1, arrayOf("android.permission.POST_NOTIFICATIONS"), fragment.permissionCallback)
                    return
                }
                AndroidUtil.openNotificationSettings(fragment.requireActivity())
            }

            /**
             * Opens the system settings page for the single channel whose alert was tapped.
             */
            private fun openAppNotificationSettings(fragment: NotificationSettingsFragment, channelId: String) {
                AndroidUtil.openNotificationChannelSettings(fragment.requireActivity(), channelId)
            }

            private fun openNotificationHelp(fragment: NotificationSettingsFragment) {
                fragment.showNotificationHelp()
            }

            private fun refreshAfterPermission(fragment: NotificationSettingsFragment) {
                fragment.updateAlertPreferences()
            }
        }
    }
}
