/*
 * Opens the native showcase on launch and finishes at once. ourInstance holds the live instance:
 * building a second one while one exists records an exception but still takes the slot, and
 * disposal clears it.
 */
package yo.lib.mp.guide

import rs.core.service.CrashReporter

class ShowcaseGuide(host: GuideController): TimedGuide(host) {

    init {
        if (ourInstance != null) CrashReporter.recordException(IllegalStateException("ourInstance is not null"))
        ourInstance = this
    }

    override fun launch() {
        host.window.nativeUi.openShowcase()
        finish()
    }

    override fun onDisposed() {
        super.onDisposed()
        ourInstance = null
    }

    companion object {
        private var ourInstance: ShowcaseGuide? = null

    }
}
