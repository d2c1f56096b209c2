/*
 * Signs a commenter in on the Commento server with a Google access token, chaining three requests
 * in one composite task. doInit checks the thread, asks for a new commenter token and logs the
 * final outcome. The token handler stores commenterToken and sends the Google login URL built from
 * it and accessToken; a successful login request leads to a POST to the self URL whose profile
 * fills commenter. Each step is started from the previous step's finish listener, so the lateinit
 * fields are filled in that order, and malformed JSON replies end the task through errorFinish.
 */
package yo.landcape.ui.mp.comments.viewmodel.repository

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.json.JsonRequestTask
import rs.core.log
import rs.core.task.Task2
import rs.core.net.NetTaskFactory
import rs.core.task.CompositeTask
import rs.core.util.ThreadUtil
import yo.landcape.ui.mp.comments.server.CommentoUrls
import yo.landcape.ui.mp.comments.server.model.Commenter
import yo.landcape.ui.mp.comments.server.model.CommenterInfoRequest
import yo.landcape.ui.mp.comments.server.model.CommenterResponse
import yo.landcape.ui.mp.comments.server.model.TokenResponse2

class SignWithGoogleTokenTask(private val accessToken: String) : CompositeTask() {
    /**
     * Filled by the token handler before both the Google callback and the profile request read it;
     * reading it earlier throws.
     */
    lateinit var commenterToken: String
    /**
     * Only set when the profile reply has success true and a commenter; read it after a successful
     * finish, since it throws before that.
     */
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()
        // Fails when doInit is entered on a thread other than the one ThreadUtil expects.
        ThreadUtil.assertThread()
        downloadCommenterToken()
        // Logs success or failure once the whole chain finishes, whichever step ended it.
        onFinishSignal.addListener {
            log(TAG, "onFinish: ${isSuccess()}")
        }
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
     * Only a successful request is examined: a non-object body ends the task with the profile
     * error, and success false or a null commenter ends it with the missing-profile error.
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
     * On success the body must be a JSON object with commenterToken; only then is the Google
     * callback sent, so accessToken is not used when the token is missing.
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
                commenterToken = checkNotNull(response.commenterToken)
                sendGoogleCallback(commenterToken, accessToken)
                return
            }
            errorFinish(RsError("error", "Error getting token"))
        }
    }

    /**
     * The login request is a plain net task, not a JsonRequestTask, so only its success flag is
     * checked and no body is parsed before the profile is fetched.
     */
    private fun handleSendGoogleCallbackResult(requestTask: Task2) {
        val isSuccess = requestTask.isSuccess
        log(TAG, "handleSendGoogleCallbackResult: $isSuccess")
        if (isSuccess) {
            downloadCommenterInfo()
        }
    }

    /**
     * Called only after commenterToken is set; the URL built from both tokens is requested through
     * NetTaskFactory.
     */
    private fun sendGoogleCallback(commenterToken: String, accessToken: String) {
        log(TAG, "sendGoogleCallback: ...")
        val urls = CommentoUrls
        val url = urls.buildGoogleLoginUrl(commenterToken, accessToken)
        val requestTask = NetTaskFactory.instance.createNetTask(url)
        requestTask.start()
        requestTask.onFinishSignal.addListener { handleSendGoogleCallbackResult(requestTask) }
        add(requestTask, false, "successive")
    }

    companion object {
        private val TAG = "SignWithGoogleTokenTask"
    }

}
