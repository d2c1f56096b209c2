/*
 * Drives a widget configuration screen on behalf of a host activity. bindViews wires the location,
 * font, controls, corner and transparency views to a cloned copy of the app's widget settings.
 * Each change is written into that copy and redrawn through a paused preview controller, whose
 * RemoteViews are inflated into the preview holder. The setters for widget type, id, new-widget
 * flag, picker mode, flags and finish callback must be called before bindViews, which reads them
 * once, and the host forwards activity results, permission results, onStop and onDestroy here. The
 * create button may first ask for background location, then saves the settings and either runs the
 * finish callback or returns a result intent and closes the activity.
 */
package yo.widget

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import rs.core.android.assertNotNull
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.lib.AppLog
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.DimenUtil

import yo.app.R
import yo.core.location.GeoIds
import yo.core.location.LocationInfos
import yo.host.BackgroundLocationPermission
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.permission.PermissionUiController
import yo.location.ui.mp.search.LocationPickerActivity
import yo.os.resources.DimenIds
import yo.os.resources.DrawableIds
import yo.ui.view.YoSwitch
import yo.widget.forecast.ForecastWidgetController

/**
 * The views and settings below are lateinit and assigned in bindViews, so onDestroy or any
 * listener reached before bindViews would throw.
 */
class WidgetConfigurationScreen(
    activity: FragmentActivity
) {
    private val activity: Activity = activity
    private var widgetType: Int = 0
    private var appWidgetId: Int = 0
    private var isAddingWidget: Boolean = false
    private var isPickerMode: Boolean = false
    /**
     * Decides which optional sections appear: showTitle for the location switch, showIcon for the
     * controls switch, showBackground for the font section.
     */
    private var configurationState: ConfigFlags = ConfigFlags()
    /**
     * Set in setupViews to "#home" for a new widget or to the stored id for an existing one, and
     * replaced when the location picker returns.
     */
    private var selectedLocationId: String? = null

    private lateinit var locationNameView: TextView
    /**
     * widgetInfos is the shared app-wide settings object, while previewWidgetInfos is its clone,
     * edited live by the controls and copied back only in saveWidgetSettings.
     */
    private lateinit var widgetInfos: WidgetSettings
    private lateinit var previewWidgetInfos: WidgetSettings
    private lateinit var widgetController: WidgetController
    private lateinit var showControlsSwitch: YoSwitch
    private lateinit var showLocationSwitch: YoSwitch
    private lateinit var roundedCornersSwitch: YoSwitch
    private lateinit var boldFontSwitch: YoSwitch
    private lateinit var backgroundAlphaSeekBar: SeekBar
    private val permissionHelper = PermissionUiController(activity)
    /**
     * Non-null only while the background-location request is open, and cleared by dismissCallback.
     */
    private var pendingDialog: BackgroundLocationPermission? = null
    private val previewHelper = ThemePicker(activity)
    /**
     * In picker mode this runs instead of returning a result, so createWidgetAndFinish requires it
     * to be set then.
     */
    private var finishAction: Runnable? = null
    /**
     * Registered on the theme picker's backgroundColorEvent in bindViews; the string it receives
     * is stored as the preview icon set before the preview is redrawn.
     */
    private val locationIdListener = object : ObjectEventListener<String> {
        override fun onEvent(value: String) {
            previewWidgetInfos.iconSet = value
            rebuildPreview()
        }
    }
    private val themeListener = object : ObjectEventListener<WidgetSettings.ThemeMode> {
        override fun onEvent(value: WidgetSettings.ThemeMode) {
            // For any mode other than custom, the slider is reset from the preview alpha; changing
            // progress fires the slider listener, which writes the alpha back truncated to whole
            // percent.
            if (WidgetSettings.ThemeMode.THEME_CUSTOM.code != value.code) {
                backgroundAlphaSeekBar.progress = ((1 - previewWidgetInfos.backgroundAlpha) * 100).toInt()
            }
            applyForecastRefresh()
            rebuildPreview()
            // The font section depends on the theme, so it is re-evaluated on every theme change.
            updateFontSection(value)
        }
    }

    fun setConfigurationState(state: ConfigFlags) {
        configurationState = state
    }


    fun setFinishCallback(callback: Runnable) {
        finishAction = callback
    }

    fun setNewWidget(isNew: Boolean) {
        isAddingWidget = isNew
    }

    fun setWidgetType(type: Int) {
        widgetType = type
    }

    fun setPickerMode(isPickerMode: Boolean) {
        this.isPickerMode = isPickerMode
    }

    fun setAppWidgetId(id: Int) {
        appWidgetId = id
    }

    /**
     * Any id other than R.id.background_color is treated as the text color.
     */
    fun onColorChanged(colorId: Int, color: Int) {
        applyForecastRefresh()
        if (colorId == R.id.background_color) {
            setBackgroundColor(color)
        } else {
            setForegroundColor(color)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 2 is the location picker started by openLocationPicker; cancelled results
        // and other codes are ignored, so the current location stays.
        if (resultCode != Activity.RESULT_OK || requestCode != 2) return
        val locationId = data?.getStringExtra("locationId")
        assertNotNull(locationId, "locationId is null, intent=$data")
        onLocationSelected(locationId)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results the permission controller is waiting for are passed on, leaving other
        // permission requests of the activity alone.
        if (!permissionHelper.hasPendingCallback(requestCode)) return
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun onStop() {
        // A new widget is saved only when its create button completes, while an existing widget
        // saves its edits each time the screen stops.
        if (!isAddingWidget) {
            saveWidgetSettings()
        }
    }

    fun onDestroy() {
        if (AppLog.logInfo) {
            log("WidgetConfigurationActivity.onDestroy()")
        }
        // Requires bindViews to have run, because widgetController is lateinit.
        widgetController.dispose()
        previewHelper.dispose()
        // Releases the wallpaper loaded by getWallpaperDrawable for the preview background.
        WallpaperManager.getInstance(activity)?.forgetLoadedWallpaper()
        permissionHelper.reset()
    }

    private fun checkLocationPermissionAndCreate() {
        val locationManager = YoModel.locationManager
        // Widgets showing the home location need background location access to follow the device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
            && "#home" == selectedLocationId
            && (locationManager.isGeoLocationEnabled || !locationManager.isFixedHome)
        ) {
            // On Android 10 and above this applies only to "#home" widgets while home follows
            // geolocation or is not fixed; the widget is then created later from dismissCallback.
            showBackgroundLocationDialog()
            return
        }
        createWidgetAndFinish()
    }

    private fun showBackgroundLocationDialog() {
        // Request code 2 is what permissionHelper.hasPendingCallback later matches in
        // onRequestPermissionsResult.
        pendingDialog = BackgroundLocationPermission(permissionHelper, 2).apply {
            setRationale(LocalizedStrings.translate("YoWindow widgets are not able to display your current location."))
            changes.add(dismissCallback)
            request()
        }
    }

    /**
     * Runs when the request changes state: a result code of 3 keeps the screen open without
     * creating the widget, and any other code continues to creation.
     */
    private val dismissCallback: () -> Unit = {
        val dialog = checkNotNull(pendingDialog)
        val code = dialog.getResultCode()
        pendingDialog = null
        if (code != 3) {
            createWidgetAndFinish()
        }
    }

    /**
     * The cast requires the preview settings to hold a widget for appWidgetId, which bindViews
     * guarantees by adding one.
     */
    private fun onLocationSelected(locationId: String?) {
        AppLog.logDebugMessage("$locationId tapped")
        selectedLocationId = locationId
        val widgetInfo = previewWidgetInfos.getWidget(appWidgetId) as WidgetInfo
        widgetInfo.locationId = checkNotNull(selectedLocationId)
        widgetController.updateLocation()
        // Starts the weather load tasks for the newly chosen location.
        widgetController.widgetState.location.weatherLocation.startLoadTasks(false, 0L, false)
        updateLocationName()
    }

    private fun openLocationPicker() {
        val intent = Intent(activity, LocationPickerActivity::class.java)
        activity.startActivityForResult(intent, 2)
        // Passing zero for both animations opens the picker without a transition.
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Acts only when the preview controller is a forecast controller; other widget types skip the
     * call.
     */
    private fun applyForecastRefresh() {
        if (widgetController is ForecastWidgetController) {
            (widgetController as ForecastWidgetController).noOp()
        }
    }

    /**
     * Does the same for the live controller that the host registers under appWidgetId, not for the
     * preview one.
     */
    private fun refreshForecastWidget() {
        val controller = HostApp.widgetController.getController(appWidgetId)
        if (controller is ForecastWidgetController) {
            controller.noOp()
        }
    }

    private fun getWallpaperDrawable(): Drawable? {
        val wallpaper = WallpaperManager.getInstance(activity)
        // Any exception while reading the wallpaper yields null, and initPreview then leaves the
        // background view as it was.
        try {
            return wallpaper.drawable
        } catch (e: Exception) {
            // ignore
        }
        return null
    }

    /**
     * True only for THEME_DEVICE on a widget type that supportsDeviceTheme accepts.
     */
    private fun isDeviceThemeAllowed(theme: WidgetSettings.ThemeMode): Boolean {
        if (theme == WidgetSettings.ThemeMode.THEME_DEVICE && supportsDeviceTheme()) {
            return true
        }
        return false
    }

    private fun supportsDeviceTheme(): Boolean {
        return (widgetType == 2 || widgetType == 1 || widgetType == 6 || widgetType == 5)
    }

    private fun updateFontSection(mode: WidgetSettings.ThemeMode) {
        val fontSection = activity.findViewById<View>(R.id.font_section)!!
        // Shown only when the flags allow a background and the device theme is not in effect; for
        // example, THEME_DEVICE hides it on type 1 but not on type 3.
        fontSection.setVisibleOrGone(configurationState.showBackground && !isDeviceThemeAllowed(mode))
    }

    private fun updateLocationName() {
        // In picker mode the location views are hidden, so the label is not filled.
        if (isPickerMode) return
        val locationManager = YoModel.locationManager

        val info = LocationInfos.find(selectedLocationId)
        // An id with no location info gives an empty label.
        var name = info?.name ?: ""
        // For "#home" the label becomes the translated "Home" plus the home location's name, e.g.
        // "Home (Oslo)", or just "Home" when the home id has no info.
        val isHome = "#home" == selectedLocationId
        if (isHome) {
            name = LocalizedStrings.translate("Home")
            val homeInfo = LocationInfos.find(locationManager.homeId)
            val locationTitle = homeInfo?.name
            if (locationTitle != null) {
                name += " ($locationTitle)"
            }
        }
        locationNameView.text = name
    }

    private fun rebuildPreview() {
        val view = activity.findViewById<ViewGroup>(R.id.preview)
        val previewHolder = activity.findViewById<ViewGroup>(R.id.preview_holder)
        // Fails at once if the controller produces no RemoteViews.
        val remoteViews = widgetController.createRemoteViews() ?: throw IllegalStateException("remoteViews is null")
        // This local widgetController is the host's registry, while the preview controller is
        // reached through this.widgetController below.
        val widgetController = HostApp.widgetController
        val options = AppWidgetManager.getInstance(activity).getAppWidgetOptions(appWidgetId)
        var widgetOptions = options?.let { WidgetOptions(it) }
        // Falls back to the registry's default size for the widget type when the system gives no
        // options or no minimum width.
        if (widgetOptions == null || !widgetOptions.hasMinWidth()) {
            widgetOptions = widgetController.getWidgetSize(widgetType)
        }
        widgetOptions = checkNotNull(widgetOptions)
        this.widgetController.options = widgetOptions
        val rv = remoteViews.apply(activity.applicationContext, previewHolder)
        val isPortraitOrientation = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Portrait pairs the minimum width with the maximum height, and landscape pairs the
        // maximum width with the minimum height, both converted from dp to pixels.
        val width = DimenUtil.dpToPxRounded(activity, if (isPortraitOrientation) widgetOptions.minWidth else widgetOptions.maxWidth)
        val height = DimenUtil.dpToPxRounded(activity, if (isPortraitOrientation) widgetOptions.maxHeight else widgetOptions.minHeight)
        val layoutParams = previewHolder.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = width
        layoutParams.height = height
        previewHolder.layoutParams = layoutParams

        val verticalPadding: Int = activity.resources.getDimensionPixelSize(DimenIds.previewPadding)
        val previewLayoutParams = view.layoutParams as RelativeLayout.LayoutParams
        // The outer preview is the holder height plus padding above and below, e.g. 300 px with 16
        // px padding gives 332 px.
        previewLayoutParams.height = height + verticalPadding * 2
        view.layoutParams = previewLayoutParams
        previewHolder.removeAllViews()
        // From API 31 the holder takes a mutated copy of the widget background with the system
        // inner widget radius and clips its children to it; mutate leaves other users of the
        // drawable unchanged.
        if (Build.VERSION.SDK_INT >= 31) {
            val bg: GradientDrawable = checkNotNull(
                ContextCompat.getDrawable(activity, DrawableIds.widgetBackground)
            ).mutate() as GradientDrawable
            bg.setCornerRadius(activity.resources.getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius).toFloat())
            previewHolder.background = bg
            previewHolder.setClipToOutline(true)
        }
        // The old views were removed above, so each rebuild shows exactly one inflated widget.
        previewHolder.addView(rv)
    }

    /**
     * Writes to both the preview settings and the theme picker so they stay in step.
     */
    private fun setBackgroundColor(color: Int) {
        previewWidgetInfos.backgroundColor = color
        previewHelper.setBackgroundColor(color)
        rebuildPreview()
    }

    private fun setForegroundColor(color: Int) {
        previewWidgetInfos.textColor = color
        previewHelper.setTextColor(color)
        rebuildPreview()
    }

    private fun initPreview() {
        val backgroundView = activity.findViewById<ImageView>(R.id.preview_background)
        getWallpaperDrawable()?.let { backgroundView.setImageDrawable(it) }

        // Needs previewWidgetInfos to already contain the widget that bindViews added.
        val widgetInfo = checkNotNull(previewWidgetInfos.getWidget(appWidgetId))
        widgetController = HostApp.widgetController.createController(activity, widgetType, widgetInfo)
        widgetController.settings = previewWidgetInfos
        // Kept from updating views, inactive and paused, the controller only produces RemoteViews
        // for this screen, and each remoteViewsEvents event redraws the preview.
        widgetController.setViewsUpdateAllowed(false)
        widgetController.setActive(false)
        widgetController.remoteViewsEvents.add(object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                rebuildPreview()
            }
        })
        widgetController.setPaused(true)
        widgetController.start()
        rebuildPreview()
    }

    /**
     * Carries the widget id, the chosen location and both switch states back to the caller.
     */
    private fun buildResultIntent(): Intent {
        val resultData = Intent()
        resultData.setClass(activity, WidgetConfigurationActivity::class.java)
        resultData.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        resultData.putExtra("selectedId", selectedLocationId)
        resultData.putExtra("showControls", showControlsSwitch.isChecked)
        resultData.putExtra("showLocation", showLocationSwitch.isChecked)
        return resultData
    }

    private fun createWidgetAndFinish() {
        if (AppLog.logInfo) {
            AppLog.logDebugMessage("createWidgetAndFinish(), widgetId=$appWidgetId")
        }
        // Settings are stored first; the location id is then checked, and an empty normalized id
        // throws IllegalArgumentException.
        saveWidgetSettings()
        if (GeoIds.normalizeId(checkNotNull(selectedLocationId)) == "") {
            throw IllegalArgumentException("locationId is an empty string")
        }
        // In picker mode the caller's callback takes over and no activity result is set.
        if (isPickerMode) {
            checkNotNull(finishAction).run()
            return
        }
        val widValue = HostApp.widgetController
        widValue.finishWidgetConfig(widgetType, appWidgetId, checkNotNull(selectedLocationId), showControlsSwitch.isChecked)
        val resultData = buildResultIntent()
        activity.setResult(Activity.RESULT_OK, resultData)
        activity.finish()
    }

    private fun setupViews() {
        // A new widget defaults to "#home", while an existing one reads its stored id, which
        // requires the preview settings to hold it.
        selectedLocationId = "#home"
        if (!isAddingWidget) {
            val widgetInfo = previewWidgetInfos.getWidget(appWidgetId) as WidgetInfo
            selectedLocationId = widgetInfo.locationId
        }
        updateLocationName()
        val appSettings = HostApp.model.widgetSettings
        // The slider holds transparency in percent: alpha 0.75 gives progress 25, and 1 - 25/100
        // returns 0.75; toInt truncates, so alpha 0.333 gives 66 and reads back as 0.34.
        backgroundAlphaSeekBar.progress = ((1 - appSettings.backgroundAlpha) * 100).toInt()
        previewWidgetInfos.backgroundAlpha = appSettings.backgroundAlpha
        backgroundAlphaSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                previewWidgetInfos.backgroundAlpha = 1 - (seekBar.progress / 100.0f)
                applyForecastRefresh()
                rebuildPreview()
            }

            override fun onStartTrackingTouch(arg0: SeekBar) {
            }

            override fun onStopTrackingTouch(arg0: SeekBar) {
            }
        })
        val button = activity.findViewById<Button>(R.id.create_widget_button)
        button.text = LocalizedStrings.getDoneLabel()
        // Picker mode uses "Create Widget" as the button text instead of the done label.
        if (isPickerMode) button.text = LocalizedStrings.translate("Create Widget")
        button.setOnClickListener(View.OnClickListener { checkLocationPermissionAndCreate() })
    }

    private fun saveWidgetSettings() {
        val appSettings = HostApp.model.widgetSettings

        // The alpha comes from the slider, not from the preview settings, using the same 1 -
        // progress/100 mapping.
        appSettings.backgroundAlpha = 1 - (backgroundAlphaSeekBar.progress / 100.0f)
        appSettings.iconSet = previewHelper.getIconSet()
        appSettings.showControls = showControlsSwitch.isChecked
        appSettings.backgroundColor = previewWidgetInfos.backgroundColor
        appSettings.textColor = previewWidgetInfos.textColor


        // THEME_DEVICE below Android 12 throws before the theme, corners or bold font are stored.
        if (previewWidgetInfos.theme === WidgetSettings.ThemeMode.THEME_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw IllegalArgumentException("Old devices can not have DEVICE theme")
        }
        appSettings.theme = previewWidgetInfos.theme
        appSettings.roundedCorners = previewWidgetInfos.roundedCorners
        appSettings.boldFont = boldFontSwitch.isChecked

        // Both the preview controller and the live widget's controller are refreshed before the
        // host finishes the configuration.
        applyForecastRefresh()
        refreshForecastWidget()
        val widgetController = HostApp.widgetController
        widgetController.finishWidgetConfig(widgetType, appWidgetId, checkNotNull(selectedLocationId), showControlsSwitch.isChecked)
    }

    fun bindViews() {
        (activity.findViewById<View>(R.id.location_title) as TextView).apply {
            text = LocalizedStrings.translate("Location")
            visibility = if (isPickerMode) View.GONE else View.VISIBLE
        }

        locationNameView = activity.findViewById<TextView>(R.id.location_name).apply {
            setOnClickListener { openLocationPicker() }
        }
        activity.findViewById<View>(R.id.location_property).apply {
            visibility = if (isPickerMode) View.GONE else View.VISIBLE
        }

        boldFontSwitch = activity.findViewById<YoSwitch>(R.id.bold_font).apply {
            setText(LocalizedStrings.translate("Bold font"))
        }

        // Picker mode leaves the location switch's text and checked state untouched.
        showLocationSwitch = activity.findViewById<YoSwitch>(R.id.show_location).apply {
            visibility = if (configurationState.showTitle) View.VISIBLE else View.GONE
            if (!isPickerMode) {
                setText(LocalizedStrings.translate("Show Location"))
                isChecked = true
            }
        }

        showControlsSwitch = activity.findViewById<YoSwitch>(R.id.show_controls_switch).apply {
            setText(LocalizedStrings.translate("Show controls"))
            visibility = if (configurationState.showIcon) View.VISIBLE else View.GONE
            // Picker mode hides the controls switch whatever the showIcon flag says.
            if (isPickerMode) visibility = View.GONE
        }

        val weatherIconsLabel = activity.findViewById<TextView>(R.id.weather_icons_label)
        weatherIconsLabel.text = LocalizedStrings.translate("Weather icons")

        val themeLabel = activity.findViewById<TextView>(R.id.theme_label)
        themeLabel.text = LocalizedStrings.translate("Theme")

        widgetInfos = HostApp.model.widgetSettings
        // A widget not yet in the settings gets a fresh entry that defaults to "#home".
        val info = widgetInfos.getWidget(appWidgetId) ?: WidgetInfo(appWidgetId, widgetType, "#home")
        boldFontSwitch.isChecked = widgetInfos.boldFont
        boldFontSwitch.setOnCheckedChangeListener { _, isChecked ->
            previewWidgetInfos.boldFont = isChecked
            rebuildPreview()
        }

        // The preview is a clone plus this widget's entry, so edits reach the shared settings only
        // through saveWidgetSettings.
        previewWidgetInfos = widgetInfos.clone()
        previewWidgetInfos.addWidget(info)
        previewHelper.setWidgetInfos(widgetInfos)
        previewHelper.setPreviewWidgetInfos(previewWidgetInfos)
        // Night mode is on for the device-theme types and also for type 3.
        val nightMode = supportsDeviceTheme() || widgetType == 3
        previewHelper.setNightMode(nightMode)
        previewHelper.initViews()
        // A new widget inherits the global showControls, which is forced off for type 3, while an
        // existing widget keeps its own stored value.
        if (isAddingWidget) {
            var showControls = widgetInfos.showControls
            if (widgetType == 3) {
                showControls = false
            }
            showControlsSwitch.isChecked = showControls
            info.showControls = showControls
        } else {
            showControlsSwitch.isChecked = info.showControls
        }
        showControlsSwitch.setOnCheckedChangeListener { _, isChecked ->
            val w = checkNotNull(previewWidgetInfos.getWidget(appWidgetId))
            w.showControls = isChecked
            rebuildPreview()
        }
        // Must be assigned before setupViews, which reads the slider and listens to it.
        backgroundAlphaSeekBar = activity.findViewById<SeekBar>(R.id.background_alpha_seekBar)

        val iconSet: String = widgetInfos.iconSet
        previewHelper.setIconSet(iconSet)

        val backgroundLabel = activity.findViewById<TextView>(R.id.background_alpha_label)
        backgroundLabel.text = LocalizedStrings.translate("Transparency")
        roundedCornersSwitch = activity.findViewById<YoSwitch>(R.id.rounded_corners)
        // From API 31 corners are always rounded, so the switch is hidden and both the shared and
        // the preview settings are set to true.
        val deviceHasRoundedCorners: Boolean = Build.VERSION.SDK_INT >= 31
        roundedCornersSwitch.setVisibleOrGone(!deviceHasRoundedCorners)
        if (deviceHasRoundedCorners) {
            widgetInfos.roundedCorners = true
            previewWidgetInfos.roundedCorners = true
        }
        roundedCornersSwitch.isChecked = widgetInfos.roundedCorners
        roundedCornersSwitch.setText(LocalizedStrings.translate("Rounded corners"))
        roundedCornersSwitch.setOnCheckedChangeListener { _, isChecked ->
            previewWidgetInfos.roundedCorners = isChecked
            applyForecastRefresh()
            rebuildPreview()
        }

        val button = activity.findViewById<View>(R.id.create_widget_button)
        // The create button appears only when adding a widget; edits to an existing widget are
        // saved from onStop.
        button.visibility = if (isAddingWidget) View.VISIBLE else View.GONE

        // setupViews needs the preview clone and the slider assigned above, and initPreview then
        // creates the controller that rebuildPreview uses.
        setupViews()
        initPreview()

        // The listeners are attached after initPreview because both call rebuildPreview, which
        // needs the controller.
        previewHelper.backgroundColorEvent.add(locationIdListener)
        previewHelper.textColorEvent.add(themeListener)

        // Sets the font section once for the starting theme; later changes arrive through
        // themeListener.
        updateFontSection(previewHelper.theme)
    }

}
