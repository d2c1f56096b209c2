/*
 * Settings screen for the live wallpaper. The activity hosts a preference fragment that fills
 * switches and a sound slider from WallpaperOptions once HostApp has loaded the model, and writes
 * them back and saves the options on pause. Tapping the landscape preference starts the landscape
 * organizer for a result, which arrives at the activity. The activity then either writes the home
 * location's landscape binding directly or first imports a content: landscape in a task behind a
 * progress dialog. After the binding is written, the activity asks the fragment to refresh. Remote
 * landscapes with no manifest trigger a manifest load, whose success triggers another refresh.
 */
package yo.wallpaper

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import rs.core.event.ObjectEventListener
import rs.core.file.UrlNameUtils
import rs.core.locale.LocalizedStrings
import rs.core.logMessage
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.AppLog
import rs.lib.RsSystemContext
import yo.app.R
import yo.core.AppBuild
import yo.host.HostApp
import yo.host.model.options.WallpaperOptions
import yo.host.ui.options.SoundPreference
import yo.landcape.ui.mp.organizer.controller.importing.LandscapeImportTask
import yo.lib.DeviceProfile
import yo.lib.LandscapeIntents
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.ui.settings.AboutActivity
import yo.ui.settings.BaseSettingsFragment
import yo.ui.settings.ToolbarSettingsActivity

