/*
 * Gets a sky mask for a photo from a remote ML service by running network subtasks as children of
 * this composite task. With photo bytes it uploads a multipart form, and the reply is either an
 * image (the mask itself) or JSON task status. With task params it goes straight to the download
 * request. A status reply schedules a wait, capped at 60 seconds, and then a download whose
 * processor again yields either a mask or another status. The loop ends on a mask, a "failed"
 * status, or too many status replies, and doFinish then sends a "done" request when both remote
 * ids are known.
 */
package yo.lib.mp.model.server.ml

import rs.core.App
import rs.core.RsError
import rs.core.event.Event
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.net.BaseHttpTask
import rs.core.net.DataProcessor
import rs.core.net.MultipartFormUploadTask
import rs.core.net.NetTask
import rs.core.net.NetTaskFactory
import rs.core.p
import rs.core.service.Analytics
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ElapsedTimeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.v
import yo.core.AppBuild
import yo.core.server.ServerConfig
import kotlin.math.min

/**
 * Executes cloud sky mask inference:
 * - uploads photo to cloud server
 * - waits for the processing
 * - downloads a mask
 */
class SkyMaskInferenceServerTask: CompositeTask {

    /**
     * When true, composeUploadUrl appends "&queued=1" to the upload URL.
     */
    private var testDelayOneTime = false

    /**
     * Read from the upload response headers; doFinish sends the done request only when both ids
     * are non-null, so a task built from InferenceTaskParams never sends it.
     */
    private var remoteTaskId: String? = null
    private var remoteFileId: String? = null

    /**
     * Latest status from the server; its taskParams supply the ids that submitDownloadMaskTask
     * puts in the download URL.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set

    /**
     * Method 'doInit' behavior depends on what bytes or id (task params) are supplied - bytes
     * or task params.
     */
    private var photoBytes: ByteArray? = null
    /**
     * Each parameterised constructor sets exactly one of these, while the no-arg constructor sets
     * neither, which makes doInit throw.
     */
    private var taskParams: InferenceTaskParams? = null

    private var waitTask: Task2? = null

    private var downloadTask: BaseHttpTask? = null

    /**
     * Null when NetTask.factory is null. Otherwise its getTaskName() is the upload domain, and it
     * is told each upload's outcome through finish().
     */
    private val domainChecker = NetTask.factory?.create("SkyMaskInferenceServerTask")

    /** number of 'task status' responses the requester already got from the server */
    private var maskDownloadWaitResponseCount = 0

    /**
     * Set in doInit and used by doFinish to log the "total" time.
     */
    private var taskStartTime = 0L

    /**
     * Filled from either an image upload reply or an image download reply.
     */
    var maskByteArray : ByteArray? = null
        private set

    /**
     * While non-zero, each download subtask is error-finished right after being added and the
     * counter drops by one; it starts at 0.
     */
    private var testMaskDownloadErrorCounter = 0

    constructor() : super()

    /**
     * Constructor for uploading photo and download mask after it's processed
     */
    constructor(photoBytes: ByteArray): this() {
        this.photoBytes = photoBytes
        this.taskParams = null
        name = "SkyMaskInferenceServerTask"
    }

    /**
     * Constructor for downloading existed inference task if it already has been uploaded to server
     */
    constructor(taskParams: InferenceTaskParams): this() {
        this.photoBytes = null
        this.taskParams = taskParams
    }

    private fun composeUploadUrl(serviceDomain: String): String {
        // The URL has the form protocolPrefix + "ml." + domain + "/q_sky_mask?cid=" + clientId,
        // with "&queued=1" appended in test mode.
        return ServerConfig.protocolPrefix + "ml." + serviceDomain + "/q_sky_mask" + "?cid=" + ServerConfig.clientId + if (testDelayOneTime) "&queued=1" else ""
    }

