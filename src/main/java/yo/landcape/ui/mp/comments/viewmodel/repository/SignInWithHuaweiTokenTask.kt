/*
 * Signs a commenter in on the Commento server with a Huawei ID token by chaining three requests
 * inside one composite task. doInit asks for a new commenter token, and its handler stores
 * commenterToken and sends the Huawei login request built from that token and huaweiIdToken. A
 * successful reply to that leads to a POST to the self URL, whose parsed profile is stored in
 * commenter. Each step is started from the previous step's finish listener, so the lateinit fields
 * are filled in that order; a malformed reply ends the whole task through errorFinish.
 */
package yo.landcape.ui.mp.comments.viewmodel.repository

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.json.JsonRequestTask
import rs.core.log
import rs.core.task.CompositeTask
import yo.landcape.ui.mp.comments.server.CommentoUrls
import yo.landcape.ui.mp.comments.server.model.ApiResponse
import yo.landcape.ui.mp.comments.server.model.Commenter
import yo.landcape.ui.mp.comments.server.model.CommenterInfoRequest
import yo.landcape.ui.mp.comments.server.model.CommenterResponse
import yo.landcape.ui.mp.comments.server.model.TokenResponse2

class SignInWithHuaweiTokenTask(private val huaweiIdToken: String) : CompositeTask() {
    /**
     * Set only after the token reply parsed with a non-null token; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var commenterToken: String
    /**
     * Set only when the profile reply has success true and a commenter, so read it only after the
     * task finished successfully.
     */
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()
        downloadCommenterToken()
    }

    private fun downloadCommenterInfo() {
        log(TAG, "downloadCommenterInfo: ...")
        val json = CommenterInfoRequest(commenterToken = commenterToken).toJson()
        val urls = CommentoUrls
        val webRequestTask = JsonRequestTask(
            url = urls.selfUrl(),
            postData = json
        )
        webRequestTask.onFinishSignal.addListener { handleDownloadCommenterInfoResult(webRequestTask) }
        webRequestTask.setHeaders(urls.headers())
        // Unlike the token and Huawei requests, this one is added to the composite without an
        // explicit start call here.
        add(webRequestTask)
    }

    private fun downloadCommenterToken() {
        log(TAG, "downloadCommenterToken: ...")
        val urls = CommentoUrls
        val downloader = JsonRequestTask(urls.newCommenterTokenUrl())
        downloader.setHeaders(urls.headers())
        downloader.onFinishSignal.addListener { handleDownloadCommenterTokenResult(downloader) }
        downloader.start()
        add(downloader, false, "successive")
    }

    /**
     * Only a successful request is examined: a body that is not a JSON object ends the task with
     * the profile error, and success false or a null commenter ends it with the missing-profile
     * error.
     */
    private fun handleDownloadCommenterInfoResult(downloader: JsonRequestTask) {
        val isSuccess = downloader.isSuccess
        log(TAG, "handleDownloadCommenterInfoResult: $isSuccess")
        if (isSuccess) {
            val json: JsonElement? = downloader.getResponseJson()
            if (json is JsonObject) {
                val response = CommenterResponse.PARSER.parse(json)
                if (!response.success || response.commenter == null) {
                    errorFinish(RsError("error", "Profile missing in response"))
                    return
                }
                commenter = checkNotNull(response.commenter)
                return
            }
            errorFinish(RsError("error", "Error getting profile"))
        }
    }

    /**
     * On success the body must be a JSON object carrying commenterToken; only then does the chain
     * go on, so a missing token stops it before huaweiIdToken is ever sent.
     */
    private fun handleDownloadCommenterTokenResult(downloader: JsonRequestTask) {
        val isSuccess = downloader.isSuccess
        log(TAG, "handleDownloadCommenterTokenResult: $isSuccess")
        if (isSuccess) {
            val json: JsonElement? = downloader.getJson()
            if (json is JsonObject) {
                val response = TokenResponse2.PARSER.parse(json)
                if (response.commenterToken == null) {
                    errorFinish(RsError("error", "No token in response"))
                    return
                }
                // The null case already returned above, so this only turns the nullable field into
                // a String.
                commenterToken = checkNotNull(response.commenterToken)
                sendHuaweiCallback()
                return
            }
            errorFinish(RsError("error", "Error getting token"))
        }
    }

    /**
     * Reads jsonObject rather than getJson; a null object or a success-false ApiResponse ends the
     * task, using the server's message when it has one, and only a success reply goes on to fetch
     * the profile.
     */
    private fun handleSendHuaweiCallbackResult(requestTask: JsonRequestTask) {
        val isSuccess = requestTask.isSuccess
        log(TAG, "handleSendHuaweiCallbackResult: $isSuccess")
        if (!isSuccess) return
        val json = requestTask.jsonObject
        if (json == null) {
            errorFinish(RsError("error", "Not json response"))
            return
        }
        val response = ApiResponse.PARSER.parse(json)
        if (!response.success) {
            errorFinish(RsError("error", response.message ?: "Error response"))
            return
        }
        downloadCommenterInfo()
    }

    private fun sendHuaweiCallback() {
        log(TAG, "sendHuaweiCallback: ...")
        val urls = CommentoUrls
        // buildHuaweiLoginUrl takes both tokens, so this must run after commenterToken is set.
        val url = urls.buildHuaweiLoginUrl(commenterToken, huaweiIdToken)
        val requestTask = JsonRequestTask(url)
        requestTask.start()
        requestTask.onFinishSignal.addListener { handleSendHuaweiCallbackResult(requestTask) }
        add(requestTask, false, "successive")
    }

    companion object {
        private val TAG = "SignInWithHuaweiToken"
    }

}
