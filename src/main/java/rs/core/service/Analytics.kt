/*
 * Static analytics front end that forwards events and user properties to the EventTracker given to
 * attach; calls made before attach are dropped without notice.
 */
package rs.core.service

abstract class Analytics {
    companion object {
        private lateinit var service: EventTracker

        @JvmStatic
        val instance: Companion get() = this

        @JvmStatic
        fun sendEvent(name: String, params: Map<String, String>? = null) {
            // isInitialized guards the lateinit field, which would throw if read unset.
            if (!::service.isInitialized) return
            service.trackEvent(name, params)
        }

        @JvmStatic
        fun logEvent(name: String, params: Map<String, String>?) = sendEvent(name, params)

        fun setUserProperty(key: String, value: String) {
            if (!::service.isInitialized) return
            service.setUserProperty2(key, value)
        }

        fun attach(analyticsService: EventTracker) {
            service = analyticsService
        }
    }
}
