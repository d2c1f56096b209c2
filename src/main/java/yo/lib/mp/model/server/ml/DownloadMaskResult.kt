package yo.lib.mp.model.server.ml

/**
 * A sky mask server reply: the mask itself, or the status of the task still to wait on.
 */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null

    override fun toString(): String = "mask=${maskBytes?.size} bytes, status=$taskStatus"
}
