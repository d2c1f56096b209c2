/*
 * Runs tile requests in the background and hands each finished one to a single listener.
 * scheduleRequest attaches the finish handler before it launches execute, so the handler is in
 * place when execute fires onFinishSignal. submitRequest then marks the request finished and
 * notifies the listener, unless the queue is disposed.
 */
package rs.weather.radar.request

import kotlinx.atomicfu.atomic
import rs.weather.radar.tile.request.ParamsTileRequest

class TileRequestQueue {
    companion object

    var listener: RequestListener? = null
    private var suspended = false
    private var disposed = false
    private val launcher: RequestLauncher = RequestLauncher()
    private val counter = atomic(0)

    fun submitRequest(request: ParamsTileRequest) {
        if (disposed) return
        request.finished = true
        listener?.onRequestReady(request)
    }

    fun setSuspended(suspended: Boolean) {
        this.suspended = suspended
    }

    /**
     * Runs the request on the launcher; once it finishes, it is handed to the listener.
     */
    fun scheduleRequest(request: ParamsTileRequest) {
        counter.incrementAndGet()
        request.onFinishSignal.add { submitRequest(request) }
        launcher.launchJob { request.execute() }
    }

    interface RequestListener {
        fun onRequestReady(request: ParamsTileRequest)
    }
}
