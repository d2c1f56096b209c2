/*
 * Drives a comments screen for one landscape: it loads a comment tree from CommentsRepository,
 * publishes the result through Observables, and reports user-facing events through callback
 * properties that the view assigns. initialize must run first, because it stores the arguments
 * that shortId and hex read. Repository tasks that signal completion are turned into suspensions
 * with a zero-capacity Channel, while plain blocking calls run under withContext on the IO
 * dispatcher. Sign-in runs as a chain: a token exchange, then, for one flow, a name update, then a
 * comment reload, then any post or reply that was deferred until login. The view refers to
 * comments by their position in a depth-first walk of the tree, and getItemAt, indexOfItem and
 * findItemLocation convert between those positions and nodes.
 */
package yo.landcape.ui.mp.comments.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.CoreRuntime
import rs.core.d
import rs.core.p
import rs.core.event.EventListener
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import rs.core.util.ThreadChecks
import rs.lib.util.truncate
import yo.core.AppBuild
import yo.core.StoreType
import yo.landcape.ui.mp.comments.server.model.ApiResponse
import yo.landcape.ui.mp.comments.server.model.Commenter
import yo.landcape.ui.mp.comments.viewmodel.repository.CommentsRepository
import yo.landcape.ui.mp.comments.viewmodel.repository.CommentsRepository.Results.CommentTreeResult
import yo.viewmodel.Notice
import yo.viewmodel.TitledCode
import yo.viewmodel.ViewResult
import yo.viewmodel.ViewStatus

/**
 * The view is reached only through the Observables and callback properties below; onCleared nulls
 * several of the callbacks and detaches the repository listener.
 */
class CommentsViewModel : ViewModel() {

    companion object {
        private const val TAG = "CommentsViewModel"
    }

