package yo.tv

import android.view.View
import yo.app.AndroidWindow
import yo.host.HostApp
import yo.lib.mp.PermissionCallback
import yo.ui.subscription.SubscriptionNavigator

class TvAppScreen(fragment: TvFragment, androidView: View) : AndroidWindow(fragment.requireActivity(), androidView, "tvApp") {
    private val backPressedCallback = { sceneEvent.fire() }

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
