package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.core.App
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import yo.core.location.LocationInfo
import yo.lib.mp.model.YoModel

/**
 * The radar gateway's access token, as its authorize call answers it; timestamp is when it came.
 */
class AuthenticationData {
    var accessToken: String? = null
    var expiresIn = 0L
    var timestamp = 0L
    var authHeaderValue: String? = null

    companion object {
        @JvmStatic
        fun parseJson(json: JsonElement?): AuthenticationData? {
            val token = JsonUtil.getString(json, "access_token") ?: return null
            return AuthenticationData().also {
                it.accessToken = token
                it.expiresIn = JsonUtil.getLong(json, "expires_in")
            }
        }
    }
}

/**
 * The radar: the gateway's base url from the remote config and the token the tile requests use.
 */
class YoRadar {
    var authenticationData: AuthenticationData? = null

    /**
     * The token is valid while its age in whole seconds is below expiresIn.
     */
    val isAuthenticationDatValid: Boolean
        get() {
            val data = authenticationData ?: return false
            return (App.currentTimeMillis() - data.timestamp) / 1000L < data.expiresIn
        }

    fun buildBaseUrl(domain: String?): String = YoModel.remoteConfig.buildForecaRadarBaseUrl(domain)

    private var loadTask: CapabilitiesLoadTask? = null

    /**
     * The capabilities load under way or done with success; a new one replaces a failed one.
     */
    fun load(): CapabilitiesLoadTask {
        val current = loadTask
        if (current != null && (current.isRunning || current.isSuccess)) return current
        val task = CapabilitiesLoadTask(this)
        loadTask = task
        task.start()
        return task
    }

    companion object {
        /**
         * The radar covers any place with coordinates.
         */
        @JvmStatic
        fun isRadarAvailable(info: LocationInfo?): Boolean = info?.coordinates != null

        @JvmStatic
        fun findRadarLabel(info: LocationInfo?): String = LocalizedStrings.translate("Radar")

        @JvmStatic
        fun findRadarIconId(info: LocationInfo?): String = "radar"

        /**
         * A remote-config value with its blanks trimmed; null when empty.
         */
        @JvmStatic
        fun parseConfigString(s: String): String? = s.trim().ifEmpty { null }
    }
}
