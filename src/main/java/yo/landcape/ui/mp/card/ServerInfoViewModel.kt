/*
 * Resolves a landscape item from serialized arguments, fetches its server-side info and sends like
 * or dislike votes, merging each response into the shared LandscapeInfo record. setArguments must
 * run first, because it initializes landscapeItem, attaches the cached info record and starts the
 * info load. The info load and the vote each keep their own request slot, which holds at most one
 * running task. Each finish handler clears its slot and reports idle through its own callback.
 * onDispose drops both callbacks and cancels any pending request after detaching its finish
 * listeners.
 */
package yo.landcape.ui.mp.card

import kotlinx.serialization.json.JsonObject

import rs.core.log
import rs.core.CoreConfig
import rs.core.json.JsonRequestTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.ParamsBundle
import rs.lib.mp.ui.UiViewModel

import yo.core.server.ServerConfig
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.viewmodel.TaskState

/**
 * View model intended to load and hold landscape server info and to send like votes to the server.
 */
class ServerInfoViewModel : UiViewModel() {

    private var stateCallback: ((TaskState) -> Unit)? = null

    private var actionCallback: ((TaskState) -> Unit)? = null

    lateinit var landscapeItem: LandscapeItem
        private set

    private var serverInfo: ServerLandscapeInfo? = null

    private var likeRequest: Task2? = null

    private var infoRequest: Task2? = null

    /**
     * A missing "item" string throws. The existing LandscapeInfo for this landscape id is reused,
     * or a new one is registered so later responses have a record to update.
     */
    fun setArguments(args: ParamsBundle) {
        val json = requireNotNull(args.getString("item"))
        val item = LandscapeItem.fromJson(json)
        var info = LandscapeInfoCollection.getOrNull(item.landscapeId)
        if (info == null) {
            info = LandscapeInfo(item.landscapeId)
            LandscapeInfoCollection.put(info)
        }
        item.info = info
        landscapeItem = item
        loadServerInfo()
    }

    private fun loadServerInfo() {
        log("LandscapeOrganizer::ServerInfoViewModel", "loadServerInfo: $landscapeItem")
        // While a load is in flight, a repeated call only reports running again and never starts a
        // second request.
        if (infoRequest != null) {
            stateCallback?.invoke(TaskState.ofRunning())
            return
        }
        if (serverInfo == null) {
            stateCallback?.invoke(TaskState.ofRunning())
            val url = "${LANDSCAPE_INFO_URL}?lid=${landscapeItem.serverId}"
            val request = JsonRequestTask(url)
            // The listener is attached before start, so the handler is in place whenever the task
            // finishes.
            request.onFinishSignal.add { e -> onServerInfoLoaded(request, this, e) }
            infoRequest = request
            request.start()
            return
        }
        stateCallback?.invoke(TaskState.ofIdle())
    }

    private fun onServerInfoLoaded(request: JsonRequestTask, vm: ServerInfoViewModel, e: TaskEvent) {
        val json = request.jsonObject
        if (json != null) {
            val serverInfo = ServerLandscapeInfo.fromServerJson(json)
            val info = checkNotNull(vm.landscapeItem.info)
            val localServerInfo = info.serverInfo
            // When a local server record exists, its isPremium value replaces the one parsed from
            // the response.
            if (localServerInfo != null) {
                serverInfo.isPremium = localServerInfo.isPremium
            }
            info.serverInfo = serverInfo
            info.invalidateAll()
            info.apply()
        }
        // The slot is cleared even when no JSON object arrived, and idle is still reported, so a
        // later call can retry.
        vm.infoRequest = null
        vm.stateCallback?.invoke(TaskState.ofIdle())
    }

    fun sendLikeVote(value: Boolean) {
        // Only one vote may be in flight; a second call before the response arrives throws
        // IllegalStateException.
        check(likeRequest == null)
        actionCallback?.invoke(TaskState.ofRunning())
        // For value true this yields API_URL + "like?cid=" + clientId + "&lid=" + serverId; false
        // uses "dislike".
        val url = "${if (value) LIKE_URL else DISLIKE_URL}?cid=${ServerConfig.clientId}&lid=${landscapeItem.serverId}"
        val request = JsonRequestTask(url)
        request.onFinishSignal.add { e -> onLikeResponse(request, this, value, e) }
        likeRequest = request
        request.start()
    }

    private fun onLikeResponse(request: JsonRequestTask, vm: ServerInfoViewModel, like: Boolean, e: TaskEvent) {
        val jsonElement = request.getResponseJson()
        if (jsonElement != null && jsonElement is JsonObject) {
            val info = checkNotNull(vm.landscapeItem.info)
            val serverInfo = ServerLandscapeInfo.fromServerJson(jsonElement)
            if (like) {
                info.like()
            } else {
                info.disLike()
            }
            if (CoreConfig.debug) {
                checkNotNull(info.serverInfo)
            }
            // Only likesCount is copied from the response. Other local fields stay unchanged, and
            // a blank record is created if none exists, though debug builds throw at the check
            // above instead.
            val localServerInfo = info.serverInfo ?: ServerLandscapeInfo()
            localServerInfo.likesCount = serverInfo.likesCount
            info.serverInfo = localServerInfo
            info.invalidateAll()
            info.apply()
        }
        vm.likeRequest = null
        vm.actionCallback?.invoke(TaskState.ofIdle())
    }

    /**
     * Categories "native" and "author" cannot be voted on; any other value, null included, returns
     * true.
     */
    fun canLike() = "native" != landscapeItem.category && "author" != landscapeItem.category

    fun release() {
        onDispose()
    }

    fun setActionCallback(callback: ((TaskState) -> Unit)?) {
        actionCallback = callback
    }

    fun setStateCallback(callback: ((TaskState) -> Unit)?) {
        stateCallback = callback
    }

    override fun onDispose() {
        stateCallback = null
        actionCallback = null
        // Listeners are removed before cancelling, so a finish event raised by the cancel cannot
        // reach the handlers of a disposed model.
        likeRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            likeRequest = null
        }
        infoRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            infoRequest = null
        }
    }

    companion object {
        /**
         * These URLs are built once, when the companion object is initialized, from the server URL
         * at that moment.
         */
        private val API_URL = "${LandscapeServer.getServerUrl()}/api/"
        private val LANDSCAPE_INFO_URL = "${API_URL}landscape_info"
        private val LIKE_URL = "${API_URL}like"
        private val DISLIKE_URL = "${API_URL}dislike"
    }
}