    /**
     * Nullable callbacks are invoked with ?., so any callback the view leaves unset is skipped
     * silently.
     */
    var onSignInCancelled: (() -> Unit)? = null
    var onLoginRequired: (() -> Unit)? = null
    var onCommentsLoaded: ((comments: List<CommentNode>) -> Unit)? = null
    var onPostStatus: ((status: ViewStatus) -> Unit)? = null
    var onSendStatus: ((status: ViewStatus) -> Unit)? = null
    /**
     * The index is -1 for a new top-level comment from sendComment, and otherwise the depth-first
     * position of the parent comment.
     */
    var onReplyPosted: ((index: Int, comment: CommentNode) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    var onItemSelected: ((index: Int) -> Unit)? = null
    var onShowPopup: ((index: Int, text: String) -> Unit)? = null
    var onReportRequested: ((subject: String, text: String) -> Unit)? = null
    var onNameSelected: ((name: String) -> Unit)? = null
    var onCommentInserted: ((index: Int, comment: CommentNode) -> Unit)? = null
    /**
     * Only the most recent delete coroutine is kept, and a new deleteComment call overwrites it;
     * onCleared cancels whatever is stored.
     */
    private var deleteJob: Job? = null
    /**
     * A post or reply that is waiting for login; it runs once, near the end of
     * signInWithGoogleToken or setUserName, and is then cleared.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Assigned only in initialize; shortId and hex read it, so any call that touches them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var arguments: ParamsBundle
    /**
     * Unlike the nullable callbacks, this one is lateinit and must be assigned before
     * showCommentActions runs, or that call throws.
     */
    lateinit var onShowCommentActionsPopup: (actions: List<TitledCode>) -> Unit
    var onClose: (() -> Unit)? = null
    var onEditRequested: ((index: Int, comment: CommentNode) -> Unit)? = null
    var onBlockRequested: ((index: Int, text: String) -> Unit)? = null
    var onShadowBanRequested: ((index: Int, text: String) -> Unit)? = null
    var onMessage: ((notice: Notice) -> Unit)? = null

    val loggedIn = Observable(false)
    val loaded = Observable(false)
    /**
     * Set to PROGRESS while a load runs, DEFAULT after a successful load and ERROR after a failed
     * one.
     */
    val state = Observable(ViewStatus.DEFAULT)
    /**
     * Only applyCommentsResult writes this, so failures on the hex path and in paging leave it
     * unchanged.
     */
    val error = Observable<String?>(null)
    /**
     * True while a sign-in, name update, post, ban or block request is running.
     */
    val busy = Observable(false)
    /**
     * Null until the first successful load; it holds root nodes, with replies nested in their
     * children.
     */
    val comments = Observable<List<CommentNode>?>(null)
    val currentUser = Observable<Commenter?>(null)

    private val repository = CommentsRepository()

    /**
     * Registered in initialize and removed in onCleared; any repository change refreshes loggedIn
     * and starts loadComments, which reloads the commenter before the comments.
     */
    private val commentsListener = object : EventListener<CommentsRepository> {
        override fun onEvent(value: CommentsRepository) {
            loggedIn.value = repository.hasCommenterToken()
            loadComments()
        }
    }

    /**
     * active gates deleting other users' comments and shadow-banning, and count is the server
     * total that onCommentShown compares against to decide on paging.
     */
    val repositoryStatus get() = repository.moderatorState

    /**
     * Required argument; when the id starts with the fixed prefix, replace removes every
     * occurrence of that prefix, not only the leading one.
     */
    private val shortId: String
        get() {
            val id = arguments.requireString("shortId")
            if (id.startsWith("com.yowindow.")) {
                return id.replace("com.yowindow.", "")
            }
            return id
        }

    /**
     * Optional argument; when present, fetchComments loads only that comment's tree and
     * applyCommentTreeForHex then requests an edit of it.
     */
    private val hex: String?
        get() = arguments.getStringOrNull("hex")

    fun initialize(args: ParamsBundle) {
        arguments = args
        // Comments that survive from an earlier initialize call count as already loaded.
        loaded.value = comments.value != null

        // Repeat initialization: republish the repository list on a later main-thread pass and
        // refresh the login flag, without reloading or registering the listener again.
        if (comments.value != null) {
            CoreRuntime.mainThread.post { comments.value = repository.comments }
            loggedIn.value = repository.hasCommenterToken()
            return
        }
        // A load that is already in flight re-emits PROGRESS on a later main-thread pass.
        if (state.value == ViewStatus.PROGRESS) {
            CoreRuntime.mainThread.post { state.value = ViewStatus.PROGRESS }
        }
        // This is reached only when comments is null, so the early return above keeps the listener
        // from being added a second time on that path.
        repository.changeEvent.add(commentsListener)
        // A token whose commenter is not loaded yet goes through loadComments, which fetches the
        // commenter first and then reloads.
        if (repository.hasCommenterToken() && repository.currentCommenter == null) {
            loadComments()
            return
        }
        reloadComments()
    }

    /**
     * Main thread only, and shortId must be non-empty; any exception from the fetch becomes an
     * ERROR state through applyCommentsResult with null comments.
     */
    private fun reloadComments() {
        CoreRuntime.mainThread.checkThread()
        check(shortId.isNotEmpty())
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            applyCommentsResult(CommentTreeResult(null))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            fetchComments()
        }
    }

    /**
     * On the hex path the subtree is fetched on IO; otherwise a repository task is started and
     * this coroutine suspends until the task finishes. Each mode sends its result to its own apply
     * method.
     */
    private suspend fun fetchComments() {
        ThreadChecks.checkMainThread()
        loaded.value = false
        state.value = ViewStatus.PROGRESS
        val currentHex = hex
        val result: CommentTreeResult
        if (currentHex != null) {
            result = withContext(Dispatchers.IO) {
                repository.requestCommentTreeForHex(shortId, currentHex)
            }
        } else {
            // Wait for the load task to finish
            val channel = Channel<Unit>(0)
            val task = repository.requestComments(shortId)
            task.onFinishSignal.addOnce { channel.trySend(Unit) }
            channel.receive()
            // On success the nodes are read from repository.comments and not from the task; on
            // failure the task's error is carried along to become the error text.
            result = if (task.isSuccess) {
                CommentTreeResult(repository.comments)
            } else {
                CommentTreeResult(null, task.error)
            }
        }
        if (currentHex != null) {
            applyCommentTreeForHex(result)
        } else {
            applyCommentsResult(result)
        }
    }

