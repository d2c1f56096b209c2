/*
 * Launch calls the native UI's onDestroy and finishes the guide in the same call.
 */
package yo.lib.mp.guide

class ForecastGuide(host: GuideController): TimedGuide(host) {

    override fun launch() {
        host.window.nativeUi.onDestroy()
        finish()
    }
}
