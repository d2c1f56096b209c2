package yo.activity

import android.view.View
import yo.app.AndroidWindow
import yo.lib.mp.PermissionCallback
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.UnitSignal
import rs.core.thread.ThreadHost
import yo.app.R
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.game.football.FootballGame

/**
 * Android window of the app, hosted by [MainFragment].
 */
class MainScreenController(fragment: MainFragment, androidView: View) : AndroidWindow(fragment.requireActivity(), androidView, "app") {

    private val subscriptionChangeListener: () -> Unit = { this.onSubscriptionChanged() }

    override val controller = MainScreenCommands(fragment)

    init {
        this.fragment = fragment
        // Runs on every fragment resume; dispose() removes this same instance.
        fragment.onResumeEvent.add(subscriptionChangeListener)
    }

    private fun onSubscriptionChanged() {
        // Refreshes the controller through onResume() each time the fragment resumes.
        controller.onResume()
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        val mainFragment = this.fragment as MainFragment
        mainFragment.askPermissions(permissions, callback)
    }

    protected override fun onSplashRequested() {
        if (!this.isDestroyed) {
            val mainFragment = this.fragment as MainFragment
            mainFragment.showSplash()
        }
    }

    override fun dispose() {
        val mainFragment = this.fragment as MainFragment
        // Removes the listener added in init before the base class disposes the window.
        mainFragment.onResumeEvent.remove(subscriptionChangeListener)
        controller.dispose()
        super.dispose()
    }

    override fun onActivityResultCode(code: Int) {
        val mainFragment = this.fragment as MainFragment
        // The activity result code is passed on as the settings page to open.
        mainFragment.openSettingsFromMenu(code)
    }

    /**
     * Mostly cloudy or overcast where the window looks: the cloud surprise ("amelie", its wind on
     * the cumulus layer) has clouds to blow.
     */
    val isWeatherDark: Boolean
        get() = sceneModel.momentModel.weather.sky.clouds.isBad()

    /**
     * A surprise chosen in the menu: the landscape's parts play the special event of that name
     * (the sky's "amelie" wind). Runs on the GL thread.
     */
    fun selectLandscapeByName(name: String) {
        glThreadController.post {
            if (!isDestroyed) glView.screen.landscape.getView()?.specialEvent(name)
        }
    }

    /** The football surprise: starts the football game, unless a game is running. */
    fun showGuide() {
        glThreadController.post {
            if (!isDestroyed) {
                val games = glView.gameController
                if (games.game == null) games.startGame(FootballGame(glView))
            }
        }
    }
}

/**
 * What the main screen's gestures and buttons ask of [MainFragment] (the GL view's controller), and
 * the landscape panel that the screen follows: the landscape organizer, collapsed while it is not
 * shown. The window hands it to its GL view when the preload builds it. It stands in this file
 * while the main screen's files are out of the build.
 */
class MainScreenCommands(private val fragment: MainFragment) : GlScreenView.Controller, GlScreenView.PanelController {
    override val refreshRequestEvent = UnitSignal()
    override val stateChangedEvent = UnitSignal()

    private val organizerCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            stateChangedEvent.fire()
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
            stateChangedEvent.fire()
        }
    }

    init {
        fragment.childFragmentManager.registerFragmentLifecycleCallbacks(organizerCallbacks, false)
    }

    /**
     * The fragment resumed (back from a native window, a purchase among them): the screen's panel
     * reads the host's state again.
     */
    fun onResume() {
        refreshRequestEvent.fire()
    }

    /**
     * Opens the landscape organizer, the host's landscape panel.
     */
    fun open() {
        fragment.landscapeOrganizerController.open(null, null)
        stateChangedEvent.fire()
    }

    fun dispose() {
        fragment.childFragmentManager.unregisterFragmentLifecycleCallbacks(organizerCallbacks)
    }

    /**
     * A double tap ends presentation mode, as back does; elsewhere the landscape keeps it.
     */
    override fun handleDoubleTouch(): Boolean {
        if (!CoreConfig.isPresentationMode) return false
        fragment.win.presentationController().onBack()
        return true
    }

    /**
     * Pull to refresh: the location's current weather and forecast load again.
     */
    override fun refresh() {
        val weatherLocation = fragment.win.sceneModel.location.weatherLocation
        weatherLocation.current.refresh()
        weatherLocation.forecast.reload()
    }

    /**
     * The screen's more button (LandscapeScreen) reports its hour count, 2: the overflow menu opens
     * on that side, as [openMenu] with mode 2.
     */
    override fun setHourCount(count: Int) {
        openMenu(count)
    }

    override fun openMenu(mode: Int) {
        fragment.overflowMenuController.show2(mode)
    }

    override fun openSettings() {
        fragment.openOptionsActivity()
    }

    override fun openLocation(locationId: String) {
        fragment.openLocationSearch()
    }

    override fun showReportWeather() {
        fragment.openReportWeatherDialog()
    }

    override fun showRadar() {
        fragment.openRadarActivity()
    }

    override fun showAlert(locationId: String, alertId: String) {
        fragment.openWeatherAlert(locationId, alertId)
    }

    override fun showAlerts(locationId: String) {
        fragment.openWeatherAlerts(locationId)
    }

    override fun openLandscapeActions() {
        fragment.overflowMenuController.showSurpriseMenu()
    }

    override fun isPanelCollapsed(): Boolean {
        val organizer = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        return organizer == null || organizer.isHidden
    }

    override fun getThreadController(): ThreadHost = fragment.win.glThreadController

    /**
     * The activity keeps its orientation while the panel is open (posted to the main thread).
     */
    override fun setOrientationLocked(locked: Boolean) {
        App.mainThread().post {
            fragment.activity?.requestedOrientation =
                if (locked) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