    /**
     * Publishes an empty, non-null list before the fetch, so observers drop the current items
     * while the new ones load.
     */
    private suspend fun resetAndLoadComments() {
        comments.value = emptyList()
        fetchComments()
    }

    fun retry() {
        reloadComments()
    }

    /**
     * Fetches the current commenter on IO and stores it; a non-null commenter starts a separate
     * reloadComments coroutine, and a null one shows the ERROR state.
     */
    private fun loadComments() {
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            applyCommentsResult(CommentTreeResult(null, null))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            loaded.value = false
            state.value = ViewStatus.PROGRESS
            val commenter = withContext(Dispatchers.IO) { repository.loadCurrentCommenter() }
            if (commenter != null) {
                currentUser.value = commenter
            }
            if (commenter != null) {
                reloadComments()
            } else {
                applyCommentsResult(CommentTreeResult(null))
            }
        }
    }

    /**
     * Fetches the next page through a repository task's finish signal instead of a coroutine;
     * state stays PROGRESS until that signal arrives.
     */
    private fun loadNextPage() {
        CoreRuntime.mainThread.checkThread()
        check(shortId.isNotEmpty())
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            applyComments(null)
        }
        loaded.value = false
        state.value = ViewStatus.PROGRESS
        val task = repository.requestCommentsWithPaging(shortId)
        task.onFinishSignal.addOnce {
            if (task.isSuccess && task.rootComments != null) {
                // rootComments belongs to another object, so the null check above does not
                // smart-cast it and checkNotNull reads it again.
                val list = checkNotNull(task.rootComments)
                applyComments(list)
            } else {
                applyComments(null)
            }
        }
    }

    /**
     * Observers of comments get the whole repository list, with all pages so far, while
     * onCommentsLoaded gets only the roots from this page.
     */
    private fun applyComments(list: List<CommentNode>?) {
        if (list == null) {
            state.value = ViewStatus.ERROR
            return
        }
        loaded.value = true
        state.value = ViewStatus.DEFAULT
        comments.value = repository.comments
        onCommentsLoaded?.invoke(list)
    }

    private fun applyCommentsResult(result: CommentTreeResult) {
        if (result.comments == null) {
            state.value = ViewStatus.ERROR
            val rsError = result.error
            // Joins message and details on two lines, or falls back to the localized "Error" when
            // the result holds no error object.
            error.value = 
                rsError?.let { "${it.message}\n${it.details}" } ?: LocalizedStrings.get("Error")
            
            return
        }
        error.value = null
        loaded.value = true
        state.value = ViewStatus.DEFAULT
        comments.value = result.comments
        loggedIn.value = repository.hasCommenterToken()
    }

    private fun applyCommentTreeForHex(result: CommentTreeResult) {
        // If hex is absent, the result is dropped without changing state.
        val currentHex = hex ?: return
        if (result.comments == null) {
            state.value = ViewStatus.ERROR
            return
        }
        loaded.value = true
        state.value = ViewStatus.DEFAULT
        comments.value = result.comments
        // For example, for roots A (children B, C) and D with target C, the location is index 2,
        // and the edit request carries that index.
        val location = findItemLocation(currentHex)
        if (location != null) {
            onEditRequested?.invoke(location.index, location.item)
        }
        loggedIn.value = repository.hasCommenterToken()
    }

    /**
     * A null subtree becomes an error ViewResult and a list becomes a data ViewResult, both passed
     * to the caller's callback.
     */
    private fun applyAuthorComments(
        list: List<CommentNode>?,
        callback: (result: ViewResult) -> Unit
    ) {
        if (list == null) {
            callback(ViewResult.ofError(null))
            return
        }
        callback(ViewResult.ofData(list))
    }

    /**
     * Posts a top-level comment. A null result is thrown as an exception so the error handler
     * resets busy and loaded and reports ERROR with a notice.
     */
    private fun sendComment(message: String) {
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            busy.value = false
            loaded.value = true
            onSendStatus?.invoke(ViewStatus.ERROR)
            onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            onSendStatus?.invoke(ViewStatus.PROGRESS)
            busy.value = true
            loaded.value = false
            val item = withContext(Dispatchers.IO) { repository.postComment(shortId, message) }
            busy.value = false
            loaded.value = true
            if (item == null) {
                throw Exception("Error sending comment")
            }
            onSendStatus?.invoke(ViewStatus.SUCCESS)
            onReplyPosted?.invoke(-1, checkNotNull(item))
        }
    }

    /**
     * On a null result this reports only an ERROR status, while an exception also shows an "Error"
     * notice through the handler.
     */
    private fun replyToComment(message: String, replyCommentItem: CommentNode) {
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            onPostStatus?.invoke(ViewStatus.ERROR)
            onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            onPostStatus?.invoke(ViewStatus.PROGRESS)
            val item = withContext(Dispatchers.IO) {
                repository.postComment(shortId, message, replyCommentItem.id)
            }
            if (item != null) {
                onPostStatus?.invoke(ViewStatus.SUCCESS)
                // Throws if comments was nulled meanwhile; the error handler turns that into an
                // ERROR status.
                val list = checkNotNull(comments.value)
                val index = indexOfItem(replyCommentItem, list)
                onReplyPosted?.invoke(index, checkNotNull(item))
            } else {
                onPostStatus?.invoke(ViewStatus.ERROR)
            }
        }
    }

    // Depth-first walk over the comment tree, counting the position of each item
    private fun findItemLocation(hex: String): ItemLocation? {
        val list = comments.value ?: return null
        // Children are inserted at the front, so each one is visited right after its parent, e.g.
        // A(B, C), D gives A=0, B=1, C=2, D=3.
        val queue = list.toMutableList()
        var index = 0
        while (queue.isNotEmpty()) {
            val item = queue.removeFirst()
            if (item.id == hex) {
                return ItemLocation(item, index)
            }
            if (item.children.isNotEmpty()) {
                queue.addAll(0, item.children)
            }
            index++
        }
        return null
    }

    /**
     * Action codes 0 to 4 are Reply, Delete, Report, Block and Shadow-ban. Signed out: Reply and
     * Report. Own comment: Reply and Delete. Another user's comment: Reply, Report and Block. A
     * moderator with an active state viewing another user's comment gets all five.
     */
    fun showCommentActions(index: Int, commentItem: CommentNode) {
        val user = currentUser.value
        val isSignedIn = user != null
        val actions = ArrayList<TitledCode>()
        actions.add(TitledCode(0, LocalizedStrings.get("Reply")))
        val isOwn = if (user != null) commentItem.commenter.commenterHex == user.commenterHex else false
        // The non-short-circuit and and or operate on plain booleans here, so they give the same
        // result as && and ||.
        if ((repositoryStatus.active || isOwn) and isSignedIn) {
            actions.add(TitledCode(1, LocalizedStrings.get("Delete")))
        }
        if (!isSignedIn or !isOwn) {
            actions.add(TitledCode(2, LocalizedStrings.get("Report")))
        }
        if (user != null && commentItem.commenter.commenterHex != user.commenterHex) {
            actions.add(TitledCode(3, LocalizedStrings.format("Block {0}", commentItem.commenter.name)))
        }
        if (user != null && commentItem.commenter.commenterHex != user.commenterHex && repositoryStatus.active) {
            actions.add(TitledCode(4, LocalizedStrings.format("Shadow-ban {0}", commentItem.commenter.name)))
        }
        onShowCommentActionsPopup(actions)
    }

    /**
     * The HUAWEI store type uses the id-token flow, which continues with a name step; every other
     * store type uses the Google token flow.
     */
    fun onSignInSuccess(token: String) {
        d(TAG, "onSignInSuccess: token=${token.truncate()}")
        if (AppBuild.storeType == StoreType.HUAWEI) {
            signInWithIdToken(token)
            return
        }
        signInWithGoogleToken(token)
    }

    /**
     * Clears only the login state; the loaded comments stay as they are.
     */
    fun logout() {
        repository.signOut()
        loggedIn.value = false
        currentUser.value = null
    }

    /**
     * Steps run in order: exchange the token, wait for the latest comment, reload with a reset,
     * run pendingAction, then set loggedIn. The same channel serves both waits because each
     * receive completes before the next handler is added.
     */
    fun signInWithGoogleToken(token: String) {
        p(TAG, "signInWithGoogleToken")
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            busy.value = false
            loggedIn.value = false
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            busy.value = true
            val channel = Channel<Unit>(0)
            val task = repository.requestCommenterToken(token)
            task.onFinishSignal.addOnce { channel.trySend(Unit) }
            channel.receive()
            val ok = task.isSuccess
            // After cancellation, for example once the ViewModel is cleared, the coroutine returns
            // without touching state.
            if (!isActive) {
                return@launch
            }
            if (!ok) {
                loggedIn.value = ok
                busy.value = false
                return@launch
            }
            repository.requestLatestComment(shortId).onFinishSignal.addOnce { channel.trySend(Unit) }
            channel.receive()
            if (!isActive) {
                return@launch
            }
            resetAndLoadComments()
            if (pendingAction != null) {
                pendingAction?.invoke()
                pendingAction = null
            }
            // ok is always true here, because the failure branch returned earlier. loggedIn is set
            // only after the comments have reloaded and any pending action has run.
            loggedIn.value = ok
            busy.value = false
        }
    }

    /**
     * Callback-based. On success busy stays true and a proposed name goes to onNameSelected,
     * either the custom name (or empty) or the commenter's own name unless it is empty or
     * "anonymous". On failure busy is reset, an error notice is shown and the token is discarded.
     */
    fun signInWithIdToken(idToken: String) {
        p(TAG, "signInWithGoogleToken")
        ThreadChecks.checkMainThread()
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            busy.value = false
            loggedIn.value = false
            repository.signOut()
            onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
        }
        busy.value = true
        val task = repository.requestHuaweiCommenterToken(idToken)
        task.onFinishSignal.addOnce {
            if (task.isSuccess && repository.currentCommenter != null) {
                var name = repository.getCustomName() ?: ""
                val commenter = repository.currentCommenter
                if (commenter != null && commenter.name.isNotEmpty() && commenter.name != "anonymous") {
                    name = commenter.name
                }
                // Throws IllegalStateException inside the finish handler when the view has not set
                // onNameSelected.
                checkNotNull(onNameSelected)
                onNameSelected?.invoke(name)
            } else {
                busy.value = false
                onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
                loggedIn.value = false
                repository.signOut()
            }
        }
    }

    /**
     * Requires a non-empty name. It updates the profile, and on success refreshes currentUser,
     * waits for the latest comment, reloads with a reset and runs pendingAction. An exception
     * signs out again.
     */
    fun setUserName(name: String) {
        p(TAG, "setUserName: $name")
        check(name.isNotEmpty())
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            busy.value = false
            loggedIn.value = false
            repository.signOut()
            onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            busy.value = true
            val channel = Channel<Unit>(0)
            val task = repository.updateProfileName(name)
            task.onFinishSignal.addOnce { channel.trySend(Unit) }
            channel.receive()
            var ok = false
            // Success needs both a finished task and a known commenter. Otherwise loggedIn ends up
            // false.
            if (task.isSuccess) {
                val commenter = repository.currentCommenter
                if (commenter != null) {
                    currentUser.value = commenter
                    ok = true
                }
            }
            if (ok) {
                repository.requestLatestComment(shortId).onFinishSignal.addOnce { channel.trySend(Unit) }
                channel.receive()
                resetAndLoadComments()
                if (pendingAction != null) {
                    pendingAction?.invoke()
                    pendingAction = null
                }
            }
            loggedIn.value = ok
            busy.value = false
            p(TAG, "setUserName: finished ok=$ok")
        }
    }

    /**
     * Main thread only. It reports loading first and then the requested subtree for the item, or
     * an error, to the callback.
     */
    fun showCommentAuthor(item: CommentNode, callback: (result: ViewResult) -> Unit) {
        CoreRuntime.mainThread.checkThread()
        check(shortId.isNotEmpty())
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            applyAuthorComments(null, callback)
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            callback(ViewResult.ofLoading())
            val list = withContext(Dispatchers.IO) { repository.requestSubTree(shortId, item) }
            applyAuthorComments(list, callback)
        }
    }

    /**
     * The target is resolved by depth-first index before the launch, so an index out of range
     * throws here and not in the handler.
     */
    fun banUser(index: Int) {
        val comments = comments.value ?: return
        val commentItem = getItemAt(index, comments)
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            busy.value = false
            onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            busy.value = true
            val channel = Channel<Unit>(0)
            val task = repository.banCommenter(commentItem.commenter.commenterHex)
            task.onFinishSignal.addOnce { channel.trySend(Unit) }
            channel.receive()
            busy.value = false
            // Both the task and the parsed response must report success; e.g. a successful task
            // with no JSON body gives null, and null == true is false.
            val ok = task.isSuccess && task.jsonObject?.let { ApiResponse.PARSER.parse(it).success } == true
            val text = if (ok) {
                // The message points the user to the options path where the ban can be undone.
                val path = LocalizedStrings.getOptionsLabel() + "/" + LocalizedStrings.get("Advanced") +
                        "/" + LocalizedStrings.get("Banned accounts")
                LocalizedStrings.format("{0} banned", commentItem.commenter.name) + "\n" +
                        LocalizedStrings.format("You can unban the user in {0}", path)
            } else {
                LocalizedStrings.get("Error")
            }
            onMessage?.invoke(Notice(text, true))
            if (ok) {
                resetAndLoadComments()
            }
        }
    }

    /**
     * Only builds the confirmation text and hands the index back; the ban itself runs when the
     * view calls back.
     */
    fun shadowBan(index: Int) {
        val comments = comments.value
        if (comments != null) {
            val text = LocalizedStrings.format(
                "Are you sure to shadow-ban {0}?",
                getItemAt(index, comments).commenter.name
            )
            onShadowBanRequested?.invoke(index, text)
        }
    }

    /**
     * Confirmation step only; blockUser performs the block once the view confirms.
     */
    fun confirmBlock(index: Int) {
        val comments = comments.value
        if (comments != null) {
            val text = LocalizedStrings.format(
                "Are you sure to block {0}?",
                getItemAt(index, comments).commenter.name
            )
            onBlockRequested?.invoke(index, text)
        }
    }

    fun blockUser(index: Int) {
        val comments = comments.value ?: return
        val commentItem = getItemAt(index, comments)
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            busy.value = false
            onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
        }
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            busy.value = true
            // Calling async and awaiting it at once behaves like withContext on IO; the repository
            // call returns a Boolean.
            val result = async(Dispatchers.IO) {
                repository.blockCommenter(commentItem.commenter.commenterHex, commentItem.id)
            }.await()
            busy.value = false
            val text = if (result) {
                val path = LocalizedStrings.getOptionsLabel() + "/" + LocalizedStrings.get("Advanced") +
                        "/" + LocalizedStrings.get("Blocked accounts")
                LocalizedStrings.format("{0} blocked", commentItem.commenter.name) + "\n" +
                        LocalizedStrings.format("You can unblock the user in {0}", path)
            } else {
                LocalizedStrings.get("Error")
            }
            onMessage?.invoke(Notice(text, true))
            if (result) {
                resetAndLoadComments()
            }
        }
    }

    /**
     * Signs out after notifying the view, dropping the token that the id-token flow obtained
     * before a name was chosen.
     */
    fun cancelNameInput() {
        p(TAG, "onCancelSignIn")
        onSignInCancelled?.invoke()
        repository.signOut()
    }

    /**
     * Paging trigger: only without hex, for items at level 1 or lower, while idle, and when the
     * server total is known and above the repository's list size. E.g. total 50 and size 20, with
     * the last root shown, loads the next page. The DEFAULT check blocks a second request while
     * one is in PROGRESS.
     */
    fun onCommentShown(item: CommentNode) {
        if (hex == null && item.level <= 1
            && state.value == ViewStatus.DEFAULT
            && repository.moderatorState.count != 0
            && repository.comments.size < repository.moderatorState.count
        ) {
            val list = comments.value
            if (list != null && item == list[list.size - 1]) {
                p(TAG, "onCommentItemShown: last item shown $item")
                loadNextPage()
            }
        }
    }

    fun selectItem(index: Int) {
        onItemSelected?.invoke(index)
    }

    /**
     * Only failure is reported: a false result and an exception both show an "Error" notice.
     */
    fun deleteComment(commentItem: CommentNode) {
        val errorHandler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
        }
        deleteJob = viewModelScope.launch(errorHandler + Dispatchers.Main) {
            if (!repository.deleteComment(commentItem.id)) {
                onMessage?.invoke(Notice(LocalizedStrings.get("Error"), false))
            }
        }
    }

    fun onCancelSignInInternal() {
        onSignInCancelled?.invoke()
    }

    /**
     * Sends at once if a token exists; otherwise stores the send as pendingAction and asks the
     * view to start login.
     */
    fun sendDeferredComment(message: String) {
        if (repository.hasCommenterToken()) {
            sendComment(message)
            return
        }
        pendingAction = { sendComment(message) }
        onLoginRequired?.invoke()
    }

    fun editComment(index: Int) {
        val comments = comments.value
        if (comments != null) {
            val item = getItemAt(index, comments)
            onEditRequested?.invoke(index, item)
        }
    }

    /**
     * Builds a report body from the quoted comment text, a page address ending in an anchor with
     * the comment id, and the author, sent with a fixed subject.
     */
    fun reportComment(index: Int) {
        val comments = comments.value
        if (comments != null) {
            val item = getItemAt(index, comments)
            val text = ("\"" + item.text + "\"" + "\n\n"
                    + "http://landscape." + AppBuild.getDomain() + "/l/" + shortId + "#commento-" + item.id
                    + "\n\n" + "Author: " + item.commenter
                    + "\n\n\n")
            onReportRequested?.invoke("Bad comment", text)
        }
    }

    fun replyToCommentItem(message: String, replyCommentItem: CommentNode) {
        if (repository.hasCommenterToken()) {
            replyToComment(message, replyCommentItem)
            return
        }
        // The action clears itself after it runs, and the sign-in flows also clear it after
        // invoking it.
        pendingAction = {
            replyToComment(message, replyCommentItem)
            pendingAction = null
        }
        onLoginRequired?.invoke()
    }

    /**
     * Cancels repository requests and the stored delete job, drops observers of loaded and
     * loggedIn, and detaches the repository listener so later repository events no longer reach
     * this instance.
     */
    override fun onCleared() {
        repository.cancelRequests()
        loaded.removeAll()
        onLoginRequired = null
        onSignInCancelled = null
        onDismiss = null
        onBlockRequested = null
        onNameSelected = null
        onMessage = null
        onReportRequested = null
        val job = deleteJob
        if (job != null) {
            job.cancel()
            deleteJob = null
        }
        onSendStatus = null
        onClose = null
        onEditRequested = null
        loggedIn.removeAll()
        repository.changeEvent.remove(commentsListener)
    }

    // Item at a position of the depth-first walk over the comment tree
    private fun getItemAt(index: Int, comments: List<CommentNode>): CommentNode {
        // Walks a copy, so the caller's list is not changed; an index past the last node throws
        // with the number of roots in the message.
        val list = ArrayList(comments)
        var i = 0
        var commentItem: CommentNode
        while (!list.isEmpty()) {
            commentItem = list.removeAt(0)
            if (i == index) return commentItem
            if (!commentItem.children.isEmpty()) {
                list.addAll(0, commentItem.children)
            }
            i++
        }
        throw RuntimeException("Item NOT found for index=$index, count=${comments.size}")
    }

    private fun indexOfItem(item: CommentNode, comments: List<CommentNode>): Int {
        // Matches by id and not by identity, so a node from a reloaded tree with the same id is
        // still found.
        val list = ArrayList(comments)
        var i = 0
        var commentItem: CommentNode
        while (!list.isEmpty()) {
            commentItem = list.removeAt(0)
            if (item.id == commentItem.id) return i
            if (!commentItem.children.isEmpty()) {
                list.addAll(0, commentItem.children)
            }
            i++
        }
        throw RuntimeException("Item NOT found hex=${item.id}, count=${comments.size}")
    }

    /**
     * Pairs a node with its depth-first index, as returned by findItemLocation.
     */
    private class ItemLocation(val item: CommentNode, val index: Int)
}
