/*
 * Runs one or two JSON requests in a row to learn the radar's capabilities. When the radar's token
 * has expired or is missing, an authorize request goes first; the capabilities request then stores
 * its token on the radar and sends the radar's token as an Authorization header.
 */
package yo.lib.mp.model.radar

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.json.JsonRequestTask
import rs.core.task.CompositeTask
import yo.lib.mp.model.YoModel

/**
 * Loads the radar gateway's capabilities: first a token when the radar holds no valid one
 * (authorize/token with the remote-config account), then api/v1/capabilities with it.
 */
class CapabilitiesLoadTask(private val radar: YoRadar) : CompositeTask() {
    class Capabilities(@JvmField val capabilitiesData: CapabilitiesData)

    class Result(@JvmField val capabilities: Capabilities?)

    /**
     * Null until the capabilities request finishes; then its capabilities are null when the
     * request failed or the reply had no images array.
     */
    var result: Result? = null
        private set

    override fun doInit() {
        val baseUrl = radar.buildBaseUrl(null)
        var authTask: JsonRequestTask? = null
        if (!radar.isAuthenticationDatValid) {
            val config = YoModel.remoteConfig
            // A blank or empty config value becomes an empty user or password.
            val user = YoRadar.parseConfigString(config.getString("network_id_new") ?: "") ?: ""
            val password = YoRadar.parseConfigString(config.getString("content_provider_id_new") ?: "") ?: ""
            val url = baseUrl + "authorize/token?user=" + URLEncoder.encode(user, "UTF-8") +
                "&password=" + URLEncoder.encode(password, "UTF-8")
            authTask = JsonRequestTask(url, JsonObject(emptyMap()))
            add(authTask, false, "successive")
        }
        val capabilitiesTask = object : JsonRequestTask(baseUrl + "api/v1/capabilities") {
            // Runs when this request starts, after the authorize request, so its reply is there to
            // read.
            override fun doInit() {
                // The token of the authorize call that ran before this one.
                authTask?.let { applyAuthentication(it) }
                radar.authenticationData?.authHeaderValue?.let { addHeader("Authorization", it) }
                super.doInit()
            }
        }
        capabilitiesTask.onFinishCallbackFun = {
            val data = if (capabilitiesTask.isSuccess) CapabilitiesData.parseJson(capabilitiesTask.json) else null
            result = Result(data?.let { Capabilities(it) })
        }
        add(capabilitiesTask, false, "successive")
    }

    private fun applyAuthentication(task: JsonRequestTask) {
        val data = AuthenticationData.parseJson(task.json) ?: return
        // The token's age is counted from now; a reply without access_token leaves the radar's
        // data as it was.
        data.timestamp = App.currentTimeMillis()
        data.authHeaderValue = "Bearer " + data.accessToken
        radar.authenticationData = data
    }
}
