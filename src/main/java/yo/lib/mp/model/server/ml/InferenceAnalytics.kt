/*
 * Reports server sky inference telemetry: step timings go only to the local log, while errors and
 * wait times become Analytics events.
 */
package yo.lib.mp.model.server.ml

import rs.core.log
import rs.core.service.Analytics

object InferenceAnalytics {

    fun logInferenceExecutionTime(step: String, time: Long) {
        log("server_sky_inference: $step $time ms")
    }

    fun logServerInferenceError(cause: String) {
        val params = HashMap<String, String>()
        params["cause"] = cause
        Analytics.sendEvent("server_sky_inference_error", params)
    }

    fun logServerInferenceWaitTimeInMillis(time: Long) {
        val params = HashMap<String, String>()
        // The params map holds only strings, so the millisecond count is sent as text.
        params["time_msec"] = time.toString()
        Analytics.sendEvent("server_sky_inference_time", params)
    }
}
