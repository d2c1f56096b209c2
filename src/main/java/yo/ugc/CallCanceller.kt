/*
 * Adapts a Retrofit Call to UgcWebClient.Cancellable, so callers can cancel requests.
 */
package yo.ugc

import retrofit2.Call

class CallCanceller(private val call: Call<*>) :
    UgcWebClient.Cancellable {
    override fun cancel() {
        call.cancel()
    }
}