open class WallpaperSettingsActivity : ToolbarSettingsActivity(HostApp.readinessProvider) {
    /**
     * Binding extra taken from the organizer result. It is held here because the save may happen
     * later, after an import, and saveLandscapeBinding passes it to GeoLandscapeBinding.write.
     */
    private var geoBindingId: String? = null
    /**
     * The content import in progress, read by importListener when the task signals it has
     * finished.
     */
    private var importTask: LandscapeImportTask? = null
    /**
     * Modal dialog shown during an import. Null means none is showing, which lets
     * showProgressDialog skip creating a second one.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The finish event may arrive off the main thread, so all dialog and preference work is posted
     * to the main handler.
     */
    private val importListener: ObjectEventListener<TaskEvent> = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            onImportFinished(event)
        }

        private fun onImportFinished(event: TaskEvent) {
            val task = importTask
            if (task == null) return
            // Detaching first means a task reports into this listener only once.
            task.onFinishSignal.remove(this)
            // compute() gives the extracted landscape id. When it is null only the dialog is
            // closed, and no binding is written and nothing is refreshed.
            val extractedId = task.compute()
            if (extractedId == null) {
                RsSystemContext.getInstance().mainHandler.post {
                    hideProgressDialog()
                }
                return
            }

            RsSystemContext.getInstance().mainHandler.post {
                hideProgressDialog()
                saveLandscapeBinding(extractedId)
                // The posted block can run after the activity is gone. The binding is still saved,
                // but the fragment refresh is skipped then.
                if (!isDestroyed) {
                    (currentFragment as MyFragment).refreshPreferences()
                }
            }
        }
    }

    override fun createFragment(bundle: Bundle?): MyFragment = MyFragment()

    override fun onDestroy() {
        // Closing the dialog here keeps it from outliving the activity window.
        hideProgressDialog()
        super.onDestroy()
    }

    override fun onCreateContent(bundle: Bundle?) {
        super.onCreateContent(bundle)
        // The hardware volume keys adjust the music stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC
        title = LocalizedStrings.translate("Wallpaper")
    }

    private fun hideProgressDialog() {
        progressDialog?.cancel()
        progressDialog = null
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are dropped until isAsyncReady() is true, and only the organizer request code is
        // handled.
        if (!isAsyncReady()) {
            return
        }

        if (requestCode != ACTIVITY_REQUEST_CODE_SELECT_LANDSCAPE) {
            return
        }

        onLandscapeOrganizerFinish(resultCode, data)
    }

    /**
     * A null intent is logged as severe. Any result other than RESULT_OK, such as a cancel, is
     * ignored silently.
     */
    private fun onLandscapeOrganizerFinish(resultCode: Int, intent: Intent?) {
        if (intent == null) {
            AppLog.logSevere("onLandscapeOrganizerFinish(), intent is null, skipped")
            return
        }

        if (resultCode != RESULT_OK) {
            return
        }

        val landscapeId = intent.getStringExtra("selectedLandscapeId")
        // The binding extra is replaced only when a landscape id came back; otherwise the earlier
        // geoBindingId stays.
        if (landscapeId != null) {
            geoBindingId = intent.getStringExtra("extra_geo_landscape_binding")
        }
        onLandscapeSelected(landscapeId)
    }

    /**
     * The id is first resolved through the landscape manager. A resolved id that is a valid URL
     * name and starts with content: is imported asynchronously, and its binding is written when
     * the import finishes. Every other case saves the unresolved landscapeId at once and refreshes
     * the fragment. For example, a null or non-content id is saved immediately.
     */
    private fun onLandscapeSelected(landscapeId: String?) {
        var id = YoModel.landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        if (id != null
            && UrlNameUtils.isValid(id)
            && id.startsWith("content:")) {
            // content landscapes are imported first, the binding is saved when the import finishes
            val task = LandscapeImportTask(id)
            importTask = task
            task.onFinishSignal.add(importListener)
            showProgressDialog()
            task.start()
            return
        }
        saveLandscapeBinding(landscapeId)
        val settingsFragment = currentFragment as MyFragment
        settingsFragment.refreshPreferences()
    }

    /**
     * Writes the binding for the location resolved from #home. checkNotNull throws
     * IllegalStateException if that id does not resolve. A null landscapeId writes nothing.
     */
    private fun saveLandscapeBinding(landscapeId: String?) {
        val manager = HostApp.model.locationManager
        val serviceId = checkNotNull(manager.resolveId("#home"))
        if (landscapeId != null) {
            GeoLandscapeBinding.write(serviceId, landscapeId, geoBindingId)
        }
    }

    /**
     * The dialog is indeterminate and cannot be cancelled by the user, so it closes only through
     * hideProgressDialog, on import finish or on destroy.
     */
    private fun showProgressDialog() {
        if (progressDialog != null) {
            return
        }

        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage(LocalizedStrings.translate("Please wait..."))
        progressDialog!!.setCancelable(false)
        progressDialog!!.isIndeterminate = true
        progressDialog!!.show()
    }

    class MyFragment : BaseSettingsFragment() {
        /**
         * Taken from the inApp intent extra before setupPreferences runs, since that method
         * decides which entries to remove from it.
         */
        private var inApp = false
        /**
         * The pending manifest load. While it is non-null, refreshPreferences starts no second
         * load.
         */
        private var manifestTask: Task2? = null
        /**
         * Set by the first refresh. onPause checks it so switches are never saved before they were
         * filled from the options.
         */
        private var settingsLoaded = false
        private var selectedLandscape: LandscapeSelection? = null

        private class LandscapeSelection(private val landscapeId: String, private val flag: Boolean) {

        }

        private val manifestListener = object : ObjectEventListener<TaskEvent> {

            override fun onEvent(event: TaskEvent) = onManifestLoaded(event)

            // Clears manifestTask whatever the outcome, but refreshes only on success so the
            // landscape summary can use the loaded manifest.
            private fun onManifestLoaded(e: TaskEvent) {
                val t = checkNotNull(manifestTask)
                t.onFinishSignal.remove(this)

                manifestTask = null
                if (!t.isSuccess) {
                    return
                }

                refreshPreferences()
            }
        }

        override fun onCreateSettings(bundle: Bundle?) {
            addPreferencesFromResource(R.xml.wallpaper_settings)
            // Read before loadModelThen is called, so inApp is set however soon the callback runs.
            inApp = requireActivity().intent.getBooleanExtra("inApp", false)
            HostApp.loadModelThen(object : rs.core.RsRunnable {
                override fun run() {
                    setupPreferences()
                }
            })
        }

        /**
         * Copies the current WallpaperOptions values into the widgets. It is called on start,
         * after a landscape change and after a manifest load.
         */
        fun refreshPreferences() {
            settingsLoaded = true

            (findPreference<SwitchPreferenceCompat>("enable_animations")!!).isChecked =
                WallpaperOptions.isAnimationsEnabled()
            val landscapePreference = findPreference<Preference>("landscape")
            HostApp.model.locationManager.resolveId("#home")

            var landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")

            val item = LandscapeInfoCollection.getOrNull(landscapeId)
            selectedLandscape = LandscapeSelection(landscapeId, false)
            // The summary is the translated manifest name when the landscape info has a manifest,
            // and an empty string otherwise.
            var title = if (item != null && item.hasManifest) item.manifest.name?.let { LocalizedStrings.translate(it) } ?: "" else ""
            // For an id beginning with http that has no manifest yet, a manifest load starts. If
            // one is already pending, the method returns here without updating the remaining
            // widgets.
            if ((item == null || !item.hasManifest) && (landscapeId.startsWith("http") || landscapeId.startsWith("https"))) {
                if (manifestTask != null) {
                    return
                }
                val task = LandscapeManifestLoadTask(landscapeId)
                task.onFinishSignal.add(manifestListener)
                manifestTask = task
                task.start()
            }
            checkNotNull(landscapePreference).summary = title

            checkNotNull(findPreference<SwitchPreferenceCompat>("parallax_effect")).isChecked =
                WallpaperOptions.parallax.isEnabled
            checkNotNull(findPreference<SwitchPreferenceCompat>("darkGlass")).isChecked = WallpaperOptions.isDarkGlass()
            checkNotNull(findPreference<SwitchPreferenceCompat>("darkStatusBarBackground")).isChecked =
                WallpaperOptions.isDarkStatusBarBackground()
            checkNotNull(findPreference<SwitchPreferenceCompat>("centered")).isChecked = WallpaperOptions.isCentered()
            checkNotNull(findPreference<SwitchPreferenceCompat>("fix_position")).isChecked = WallpaperOptions.isFixPosition()
            val fullscreenCheckbox = findPreference<SwitchPreferenceCompat>("full_screen")
            if (fullscreenCheckbox != null) {
                // Inverted: a checked switch means WallpaperOptions.fullScreen is disabled. The switch
                // is missing when setupPreferences removed it, so null is allowed here.
                fullscreenCheckbox.isChecked = !WallpaperOptions.fullScreen.isEnabled
            }
            val soundPreference = checkNotNull(findPreference<SoundPreference>("sound"))
            // Volume is a fraction scaled to a whole-number percentage by truncation: 0.35 becomes
            // 35 and 0.359 also becomes 35. savePreferences divides by 100f to restore it.
            soundPreference.setSavedProgress((WallpaperOptions.sound.volume * 100).toInt())
            checkNotNull(findPreference<SwitchPreferenceCompat>("show_weather")).isChecked = WallpaperOptions.weather.isVisible
        }

        /**
         * Sets localized titles and summaries, and removes entries that do not apply. Vote is
         * dropped in the inApp case or a free build, About is dropped in the inApp case, and Full
         * Screen is dropped by density.
         */
        private fun setupPreferences() {
            val root = findPreference<PreferenceScreen>("root")!!

            checkNotNull(findPreference<Preference>("set_as_wallpaper")).apply {
                title = LocalizedStrings.translate("Set As Wallpaper")
                // kept only when the screen is opened with the inApp extra
                if (!inApp) {
                    root.removePreference(this)
                }
            }
            checkNotNull(findPreference<Preference>("vote")).apply {
                title = LocalizedStrings.translate("Vote!")
                summary = LocalizedStrings.translate("Vote for YoWindow, thank you") + " :)"
                // The fragment itself is the click listener; onPreferenceClick dispatches on the
                // preference key. The set_as_wallpaper listener is attached in onResume instead.
                onPreferenceClickListener = this@MyFragment
                if (inApp || AppBuild.isFreeVersion()) {
                    root.removePreference(this)
                }
            }

            checkNotNull(findPreference<Preference>("about")).apply {
                title = LocalizedStrings.translate("About")
                onPreferenceClickListener = this@MyFragment
                if (inApp) {
                    root.removePreference(this)
                }
            }
            checkNotNull(findPreference<Preference>("landscape")).apply {
                title = LocalizedStrings.translate("Landscape")
                onPreferenceClickListener = this@MyFragment
            }

                checkNotNull(findPreference<Preference>("enable_animations")).apply {
                    title =  LocalizedStrings.translate("Enable animations")
                    summary =  LocalizedStrings.translate("No animation - almost no battery power consumed.")
                    onPreferenceClickListener = this@MyFragment
                }

            checkNotNull(findPreference<Preference>("parallax_effect")).apply {
                title = LocalizedStrings.translate("Parallax effect")
                summary = LocalizedStrings.translate("An illusion of 3D space when you tilt the device")
            }
            checkNotNull(findPreference<Preference>("darkGlass")).apply {
                title = LocalizedStrings.translate("Dark glass")
                summary = LocalizedStrings.translate("App icons are easy to see")
            }
            checkNotNull(findPreference<Preference>("darkStatusBarBackground")).title = LocalizedStrings.translate("Dark background under Status Bar")
            checkNotNull(findPreference<Preference>("centered")).title = LocalizedStrings.translate("Centered")
            checkNotNull(findPreference<Preference>("fix_position")).title = LocalizedStrings.translate("Fix position");
            checkNotNull(findPreference<Preference>("full_screen")).apply {
                title = LocalizedStrings.translate("Full Screen")
                // Full screen is removed when DeviceProfile.dpi is -1.
                val isDefaultDensity = DeviceProfile.dpi == -1
                if (isDefaultDensity) {
                    root.removePreference(this)
                }
            }
            // The sound category may be absent from the inflated screen, so null is tolerated
            // here.
            val soundCategory = findPreference<Preference>("sound_category")
            if (soundCategory != null) {
                soundCategory.title = LocalizedStrings.translate("Sound")
            }
            checkNotNull(findPreference<Preference>("show_weather")).title = LocalizedStrings.translate("Show weather")
        }

        /**
         * Vote opens the store rate page. If no activity can open it, a fixed web store address is
         * tried, and if that fails too the first exception is logged. About opens AboutActivity
         * with CLEAR_TOP. Set as wallpaper returns the special result code and finishes the
         * activity. Only that key returns true; the others return false even when they are
         * handled.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            if ("vote".equals(key, ignoreCase = true)) {
                val uri = StoreUtil.getProductRatePageUrl()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(uri)

                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val intent2 = Intent(Intent.ACTION_VIEW)
                    intent2.data =  Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
                    try {
                        startActivity(intent2)
                    } catch (e2: ActivityNotFoundException) {
                        AppLog.logSevereThrowable(e)
                    }
                }
            } else if ("about".equals(key, ignoreCase = true)) {
                val intent = Intent(getActivity(), AboutActivity::class.java)
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            } else if ("landscape".equals(key, ignoreCase = true)) {
                openLandscapeChooser()
            }
            if ("set_as_wallpaper".equals(key, ignoreCase = true)) {
                requireActivity().setResult(RESULT_SET_AS_WALLPAPER)
                requireActivity().finish()
                return true
            }
            return false
        }

        /**
         * Builds the pick intent for the home location and limits it to this app's package. It is
         * started through the activity, so the result arrives in
         * WallpaperSettingsActivity.onActivityResult with the request code checked there.
         */
        private fun openLandscapeChooser() {
            val locationId = checkNotNull(HostApp.model.locationManager.resolveId("#home"))

            val intent = LandscapeIntents.createPickLandscapeIntent(locationId).apply {
                `package` = requireActivity().packageName
                putExtra("openEnabled", true)
            }
            requireActivity().startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SELECT_LANDSCAPE)
        }

        override fun onDestroyView() {
            // A pending manifest load is cancelled once the view is destroyed, because its refresh
            // would touch preferences of that view.
            manifestTask?.cancel()
            super.onDestroyView()
        }

        override fun onPause() {
            // Saving before the first refresh would overwrite the options with the XML defaults of
            // the switches.
            if (settingsLoaded) {
                savePreferences()
            }
            super.onPause()
        }

        /**
         * Mirrors refreshPreferences: it reads each widget back into WallpaperOptions and then
         * persists everything with a single YoModel.options.save().
         */
        private fun savePreferences() {
            val enableAnimations = checkNotNull(findPreference<SwitchPreferenceCompat>("enable_animations")).isChecked
            WallpaperOptions.setAnimationsEnabled(enableAnimations)

            val parallaxEffect = checkNotNull(findPreference<SwitchPreferenceCompat>("parallax_effect")).isChecked
            WallpaperOptions.parallax.isEnabled = parallaxEffect
            val darkGlass = checkNotNull(findPreference<SwitchPreferenceCompat>("darkGlass")).isChecked
            WallpaperOptions.setDarkGlass(darkGlass)
            val darkStatusBarBackground =
                    checkNotNull(findPreference<SwitchPreferenceCompat>("darkStatusBarBackground")).isChecked
            WallpaperOptions.setDarkStatusBarBackground(darkStatusBarBackground)
            val centered = checkNotNull(findPreference<SwitchPreferenceCompat>("centered")).isChecked
            WallpaperOptions.setCentered(centered)
            val fixPosition = checkNotNull(findPreference<SwitchPreferenceCompat>("fix_position")).isChecked
            WallpaperOptions.setFixPosition(fixPosition)
            val fullscreenCheckBox = findPreference<SwitchPreferenceCompat>("full_screen")
            // Same inversion as in refreshPreferences: a checked switch stores fullScreen as
            // disabled. A removed switch leaves the option untouched.
            if (fullscreenCheckBox != null) WallpaperOptions.fullScreen.isEnabled = !fullscreenCheckBox.isChecked
            val showWeather = checkNotNull(findPreference<SwitchPreferenceCompat>("show_weather")).isChecked
            WallpaperOptions.weather.isVisible = showWeather

            val sound = checkNotNull(findPreference<SoundPreference>("sound"))
            WallpaperOptions.sound.volume = sound.getProgress() / 100f
            // Any sound preview still playing is stopped as the screen is left.
            sound.stopPreview()

            YoModel.options.save()
        }

        override fun onResume() {
            super.onResume()

            (findPreference<Preference>("set_as_wallpaper"))?.onPreferenceClickListener = this
        }

        override fun onStart() {
            logMessage("WallpaperSettingsActivity.onStart()")
            super.onStart()
            // The widgets are refilled from the options each time the fragment starts, once the
            // model is available.
            HostApp.loadModelThen(object : rs.core.RsRunnable {
                override fun run() {
                    refreshPreferences()
                }
            })
        }
    }

    companion object {
        /**
         * Result code set when the user picks "Set As Wallpaper".
         */
        const val RESULT_SET_AS_WALLPAPER = 7

        /**
         * Request code of the landscape organizer started from the landscape preference.
         */
        const val ACTIVITY_REQUEST_CODE_SELECT_LANDSCAPE = 1
    }
}
