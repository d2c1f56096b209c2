/*
 * Sends user-contributed weather fields to the UGC server through a Retrofit WeatherApi and
 * reports only success or failure. Each postWeather call enqueues an asynchronous request and
 * returns a handle that can cancel it. Results reach the single callback property through the
 * app's thread controller rather than on Retrofit's callback thread.
 */
package yo.ugc

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import rs.core.App
import rs.core.severe
import rs.core.net.HttpClientProvider
import rs.core.util.Assertions
import rs.lib.AppLog
import yo.core.AppBuild
import yo.core.server.ServerConfig
import yo.ugc.api.WeatherApi

class UgcWebClient {

    interface Cancellable {
        fun cancel()
    }

    /**
     * Built once per client. The base URL is the root domain with a "ugc." prefix, behind the
     * server protocol prefix.
     */
    private val api: WeatherApi = run {
        val apiDomain = "ugc." + AppBuild.getRootDomain()
        val baseUrl = ServerConfig.baseUrl + apiDomain
        // Unknown keys are ignored and lenient parsing is enabled, so extra or loosely formatted
        // response fields do not fail decoding.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val jsonContentType = "application/json".toMediaType()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory(jsonContentType))
            .client(HttpClientProvider.getClient())
            .build()
        retrofit.create(WeatherApi::class.java)
    }

    /**
     * One callback serves every request; it is read when each result is delivered, so reassigning
     * it also redirects requests that are still pending.
     */
    var callback: ((ok: Boolean) -> Unit)? = null

    fun postWeather(fields: Map<String, String>): Cancellable {
        AppLog.logTagged("UgcWebClient", "postWeather: fields=${fields.size}")
        Assertions.check()
        val call = api.fetchWeather(fields)
        val cancellable = CallCanceller(call)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                AppLog.logTagged("UgcWebClient", "postWeather: response code=${response.code()}")
                App.getThreadController().postTask {
                    // isSuccessful is true only for 2xx codes; a 404, for example, still arrives
                    // here and reports false.
                    callback?.invoke(response.isSuccessful)
                }
            }

            // Network errors and cancellations through the returned handle both end here and
            // report false.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.printStackTrace()
                severe(t)
                App.getThreadController().postTask {
                    callback?.invoke(false)
                }
            }
        })
        // The handle cancels the enqueued call; the callback still fires, with false.
        return cancellable
    }
}
