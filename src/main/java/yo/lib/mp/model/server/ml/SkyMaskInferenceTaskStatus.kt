package yo.lib.mp.model.server.ml

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonUtil

/**
 * The sky mask server's status of a queued inference task:
 * {"status":"queued", "taskId", "fileId", "processingTime", "queuePosition"} or {"status":"failed", "errorCode"}.
 * taskParams is null when the reply names no task.
 */
class SkyMaskInferenceTaskStatus(
    val queuePosition: Int,
    val taskParams: InferenceTaskParams?,
    val status: String?,
    val errorCode: String?
) {
    /** The server's estimate of the time left, ms. */
    var processingTime = 0L

    override fun toString(): String =
        "status=$status, errorCode=$errorCode, params=$taskParams, processingTime=$processingTime, queuePosition=$queuePosition"

    companion object {
        /** Null when the reply holds no status. */
        @JvmStatic
        fun parseJson(json: JsonElement?): SkyMaskInferenceTaskStatus? {
            val status = JsonUtil.getString(json, "status") ?: return null
            val fileId = JsonUtil.getString(json, "fileId")
            val taskId = JsonUtil.getString(json, "taskId")?.toLongOrNull()
            val params = if (fileId != null && taskId != null) InferenceTaskParams(fileId, taskId) else null
            return SkyMaskInferenceTaskStatus(JsonUtil.getInt(json, "queuePosition", 0), params, status,
                JsonUtil.getString(json, "errorCode")).also { it.processingTime = JsonUtil.getLong(json, "processingTime") }
        }
    }
}
