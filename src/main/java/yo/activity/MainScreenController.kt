package yo.activity

import android.view.View
import yo.app.AndroidWindow
import yo.lib.mp.PermissionCallback

/**
 * Android window of the app, hosted by [MainFragment].
 */
class MainScreenController(fragment: MainFragment, androidView: View) : AndroidWindow(fragment.requireActivity(), androidView, "app") {

    private val subscriptionChangeListener: () -> Unit = { this.onSubscriptionChanged() }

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
        super.dispose()
    }

    override fun onActivityResultCode(code: Int) {
        val mainFragment = this.fragment as MainFragment
        // The activity result code is passed on as the settings page to open.
        mainFragment.openSettingsFromMenu(code)
    }
}
