package rs.core.net

import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpClientFactory {
    /**
     * A client builder with the timeouts of NetConfig; retryOnFailure sets OkHttp's retry on a
     * failed connection.
     */
    @JvmStatic
    @JvmOverloads
    fun newBuilder(retryOnFailure: Boolean = true): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(NetConfig.connectTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(NetConfig.readTimeout, TimeUnit.MILLISECONDS)
        .writeTimeout(NetConfig.writeTimeout, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(retryOnFailure)

    /**
     * Runs a GET on the calling thread; the body's stream, or null when the request fails.
     */
    @JvmStatic
    fun openInputStream(uri: Uri): InputStream? = try {
        val response = HttpClient.instance().newCall(Request.Builder().url(uri.toString()).build()).execute()
        if (response.isSuccessful) response.body?.byteStream() else {
            response.close()
            null
        }
    } catch (e: IOException) {
        null
    }
}

/** The shared client. */
object HttpClient {
    private val client: OkHttpClient by lazy { HttpClientFactory.newBuilder().build() }

    @JvmStatic
    fun instance(): OkHttpClient = client
}

object HttpClientProvider {
    @JvmStatic
    fun getClient(): OkHttpClient = HttpClient.instance()
}

fun getHttpClient(): OkHttpClient? = HttpClient.instance()
