/*
 * Builds one child HTTP task in doInit, a body copy for GET or a JSON POST, copies this task's
 * headers, manual and retry settings onto it, and parses the response text in doFinish. For a POST
 * the text is first taken from the kept post child. Every getter returns the same parsed element.
 */
package rs.core.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.net.BaseDataTask
import rs.core.net.HttpGetDataTask
import rs.core.net.HttpPostTextTask
import rs.core.task.TaskEvent

/**
 * Gets JSON from url, or posts postData as JSON to it when given, and parses the response:
 * json is null when the body is not JSON.
 */
open class JsonRequestTask(url: String = "", var postData: JsonElement? = null) : BaseDataTask(url) {
    /**
     * Set only for a POST, so doFinish knows to pull the response text from it.
     */
    private var postTask: HttpPostTextTask? = null

    @get:JvmName("jsonValue")
    var json: JsonElement? = null
        private set

    val jsonObject: JsonObject? get() = json as? JsonObject
    val data: JsonElement? get() = json

    fun getJson(): JsonElement? = json
    fun getResponseJson(): JsonElement? = json
    fun resultJson(): JsonElement? = json

    override fun doInit() {
        val body = postData
        val task = if (body == null) {
            HttpGetDataTask.BodyCopyTask(this, url)
        } else {
            // body.toString() prints the element as JSON text.
            HttpPostTextTask(url, body.toString()).apply { requestType = "application/json; charset=utf-8" }.also { postTask = it }
        }
        // Copied in doInit, so settings made before the task starts reach the child.
        task.headers = headers
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        add(task)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        postTask?.let { responseText = it.responseText }
        // Null for a null or non-JSON body.
        json = JsonUtil.parseElement(responseText)
    }
}