    private fun createDoneTask(): Task2 {
        val taskId = remoteTaskId
        val fileId = remoteFileId
        // Always uses AppBuild.defaultDomain(), not the checked upload domain, and posts an empty
        // body to /q_sky_mask/{taskId}/{fileId}/done.
        val url = ServerConfig.protocolPrefix + "ml." + AppBuild.defaultDomain() + "/q_sky_mask" + "/" + taskId + "/" + fileId + "/done" + "?cid=" + ServerConfig.clientId
        return NetTaskFactory.createRequestTask(url, "")
    }

    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        v("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result")
        // A null result means the processor produced nothing, for example when JSON failed to
        // parse, and this is treated as a download error.
        result ?: run {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR))
            return
        }
        // A status wins over mask bytes. The counter is raised before handleTaskStatus compares it
        // with the limit.
        result.taskStatus?.let {
            maskDownloadWaitResponseCount += 1
            handleTaskStatus(it)
            return
        }

        result.maskBytes?.let {
            maskByteArray = it
            Analytics.sendEvent("server_sky_inference_success", null)
        } ?: run {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR))
        }

    }

    private fun handleTaskStatus(status: SkyMaskInferenceTaskStatus) {
        // Uses errorFinish rather than the thread-safe variant, so it must run on the controller
        // thread.
        App.threadController().assertThread()
        val maxRequestCount = 5
        v("SkyMaskInferenceServerTask", "handleTaskStatus: status=$status, requestCount=$maskDownloadWaitResponseCount")
        if (status.status == "failed") {
            errorFinish(RsError(ID_INFERENCE_ERROR, status.errorCode))
            return
        }
        // Only download replies are counted. The first five status replies each lead to another
        // wait, and the sixth (count 6 > 5) fails, logged as "coupons_5".
        if (maskDownloadWaitResponseCount > maxRequestCount) {
            InferenceAnalytics.logServerInferenceError("coupons_" + maxRequestCount)
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR))
            return
        }
        inferenceTaskStatus = status
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(status.processingTime)
        submitWaitTask(status.processingTime)
    }

    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        v("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result")
        result.maskBytes?.let {
            maskByteArray = it
            Analytics.sendEvent("server_sky_inference_success", null)
            return
        }

        // A mask that arrived is kept even if cancelled, but a cancelled task never starts a wait.
        if (isCancelled) {
            return
        }

        // If the result has neither a mask nor a status, nothing more is submitted.
        result.taskStatus?.let {
            inferenceTaskStatus = it
            if (it.status == "failed") {
                errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, it.errorCode))
                return
            }
            InferenceAnalytics.logServerInferenceWaitTimeInMillis(it.processingTime)
            submitWaitTask(it.processingTime)
            return
        }
    }

    private fun onUploadPhotoError(uploadTask: MultipartFormUploadTask) {
        // Throws if the upload produced neither response bytes nor an error.
        val e = checkNotNull(uploadTask.error)
        v("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n$e")
        errorFinishThreadSafe(e)
    }

    private fun onWaitTaskFinish() {
        v("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        if (isCancelled) {
            return
        }
        submitDownloadMaskTask()
    }

    private fun submitDownloadMaskTask() {
        v("SkyMaskInferenceServerTask", "submitDownloadMaskTask")
        // Throws when no status is set; doInit and the status handlers set it before calling this.
        val taskParams = checkNotNull(inferenceTaskStatus?.taskParams)
        var url = ServerConfig.protocolPrefix + "ml." + AppBuild.defaultDomain() + "/q_sky_mask"
        url += "/${taskParams.taskId}"
        url += "/${taskParams.fileId}"
        val task = NetTaskFactory.createDownloadTask(url)
        // The mask or status is parsed by the processor while the body is received, so it is read
        // only after the task finishes successfully.
        task.userCanRetryAfterError = true
        val processor = MaskDownloadProcessor(task)
        task.dataProcessor = processor

        fun onDownloadError(e: Event) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }

        task.onErrorSignal.add(::onDownloadError)
        // Failed downloads only log analytics here; the result is handled only on success.
        task.onFinishCallbackFun = {
            task.onErrorSignal.remove(::onDownloadError)
            if (task.isSuccess) {
                handleDownloadMaskResult(processor.result)
            }
        }
        downloadTask = task
        add(task)
        if (testMaskDownloadErrorCounter != 0) {
            severe("Test finish download task with error")
            testMaskDownloadErrorCounter--
            task.errorFinish(RsError("error", "Test error"))
        }
    }

    private fun submitUploadPhotoTask() {
        v("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")
        Analytics.sendEvent("server_sky_inference_upload", null)
        // Falls back to the default domain when there is no domain checker or it returns null.
        val serviceDomain = domainChecker?.getTaskName() ?: AppBuild.defaultDomain()
        val url = composeUploadUrl(serviceDomain)
        p("Sky mask inference, url=$url")
        val uploadTask = NetTaskFactory.createUploadTask(url)
        uploadTask.userCanRetryAfterError = true
        // The blur flags and the JPEG file part are the whole multipart body; photoBytes must be
        // non-null here.
        val map = uploadTask.formData()
        map["k_blur"] = "1"
        map["s_blur"] = "1"
        map["file"] = MultipartFormUploadTask.FilePart("photo.jpg", "image/jpeg", checkNotNull(photoBytes))

        // The domain is re-read before every retry, so a retry can target another domain after a
        // failed attempt was reported to domainChecker.
        fun onBeforeRetry(e: TaskEvent) {
            val retryDomain = domainChecker?.getTaskName() ?: AppBuild.defaultDomain()
            uploadTask.url = composeUploadUrl(retryDomain)
        }

        fun onUploadError(e: Event) {
            severe("UploadError, error...\n" + uploadTask.error)
            domainChecker?.finish(false, uploadTask.error)
        }

        uploadTask.onBeforeRetrySignal.add(::onBeforeRetry)
        uploadTask.onErrorSignal.add(::onUploadError)
        // It reports the outcome to domainChecker and detaches the listeners before the cancel
        // check, so that cleanup also happens for cancelled uploads.
        uploadTask.onFinishCallbackFun = finish@{
            InferenceAnalytics.logInferenceExecutionTime("photo upload", App.currentTimeMs() - uploadTask.startMs)
            domainChecker?.finish(uploadTask.isSuccess, uploadTask.error)
            uploadTask.onErrorSignal.remove(::onUploadError)
            uploadTask.onBeforeRetrySignal.remove(::onBeforeRetry)
            if (uploadTask.isCancelled) {
                return@finish
            }
            // The ids are captured before the body check, so doFinish can still send "done" when
            // headers arrived but the body did not.
            remoteTaskId = uploadTask.responseHeaders?.get(KEY_HEADER_TASK_ID)
            remoteFileId = uploadTask.responseHeaders?.get(KEY_HEADER_FILE_ID)

            var parsedResult : DownloadMaskResult
            val responseType = uploadTask.contentType
            val taskBytes = uploadTask.responseBytes ?: run {
                checkNotNull(uploadTask.error)
                onUploadPhotoError(uploadTask)
                return@finish
            }

            // Dispatches on content type. For example, an X-Task-Processing-Time of "1234.7"
            // parses to 1234.7 and is logged as 1234 ms.
            if (responseType?.contains("image") == true) {
                InferenceAnalytics.logInferenceExecutionTime("mask download", App.currentTimeMs() - uploadTask.startMs)
                uploadTask.responseHeaders?.get("X-Task-Processing-Time")?.let {
                    it.toDoubleOrNull()?.let { value ->
                        InferenceAnalytics.logInferenceExecutionTime("inference", value.toLong())
                    }
                }
                parsedResult = DownloadMaskResult().apply { maskBytes = taskBytes }
            } else if (responseType?.contains("json") == true) {
                val jsonString = String(taskBytes)
                val jsonElements = JsonUtil.parse(jsonString)
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(jsonElements)
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                    errorFinish(RsError("error", LocalizedStrings.translate("Error")))
                    return@finish
                }
                parsedResult = DownloadMaskResult().apply { this.taskStatus = taskStatus }
            } else {
                // Any reply that is neither image nor JSON throws from inside the finish callback.
                throw IllegalStateException("Unexpected response type=$responseType")
            }

            handleUploadPhotoResult(parsedResult)
        }
        add(uploadTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        InferenceAnalytics.logInferenceExecutionTime("total", App.currentTimeMs() - taskStartTime)

        if (remoteTaskId == null || remoteFileId == null)
            return

        // Started on its own rather than added as a child, because this composite is already
        // finishing.
        createDoneTask().start()
    }

    override fun doInit() {
        taskStartTime = App.currentTimeMs()
        // Photo bytes take priority over task params.
        if (photoBytes != null) {
            submitUploadPhotoTask()
            return
        }
        if (taskParams != null) {
            // A synthetic status that wraps the given params, so that submitDownloadMaskTask can
            // read the ids from inferenceTaskStatus.
            inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, checkNotNull(taskParams), null, null)
            submitDownloadMaskTask()
            return
        }
        throw Error("Not implemented")
    }

    private fun submitWaitTask(timeMs: Long) {
        v("SkyMaskInferenceServerTask", "submitWaitTask: $timeMs (${(timeMs / 1000L)} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", timeMs)
        // The logged wait is uncapped, but the actual wait is capped: 90000 ms logs 90000 and
        // waits 60000.
        val waitTimeMs = min(timeMs, 60000L);
        val task: Task2 = ElapsedTimeTask(waitTimeMs)
        // once() makes the download start a single time per wait.
        task.onFinishSignal.once { onWaitTaskFinish() }
        waitTask = task
        add(task)
    }


    /**
     * Turns a download body into a DownloadMaskResult: an image becomes maskBytes, and JSON
     * becomes taskStatus.
     */
    private class MaskDownloadProcessor(val task: BaseHttpTask): DataProcessor() {
        var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            // The content type and headers must be present, otherwise checkNotNull throws.
            val contentType = checkNotNull(task.contentType)
            val headers = checkNotNull(task.responseHeaders)

            if (contentType.contains("image")) {
                headers["X-Task-Processing-Time"]?.let {
                    it.toDoubleOrNull()?.let {
                        val time = it.toLong()
                        InferenceAnalytics.logInferenceExecutionTime("inference", time)
                    }
                }

                result = DownloadMaskResult()
                result!!.maskBytes = data
                return
            }

            if (contentType.contains("json")) {
                val jsonString = String(data)
                val jsonElements = JsonUtil.parse(jsonString)
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(jsonElements)
                // Leaves result null, which handleDownloadMaskResult turns into
                // ID_MASK_DOWNLOAD_ERROR.
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    return
                }
                result = DownloadMaskResult()
                result!!.taskStatus = taskStatus
                return
            }

            throw IllegalStateException("Unexpected data type: $contentType")
        }
    }

    companion object {
        /**
         * Response headers on the upload reply that carry the remote task and file ids.
         */
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"

        /**
         * Error ids: a download or polling failure, and a server-reported "failed" status whose
         * errorCode is passed along.
         */
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
        const val ID_INFERENCE_ERROR = "inferenceError"
    }
}
