/*
 * Fetches radar tiles with a bearer token, authenticating through ForecaWebClient when the token
 * is missing or expired. authenticate() keeps the result locally and also publishes it to
 * YoModel.radar. getTile reads the header from YoModel.radar, not from the local field.
 * ensureAuthenticated is synchronized, so concurrent tile requests do not authenticate in
 * parallel, and it turns failures into false.
 */
package rs.weather.radar.foreca

import java.io.IOException
import kotlinx.serialization.SerializationException
import rs.core.App
import rs.core.CoreConfig
import rs.core.severe
import rs.core.service.Analytics
import rs.weather.radar.RadarCredentials
import rs.weather.radar.utils.RadarLog
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

class ForecaRadarProvider(private val webClient: ForecaWebClient) {
    private var authData: AuthenticationData? = null

    private fun isAuthValid(): Boolean {
        val authData = authData ?: return false
        // expiresIn is in seconds. With expiresIn 3600, a token is valid after 3599 elapsed
        // seconds and expired at 3600.
        val deltaTimeSec = (App.currentTimeMillis() - authData.timestamp) / 1000L
        return deltaTimeSec < authData.expiresIn
    }

    @Throws(IOException::class)
    private fun authenticate(): Boolean {
        if (authData != null && isAuthValid()) return true

        // Cleared first, so a failed attempt leaves no stale data behind.
        authData = null

        // Throws IllegalStateException before credentials are set up. ensureAuthenticated catches
        // it and returns false.
        val login = checkNotNull(RadarCredentials.getLogin())
        val password = checkNotNull(RadarCredentials.getPassword())

        val data = webClient.authenticate(login, password)
        logAction("auth")
        RadarLog.logInfo("YoRadar::ForecaWebClient", "authenticate: success=" + (data!=null))
        if (data==null) return false

        // The expiry clock starts when the response is received here, not at any server-side time.
        data.timestamp = App.currentTimeMillis()

        data.authHeaderValue = "Bearer " + data.accessToken
        authData = data
        val radar = YoModel.radar
        radar.authenticationData = data
        return true
    }

    private fun logAction(action: String) {
        val params = mapOf("action" to action)
        Analytics.sendEvent("radar_foreca", params)
    }

    fun getTile(x: Int, y: Int, z: Int, id: Int, time: String): ByteArray? {
        val radar = YoModel.radar
        // Authenticates only when the model reports its data invalid. A failed authentication
        // yields null rather than an exception.
        if (!radar.isAuthenticationDatValid && !ensureAuthenticated()) return null

        val data = YoModel.radar.authenticationData ?: return null

        val authHeaderValue = data.authHeaderValue ?: return null

        try {
            var respBytes = webClient.getTile(z, x, y, time, id, authHeaderValue)
            logAction("tile")
            return respBytes
        } catch (e: Exception) {
            severe(e)
        }
        return null
    }

    @Synchronized
    fun ensureAuthenticated(): Boolean {
        try {
            return authenticate()
        } catch (e: SerializationException) {
            // Debug builds rethrow JSON parsing errors so they surface. Release builds only log
            // them.
            if (CoreConfig.debug) throw IllegalStateException(e)
            else severe(e)
        } catch (e: Exception) {
            severe(e)
        }
        return  false
    }

    companion object
}
