/*
 * Wraps a Retrofit radar API built with a lenient JSON converter and the shared HTTP client.
 * authenticate() either returns a preset ForecaAuthSource or posts the login and password and
 * parses AuthenticationData. getTile fetches tile bytes. Both calls use execute(), so they block
 * the calling thread. getTile returns bytes on success, an empty array on HTTP 400 and null for
 * other failures, so callers can tell the cases apart.
 */
package rs.weather.radar.foreca

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import rs.core.json.JsonUtil
import rs.core.net.getHttpClient
import rs.core.service.CrashReporter
import rs.weather.radar.utils.RadarLog
import yo.lib.mp.model.radar.AuthenticationData

class ForecaWebClient(baseUrl: String) {

    private val api: ForecaApi
    /**
     * When non-null, authenticate() returns this source's data without touching the network.
     */
    private var cachedAuth: ForecaAuthSource? = null

    init {
        val json = Json {
            prettyPrint = true
            // ignoreUnknownKeys keeps extra fields in responses from failing deserialization.
            ignoreUnknownKeys = true
        }
        val contentType = "application/json".toMediaType()

        val builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory(contentType))

        // Construction fails with IllegalStateException if no shared HTTP client is available.
        builder.client(checkNotNull(getHttpClient()))

        val retrofit = builder.build()

        api = retrofit.create(ForecaApi::class.java)
    }

    /**
     * Returns null instead of throwing when decoding fails.
     */
    private fun bytesToString(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun handleTileError(request: Request, response: Response<*>): ByteArray {
        // Only a 400 whose body mentions an invalid date format is logged with its URL and
        // reported. Every path returns an empty array.
        if (response.code() == 400) {
            // Reading the error body can throw IOException, which propagates to the caller.
            val errorText = response.errorBody()?.bytes()
            if (errorText != null) {
                // it's a text
                val s = bytesToString(errorText)
                if (s != null) {
                    if (s.contains("Invalid date format")) {
                        RadarLog.logError("ForecaRetrofitWebClient", "handleTileErrorResponse: url=" + request.url + ", " + s)
                        CrashReporter.recordException(IllegalArgumentException(s))
                    }
                }
            }
        }

        return ByteArray(0)
    }

    @Throws(IOException::class)
    fun authenticate(login: String, password: String): AuthenticationData? {
        // A cached auth source skips the network call entirely. It is set through setAuthSource,
        // and passing null clears it.
        if (cachedAuth != null) {
            return cachedAuth!!.authentication
        }

        // Retrofit gives a null body for unsuccessful responses, so any non-2xx status ends in
        // null here.
        val call = api.authorize(login, password)
        val call1 = checkNotNull(call)
        val resp: Response<ResponseBody?> = call1.execute()
        RadarLog.log("ForecaRetrofitWebClient", "authenticate: resp code=" + resp.code())
        val body = resp.body() ?: return null

        // A parse failure is sent to CrashReporter and yields null, as does a parse that returns
        // no element.
        val json = runCatching { JsonUtil.parse(String(body.bytes(), Charset.forName("utf-8"))) }
        val element = json.getOrNull()
        if (element == null) {
            val error = json.exceptionOrNull()
            if (error != null) {
                CrashReporter.recordException(error)
            }
            return null
        }
        return AuthenticationData.parseJson(element)
    }

    @Throws(IOException::class)
    fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, id: Int, authHeaderValue: String): ByteArray? {
        val tileCall = api.getTileImage(z, x, y, requestTimeString, id, authHeaderValue)
        val call = checkNotNull(tileCall)
        RadarLog.log("YoRadar::ForecaWebClient", "getTile: " + call.request().url)
        val resp = call.execute()
        val timeString = "x=" + x + ", y=" + y + ", z=" + z + ", id=" + id + "  " + requestTimeString
        RadarLog.log("YoRadar::ForecaWebClient", "getTile: resp code=" + resp.code() + " for " + timeString)
        val body = resp.body()
        // Only a 2xx response with a body yields tile bytes.
        if (resp.isSuccessful && body != null) {
            return body.bytes()
        }
        // The empty array from handleTileError marks a bad request, distinct from null.
        if (resp.code() == 400) {
            val request = call.request()
            return handleTileError(request, resp)
        }

        val errorBody = resp.errorBody()
        RadarLog.log("YoRadar::ForecaWebClient", "getTile: error=" + (errorBody ?: ""))

        // Other statuses, or a successful response without a body, return null after logging.
        return null
    }

    /**
     * Passing null restores network authentication.
     */
    fun setAuthSource(auth: ForecaAuthSource?) {
        cachedAuth = auth
    }
}
