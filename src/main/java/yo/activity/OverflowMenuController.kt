/*
 * Builds and runs the main fragment's overflow popup menu. show2 pushes landscape, weather and
 * location state into a fragment-scoped MenuViewModel, which builds the item list. The list is
 * shown in a PopupWindow sized to its widest row and anchored at the top left or top right. Row
 * clicks are routed by item id to fragment, analytics and subscription actions; header button
 * clicks go through onClick. Both paths normally end by closing the popup. The open popup lives in
 * one field, which is cleared on dismiss and on orientation change, and dispose detaches the
 * configuration listener.
 */
package yo.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import rs.core.App
import rs.core.AngleUtil
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.thread.ThreadHost
import rs.core.time.TimeUtil
import rs.lib.ui.WindowHelper
import yo.app.R
import yo.core.AppBuild
import yo.core.location.GeoIds
import yo.core.options.GeneralOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.ui.MenuItem2
import yo.ui.MenuViewModel
import yo.ui.subscription.SubscriptionNavigator

/**
 * Menu initiated from Overflow icon
 */
class OverflowMenuController(
    val fragment: MainFragment
) : View.OnClickListener {
    private val debugMenu: DebugMenu = DebugMenu(this)
    private val surpriseController: SurpriseMenu = SurpriseMenu(this)
    private var videoCaptureTask: ThreadHost? = null
    /**
     * Starts at 0, so the first event with a defined orientation counts as a change.
     */
    private var lastOrientation: Int = 0
    /**
     * Set only after showAtLocation succeeds and reset by dismissPopup; show2 refuses to open a
     * second popup while it is set.
     */
    private var popupWindow: PopupWindow? = null
    val viewModel: MenuViewModel

    val activity: Activity
        get() = fragment.requireActivity()

    /**
     * Closes an open menu only when the orientation differs from the last one seen; other
     * configuration changes leave it open.
     */
    private val orientationListener = ObjectEventListener<ConfigurationChangeEvent> { e ->
        val event = e
        val newOrientation = event.configuration.orientation
        if (lastOrientation == newOrientation) return@ObjectEventListener
        lastOrientation = newOrientation
        if (popupWindow != null) {
            dismissPopup()
        }
    }

    /**
     * Only a MainActivity exposes configEvent; under any other activity, orientation changes do
     * not close the menu.
     */
    init {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configEvent.addListener(orientationListener)
        }

        viewModel = ViewModelProvider(fragment).get(MenuViewModel::class.java)
    }

    /**
     * Also installed as the popup's own dismiss listener, so a dismiss from an outside touch
     * clears the field and hides system UI too.
     */
    private fun dismissPopup() {
        popupWindow?.dismiss()
        popupWindow = null
        fragment.hideSystemUi()
    }

    /**
     * Maps the denormalized id of the current location to a chat link. With no location, or any
     * unlisted id, the result is null, which openChat reports.
     */
    private val chatUrl: String?
        get() {
            val geoId = fragment.win.sceneModel.location.getCurrentLocationId()?.let { GeoIds.denormalize(it) } ?: return null
            when (geoId) {
                "703448" -> return "https://t.me/joinchat/INVITE_CODE_1"
                "524901" -> return "https://t.me/joinchat/INVITE_CODE_2"
                "498817" -> return "https://t.me/joinchat/INVITE_CODE_3"
                else -> {}
            }
            return null
        }

    @Suppress("UNUSED_PARAMETER")
    private fun onMenuItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position is used as an index into viewModel.items, the list handed to the adapter in
        // show2.
        val item = viewModel.items[position]
        // Type 1 items are not clickable
        if (item.type == 1) {
            return
        }

        // A missing title is sent as an empty label.
        fun addEventParam(data: MutableMap<String, String>, details: String?) {
            data["label"] = details ?: ""
        }

        fun openLandscapeSelector() {
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "menu_open_landscape"
            Analytics.sendEvent("action", params)
            Analytics.sendEvent("landscape_menu_action", null)
            fragment.win.openLandscapeOrganizer()
        }

        // Ids are tested by separate ifs and then a when; every branch falls through to
        // dismissPopup at the end unless it returns.
        val itemId = item.itemId
        val win = fragment.win
        if (itemId == "radar") {
            Analytics.sendEvent("radar_menu_action", null)
            fragment.openRadarActivity()
        }
        if (itemId == "store_shots") {
            win.getVideoPromoController().showNextVideo()
        }
        if (itemId == "video_capture") {
            if (videoCaptureTask != null) {
                videoCaptureTask!!.postLater { win.getVideoPromoController().start() }
            }
        }
        if (itemId == "chat") {
            openChat()
        }
        if (itemId == "settings") {
            fragment.openOptionsActivity()
        }
        if (itemId == "location_search") {
            fragment.openLocationSearch()
        }
        if (itemId == "test") {
            fragment.testController.runTests()
        }
        if (itemId == "weather") {
            fragment.openWeatherSettings()
        }
        // In sale mode the subscription or store opens directly without the click event. Otherwise
        // the click is logged with the item title before the subscription screen opens.
        if (itemId == "buy_unlimited") {
            if (YoModel.licenseManager.isSaleMode()) {
                SubscriptionNavigator.startSubscriptionOrStore(activity, false)
            } else {
                val params: MutableMap<String, String> = HashMap()
                addEventParam(params, item.title)
                Analytics.sendEvent("menu_buy_unlimited_click", params)
                SubscriptionNavigator.openSubscription(activity, 0, 23)
            }
        }
        // The click time is stored before the branch. Without the remote flag, the rate page opens
        // and the method returns before dismissPopup; with the flag, the five-star dialog opens
        // and the popup then closes.
        if (itemId == "rate") {
            val params: MutableMap<String, String> = HashMap()
            params["name"] = "menu_rate"
            Analytics.sendEvent("action", params)
            GeneralOptions.rateClickedGmt = TimeUtil.now()
            if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                fragment.openRateApp()
                return
            }
            fragment.fiveStarDialogController.open()
        }
        if (itemId == "landscape") {
            openLandscapeSelector()
        }
        if (itemId == "debug") {
            debugMenu.show4()
        }
        when (itemId) {
            "update_weather" -> updateWeather()
            "share" -> shareApp()
            "help" -> fragment.openHelp()
            "wallpaper" -> {
                val params: MutableMap<String, String> = HashMap()
                params["name"] = "menu_open_wallpaper"
                Analytics.sendEvent("action", params)
                fragment.openWallpaperSettings()
            }
            "report_weather" -> fragment.openReportWeatherDialog()
            "notification" -> {
                // A null config value does nothing. A URL that no installed app can handle shows a
                // short error toast instead of throwing.
                val url = YoModel.remoteConfig.getString("overflow_notification_url")
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        dismissPopup()
    }

    private fun shareApp() {
        val params: MutableMap<String, String> = HashMap()
        params["name"] = "menu_share"
        Analytics.sendEvent("action", params)
        fragment.share()
    }

    private fun updateWeather() {
        log("OverflowMenuController.onUpdateWeather()")
        val params: MutableMap<String, String> = HashMap()
        params["name"] = "menu_update_weather"
        Analytics.sendEvent("action", params)
        fragment.win.glView.controller.refresh()
    }

    /**
     * Pushes the current landscape and window state into the view model and rebuilds the items.
     */
    private fun pushLandscapeState() {
        val win = fragment.win
        val currentInfo = win.glView.screen.landscape.getInfo()
        // The flag is set only for a landscape whose manifest type is not picture; with no
        // landscape info it is false.
        viewModel.fiestaEnabled = currentInfo != null && currentInfo.manifest.type != "picture"
        viewModel.amelieEnabled = win.isWeatherDark
        viewModel.wallpaperAvailable = win.nativeUi.isVisible()
        // Throws when there is no current location, so this must run only once a location is set.
        // The selector's main-thread side (its current info is the GL thread's).
        viewModel.locationInfo = checkNotNull(win.sceneModel.location.getMainInfo())
        viewModel.mode = fragment.requireActivity().resources.configuration.orientation
        viewModel.buildItems()
    }

    /**
     * A null link is reported to the crash reporter rather than thrown, and nothing opens.
     */
    private fun openChat() {
        val url = chatUrl
        if (url == null) {
            CrashReporter.recordException(IllegalStateException("chat url is null"))
            return
        }
        DeviceInfo.openUrl(url)
    }

    /**
     * Must run while the fragment still has an activity, because requireActivity throws otherwise.
     */
    fun dispose() {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configEvent.removeListener(orientationListener)
        }
        videoCaptureTask = null
    }

    /**
     * The landscape's own actions (the screen's landscape actions button): the surprise menu.
     */
    fun showSurpriseMenu() {
        surpriseController.showSurpriseMenu()
    }

    fun openAlarmSettings() {
        log("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.open(activity)
    }

    /**
     * Each header button closes the popup before it acts.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.refresh -> {
                dismissPopup()
                updateWeather()
            }

            R.id.alarm -> {
                dismissPopup()
                openAlarmSettings()
            }

            R.id.surprise -> {
                dismissPopup()
                surpriseController.showSurpriseMenu()
            }
        }
    }

    /**
     * Shows overflow menu with the given options
     */
    fun show2(viewId: Int) {
        log("OverflowMenuController.open()")
        // This runs before the already-open guard, and it throws when there is no current
        // location, so the popup is never shown without one.
        pushLandscapeState()

        // A second open is recorded as an exception and ignored, so only one popup is ever
        // referenced.
        if (popupWindow != null) {
            CrashReporter.recordException(IllegalStateException("Popup menu is already open"))
            return
        }

        App.getScreenshotCache().clear()
        val inflater = fragment.layoutInflater
        val menuView = inflater.inflate(R.layout.overflow_menu_layout, null)
        menuView.findViewById<View>(R.id.refresh).setOnClickListener(this)
        val alarmButton = menuView.findViewById<View>(R.id.alarm)
        // GONE rather than INVISIBLE, so on builds without alarm support the button takes no
        // space.
        alarmButton.visibility =
            if (AppBuild.isAlarmSupported()) View.VISIBLE else View.GONE
        alarmButton.setOnClickListener(this)
        menuView.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val menuListView = menuView.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(activity, viewModel.items)
        menuListView.setAdapter(adapter)
        menuListView.setOnItemClickListener { parent, view, position, id ->
            onMenuItemClick(parent, view, position, id)
        }
        // Example: if the widest row measures 400 px, the list width is set to 420 px.
        var maxWidth = measureMaxWidth(fragment.requireActivity(), adapter)
        menuListView.layoutParams.width = (maxWidth * 1.05f).toInt()
        val popupWindow = PopupWindow(fragment.activity)
        popupWindow.contentView = menuView
        // This 500 px size is superseded by the WRAP_CONTENT layout mode set below.
        val DEFAULT_SIZE = 500
        popupWindow.width = DEFAULT_SIZE
        popupWindow.height = DEFAULT_SIZE
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popupWindow.isOutsideTouchable = true
        WindowHelper.setElevation(popupWindow, 8f)
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.setOnDismissListener { dismissPopup() }
        val contentView = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // Example: at density 2.0, the popup sits 8 px in from the top and side edges.
        val offset = (4 * DeviceInfo.density).toInt()
        try {
            // In right-to-left layouts the id is first passed through AngleUtil.mirror. Only an
            // effective id of 1 puts the popup on the left; any other id puts it on the right.
            var effectiveViewId = viewId
            if (LocalizedStrings.rightToLeft) {
                effectiveViewId = AngleUtil.mirror(viewId)
            }
            val gravity =
                if (effectiveViewId == 1) Gravity.LEFT else Gravity.RIGHT
            popupWindow.animationStyle =
                if (gravity == Gravity.RIGHT) R.style.RightPopupAnimation else R.style.LeftPopupAnimation
            popupWindow.showAtLocation(contentView, gravity or Gravity.TOP, offset, offset)
        } catch (t: Exception) {
            severe(t)
            return
        }
        this.popupWindow = popupWindow
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
    }

    companion object {
        /**
         * Measures every adapter row unconstrained and returns the largest width, or 0 for an
         * empty adapter. The previous row is passed back as the convert view so the adapter may
         * reuse it, with a bare FrameLayout as parent.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            val viewGroup = FrameLayout(context)
            var itemView: View? = null
            var maxWidth = 0
            for (i in 0 until adapter.count) {
                itemView = adapter.getView(i, itemView, viewGroup)
                itemView!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val itemWidth = itemView.measuredWidth
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth
                }
            }
            return maxWidth
        }
    }
}
