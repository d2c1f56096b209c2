/*
 * Pairs a file id with a task id, which toString prints in a compact "f=…, t=…" form.
 */
package yo.lib.mp.model.server.ml

class InferenceTaskParams(val fileId: String, val taskId: Long) {
    override fun toString(): String {
        return "f=$fileId, t=$taskId"
    }
}
