/*
 * Loads and edits the list of commenters shown on a comments settings screen, in one of two modes:
 * blocked or shadow-banned. init reads the mode from a Bundle, publishes a translated title and
 * starts a load. The load runs on the main dispatcher, fetches a commenter token and the server
 * list, converts it into CommenterItem rows and publishes Loading, then Data or Error, through
 * stateEvent. unblockAt sends a request for one row and reports selection changes and removals
 * through listener, using positions in the same commenters list.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.core.event.Observable
import rs.core.json.JsonRequestTask
import rs.core.locale.LocalizedStrings
import yo.landcape.ui.panel.comments.CommentsConfig
import yo.landcape.ui.mp.comments.server.CommentoUrls
import yo.landcape.ui.mp.comments.server.CommentoWebClient
import yo.landcape.ui.mp.comments.server.model.ApiResponse
import yo.landcape.ui.mp.comments.server.model.BannedCommentersResponse
import yo.landcape.ui.mp.comments.server.model.BaseRequest
import yo.landcape.ui.mp.comments.server.model.BlockedCommentersResponse
import yo.landcape.ui.mp.comments.server.model.CommenterHexRequest
import yo.landcape.ui.mp.comments.util.CommentsLog
import yo.landcape.ui.mp.comments.viewmodel.repository.CommentsRepository
import yo.viewmodel.FlaggedValue
import yo.viewmodel.ViewResult

class BlockedCommentersViewModel : ViewModel() {
    companion object {
        /**
         * Key read from the init Bundle. Title text compares the value with BLOCKED_MODE, while
         * request routing compares it with BANNED_MODE.
         */
        const val MODE_KEY = "mode"
        const val BLOCKED_MODE = "blocked"
        const val BANNED_MODE = "banned"
    }

    /**
     * ofPrimary carries a row whose selected flag changed at an index, and ofSecondary carries a
     * row just removed from that index.
     */
    var listener: ((FlaggedValue) -> Unit)? = null

    val titleEvent = Observable("YoWindow")
    val stateEvent = Observable(ViewResult.ofEmpty())

    /**
     * The same list object is passed to ViewResult.ofData, and later loads and removals change it
     * in place.
     */
    private val commenters = mutableListOf<CommenterItem>()
    private lateinit var args: Bundle
    private val sampleCommenters =  listOf(
        CommenterItem().apply {  name = "name 1"},
        CommenterItem().apply {  name = "name 2"},
        CommenterItem().apply {  name = "name 3"}
    )

    /**
     * init must run before this is read, since args is lateinit. A missing key yields
     * BLOCKED_MODE.
     */
    val mode: String
        get() = args.getString(MODE_KEY, BLOCKED_MODE)

    override fun onCleared() {
        stateEvent.clear()
    }

    fun reload() {
        loadCommenters()
    }

    fun init(savedInstanceState: Bundle?) {
        // A null Bundle becomes an empty one, so mode falls back to blocked.
        args = savedInstanceState ?: Bundle()
        val title = if(mode == BLOCKED_MODE) "Blocked accounts" else "Shadow-banned accounts"
        titleEvent.value = LocalizedStrings.translate(title)
        loadCommenters()
    }

    private fun loadCommenters() {
        // Any exception thrown inside the launched load ends in the Error state instead of leaving
        // the screen on Loading.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            stateEvent.value = ViewResult.ofError(LocalizedStrings.translate("Error"))
        }
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main + exceptionHandler) {
            stateEvent.value = ViewResult.ofLoading()
            val token = CommentsRepository.getCommenterToken()
            // Without a token no request is sent and the screen shows an error.
            if (token.isNullOrEmpty()) {
                CommentsLog.logInfo("BlockedCommentersViewModel", "loadCommenters: no commenter token")
                stateEvent.value = ViewResult.ofError(LocalizedStrings.translate("Error"))
                return@launch
            }
            val response = fetchBlockedStatus(token)
            // A null result (network failure or a non-object body) and a reply with success false
            // are treated the same.
            if (response == null || !response.success) {
                CommentsLog.logInfo("BlockedCommentersViewModel", "loadCommenters: error")
                stateEvent.value = ViewResult.ofError(LocalizedStrings.translate("Error"))
                return@launch
            }
            commenters.clear()
            // This local shadows the field, which is why the loop and the final publish qualify
            // the field with this@BlockedCommentersViewModel. Any other response type yields no
            // rows.
            val commenters = when(response) {
                is BlockedCommentersResponse -> response.blockedCommenters
                is BannedCommentersResponse -> response.bannedCommenters
                else -> emptyList()
            }
            for (commenter in commenters) {
                val item = CommenterItem()
                item.name = commenter.name
                item.id = commenter.commenterHex
                this@BlockedCommentersViewModel.commenters.add(item)
            }
            stateEvent.value = ViewResult.ofData(this@BlockedCommentersViewModel.commenters)
        }
    }

    private suspend fun fetchBlockedStatus(token: String): ApiResponse? {
        // The banned endpoint is used only when comments are enabled and the mode is banned. Every
        // other combination goes through CommentoWebClient on the IO dispatcher.
        if (!CommentsConfig.enabled || mode != BANNED_MODE) {
            return withContext(Dispatchers.IO) {
                CommentoWebClient().blockedCommenters(token)
            }
        }
        // Turns the task's finish callback into a suspension point for this coroutine.
        val completionChannel = Channel<Unit>()
        val r = BaseRequest(token)
        val request = JsonRequestTask(CommentoUrls.bannedCommentersUrl(), r.toJson())
        request.onFinishSignal.add {
            completionChannel.trySend(Unit)
        }
        request.start()
        // Suspends until the request reports that it has finished
        completionChannel.receive()
        // A failed task or a non-object JSON body both give null, which callers report as an
        // error.
        if (!request.isSuccess) {
            return null
        }
        val json = request.resultJson()
        return if (json is JsonObject
        ) BannedCommentersResponse.parse(json) else null
    }

    private suspend fun blockCommenter(token: String, item: CommenterItem) : ApiResponse? {
        // Non-banned modes call unblockCommenter. Banned mode posts to the unban URL.
        if (mode != BANNED_MODE) {
            return withContext(Dispatchers.IO) {
                CommentoWebClient().unblockCommenter(token, item.id)
            }
        }
        val completionChannel = Channel<Unit>()
        val r = CommenterHexRequest(token, item.id)
        val request = JsonRequestTask(CommentoUrls.unbanCommenterUrl(), r.toJson())
        request.onFinishSignal.add {
            completionChannel.trySend(Unit)
        }
        request.start()
        completionChannel.receive()
        if (!request.isSuccess) {
            return null
        }
        val json = request.json
        return if (json is JsonObject
        ) BlockedCommentersResponse.parse(json) else null
    }

    /**
     * index must be valid for commenters. The row is marked selected before the request and reset
     * on any failure. On success it is removed wherever it is by then.
     */
    fun unblockAt(index: Int) {
        // Throws if index is outside the current list.
        val item = commenters[index]
        item.selected = true
        listener?.invoke(FlaggedValue.ofPrimary(index, item))
        // If the request throws, the row is deselected and reported at its current position.
        // indexOf gives -1 if a reload dropped it.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            item.selected = false
            listener?.invoke(FlaggedValue.ofPrimary(commenters.indexOf(item), item))
        }
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main + exceptionHandler) {
            val token = CommentsRepository.getCommenterToken()
            if (token.isNullOrEmpty()) {
                CommentsLog.logInfo("BlockedCommentersViewModel", "loadCommenters: no commenter token")
                item.selected = false
                listener?.invoke(FlaggedValue.ofPrimary(commenters.indexOf(item), item))
                return@launch
            }
            val response = blockCommenter(token, item)
            if (response != null && response.success) {
                // Lookup is by identity because the list may change while the request runs. For
                // example, if row 0 is removed first, an item requested at index 2 is now at 1. If
                // a reload replaced every row, the result is -1 and nothing is removed.
                val currentIndex = commenters.indexOfFirst { it === item }
                if (currentIndex >= 0) {
                    commenters.removeAt(currentIndex)
                    listener?.invoke(FlaggedValue.ofSecondary(currentIndex, item))
                }
                return@launch
            }
            // A null response or success false leaves the row in place and only clears its
            // selection.
            item.selected = false
            listener?.invoke(FlaggedValue.ofPrimary(commenters.indexOf(item), item))
            return@launch
        }
    }
}
