/*
 * For each location result, starts a foreground, server-forced LocationInfoLoadTask for that id
 * and appends "_w" to the given clientItem.
 */
package yo.core.location

/**
 * Downloads location info for given location ids
 */

class ClientLocationDownloader : LocationCallback2() {
    /**
     * Holds each running task until its finish callback removes it.
     */
    private val tasks = ArrayList<LocationInfoLoadTask>()

    private fun onTaskFinished(task: LocationInfoLoadTask) {
        tasks.remove(task)
    }

    override fun onLocationResult(locationId: String, clientItem: String) {
        val request = ServerLocationInfoRequest(locationId)
        request.background = false
        request.clientItem = clientItem + "_w"
        val task = LocationInfoLoadTask(request)
        task.name = "SimpleLocationInfoDownloader"
        task.forceServer = true
        task.onFinishCallbackFun = {onTaskFinished(task)}
        tasks.add(task)
        task.start()
    }
}
