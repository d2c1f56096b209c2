package yo.tv

import android.content.Intent
import android.view.View
import rs.core.App
import rs.core.event.UnitSignal
import rs.core.thread.ThreadHost
import yo.app.AndroidWindow
import yo.host.HostApp
import yo.lib.mp.gl.view.GlScreenView
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity
import yo.lib.mp.PermissionCallback
import yo.ui.subscription.SubscriptionNavigator

class TvAppScreen(fragment: TvFragment, androidView: View) : AndroidWindow(fragment.requireActivity(), androidView, "tvApp") {
    private val backPressedCallback = { sceneEvent.fire() }

    override val displayMode: Int
        get() = 2

    override fun attachScreenCommands(view: GlScreenView) {
        val commands = TvScreenCommands(this)
        view.controller = commands
        view.panelController = commands
    }

    init {
        this.fragment = fragment
        // The lambda is kept in a field so that unsubscribe in dispose can match the same
        // instance.
        fragment.getEventDispatcher().subscribe(backPressedCallback)
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        (fragment as TvFragment).requestPermissions(permissions, callback)
    }

    override fun onSplashRequested() {
        val rootFragment = (fragment as TvFragment).rootFragment
        // With no location selected, the splash opens search instead of scrolling.
        if (HostApp.model.locationManager.selectedId == null) {
            rootFragment.openSearch()
        } else {
            rootFragment.scrollToCurrentLocation()
        }
    }

    override fun dispose() {
        (fragment as TvFragment).getEventDispatcher().unsubscribe(backPressedCallback)
        super.dispose()
    }

    override fun onActivityResultCode(resultCode: Int) {
        // Opens the store for every result code.
        SubscriptionNavigator.openUnlimitedStore(fragment.requireActivity())
    }
}

/**
 * What the TV screen's buttons ask of the TV's fragments (the GL view's controller), on the main
 * thread. The TV opens its landscapes in an activity, never in a panel beside the screen, so the
 * screen's landscape panel stays collapsed. The TV screen has no radar, weather report or
 * landscape actions buttons.
 */
class TvScreenCommands(private val window: TvAppScreen) : GlScreenView.Controller, GlScreenView.PanelController {
    override val refreshRequestEvent = UnitSignal()
    override val stateChangedEvent = UnitSignal()

    private val fragment: TvFragment
        get() = window.fragment as TvFragment

    override fun handleDoubleTouch(): Boolean = false

    override fun refresh() {
        val weatherLocation = window.sceneModel.location.weatherLocation
        weatherLocation.current.refresh()
        weatherLocation.forecast.reload()
    }

    override fun setHourCount(count: Int) {
        openMenu(count)
    }

    /** The TV's menu is its navigation, opened on the current location. */
    override fun openMenu(mode: Int) {
        App.mainThread().post { fragment.rootFragment.scrollToCurrentLocation() }
    }

    override fun openSettings() {
        App.mainThread().post { fragment.rootFragment.openSettings() }
    }

    override fun openLocation(locationId: String) {
        App.mainThread().post { fragment.rootFragment.openSearch() }
    }

    override fun showReportWeather() = throw UnsupportedOperationException("no weather report on the TV")

    override fun showRadar() = throw UnsupportedOperationException("no radar on the TV")

    override fun showAlert(locationId: String, alertId: String) {
        val intent = Intent(window.getActivity(), WeatherAlertActivity::class.java)
        intent.putExtra("abstractId", locationId)
        intent.putExtra("alertId", alertId)
        App.mainThread().post { fragment.startActivity(intent) }
    }

    override fun showAlerts(locationId: String) {
        val intent = Intent(window.getActivity(), WeatherAlertListActivity::class.java)
        intent.putExtra("abstractId", locationId)
        App.mainThread().post { fragment.startActivity(intent) }
    }

    override fun openLandscapeActions() = throw UnsupportedOperationException("no landscape actions on the TV")

    override fun isPanelCollapsed(): Boolean = true

    override fun getThreadController(): ThreadHost = window.glThreadController

    override fun setOrientationLocked(locked: Boolean) {
        // A TV keeps its orientation.
    }
}
