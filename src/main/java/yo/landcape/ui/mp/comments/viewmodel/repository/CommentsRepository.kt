/*
 * Keeps the comment thread of one landscape page in memory, together with the signed-in commenter
 * and the moderator state, and talks to the comments server for it. Blocking methods call
 * CommentoWebClient and must run off the main thread, while task-based methods start a Task2 on
 * the main thread and update state in its finish handler. The tree in comments is filled by a full
 * load, then grown by paging, posting and subtree loads, and shrunk by deletes. Login data lives
 * in YoModel.settings under the keys commenterToken, commenterTokenGmt and commenter, and
 * getCommenterToken reads it back for every request, falling back to "anonymous" where allowed.
 */
package yo.landcape.ui.mp.comments.viewmodel.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.json.JsonRequestTask
import rs.core.json.JsonUtil
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.ThreadCheck
import yo.lib.mp.model.YoModel
import yo.landcape.ui.mp.comments.server.CommentoUrls
import yo.landcape.ui.mp.comments.server.CommentoWebClient
import yo.landcape.ui.mp.comments.server.model.ApiResponse
import yo.landcape.ui.mp.comments.server.model.BaseRequest
import yo.landcape.ui.mp.comments.server.model.Commenter
import yo.landcape.ui.mp.comments.server.model.CommenterHexRequest
import yo.landcape.ui.mp.comments.server.model.CommenterInfo
import yo.landcape.ui.mp.comments.server.model.CommentsPage
import yo.landcape.ui.mp.comments.server.model.MessageResponse
import yo.landcape.ui.mp.comments.util.CommentsLog
import yo.landcape.ui.mp.comments.viewmodel.CommentNode

class CommentsRepository {
    /**
     * Set from cached settings JSON, from the server, or from a successful sign-in, and cleared by
     * signOut; postComment requires it to be non-null.
     */
    var currentCommenter: Commenter? = null
        private set

    /**
     * Holds one sign-in task at a time; it is cleared when that task finishes or by
     * cancelRequests.
     */
    private var pendingAuthRequest: Task2? = null
    /**
     * Holds one comment download at a time, shared by requestComments and
     * requestCommentsWithPaging; debug builds check that the slot is empty before a new task
     * starts.
     */
    private var activeRequest: Task2? = null
    /**
     * Never set to true here, so the sample-data branch of requestCommentTreeForHex is never
     * taken.
     */
    private var useStubData = false

    /**
     * Becomes true after the first successful load, which switches pageSize from the fixed 50 to a
     * value bounded by the server's total count.
     */
    private var commentsLoaded = false

    /**
     * Fired only after a successful sign-in; signOut does not fire it.
     */
    val changeEvent = FunctionSignal<CommentsRepository>()
    var comments = mutableListOf<CommentNode>()
        private set
    val moderatorState = RepositoryState()
    private val server by lazy { CommentoWebClient() }

    fun requestCommentTreeForHex(landscapeId: String, commentHex: String): CommentTreeResult {
        CommentsLog.logInfo("CommentsRepository", "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")
        ThreadCheck.assertNotMainThread()

        // Both branches produce the top-level nodes, with replies already attached to them as
        // children.
        val topLevelComments: List<CommentNode> = if (useStubData) {
            val comment = createSampleComment()
            // Reads pageSize while count still holds its old value, so before any load this stores
            // 50.
            moderatorState.count = pageSize
            createSampleReplies(comment)
        } else {
            val contextResponse = server.requestContext(commentHex) ?: return CommentTreeResult(null, RsError("Error"))
            val parentNodeHex = contextResponse.rootParentHex
            // A rootParentHex of "root" means the requested comment is itself top-level, so its
            // own subtree is fetched; otherwise the subtree of its top-level ancestor is fetched,
            // so the comment arrives with its whole thread.
            val rootParentHex = if (parentNodeHex != "root") {
                parentNodeHex
            } else {
                commentHex
            }
            val token = getCommenterToken() ?: "anonymous"
            val response = server.subTreeCommentList(token, "/l/$landscapeId", rootParentHex)?:return CommentTreeResult(null, RsError("Error"))
            // The moderator flag is only taken from the response when someone is signed in, so an
            // anonymous load leaves it as it was.
            if (currentCommenter != null) {
                moderatorState.active = response.moderator
            }
            moderatorState.count = response.totalComments
            buildCommentTree(response, currentCommenter)
        }
        // Copies into a fresh ArrayList, so later appends and removals never touch the list the
        // builder returned.
        comments = ArrayList(topLevelComments)
        commentsLoaded = true
        return CommentTreeResult(comments)
    }

    private fun createSampleComment(): CommentNode {
        val comment = CommentNode()
        comment.timestamp = System.currentTimeMillis()
        comment.id = "parent 1"
        comment.commenter = Commenter("Author " + comment.id)
        comment.text = "Message from " + comment.commenter
        return comment
    }

    // The returned list holds only the parent, the replies are attached to it
    private fun createSampleReplies(parent: CommentNode): List<CommentNode> {
        val list = ArrayList<CommentNode>()
        list.add(parent)
        // With pageSize 50 this gives count 49, and the loop runs i = 1 to 48, so 48 replies are
        // attached.
        val count = pageSize - 1
        for (i in 1 until count) {
            val child = CommentNode()
            child.timestamp = System.currentTimeMillis()
            child.id = "child $i"
            child.level = parent.level + 1
            child.parentId = parent.id
            child.commenter = Commenter("Author " + child.id)
            child.text = "Reply message $i"
            parent.addChild(child)
        }
        return list
    }

    /**
     * The order is cached JSON first and the server second, and both are skipped when no token is
     * stored. In that case it returns null without clearing currentCommenter.
     */
    fun loadCurrentCommenter(): Commenter? {
        ThreadCheck.assertNotMainThread()
        val commenterToken = getCommenterToken()
        if (commenterToken == null) {
            return null
        }
        // A cached commenter is trusted as is; the token is only checked against the server when
        // nothing is cached.
        val json = YoModel.settings.getString("commenter", null)
        if (json != null) {
            val jsonElement = JsonUtil.parse(json)
            currentCommenter = Commenter.PARSER.parse(jsonElement)
            return currentCommenter
        }

        // retrieve commenter if locally saved token is still valid
        val commenter = server.self(commenterToken)?.commenter
        if (commenter != null) {
            currentCommenter = commenter
            val commenterJson = commenter.toJson()
            // Caches the commenter so the next call skips the network.
            YoModel.settings.putString("commenter", commenterJson)
        }
        return currentCommenter
    }

    fun requestComments(showLandscapeId: String): Task2 {
        if (CoreConfig.debug) {
            check(activeRequest == null)
        }
        val token = getCommenterToken() ?: "anonymous"
        val task = DownloadRootCommentsTask(token, showLandscapeId, 1, pageSize)
        // once attaches a handler that runs a single time. It frees the activeRequest slot before
        // any result checks, so a failed or empty download also lets the next request start.
        task.onFinishSignal.once {
            activeRequest = null
            if (task.commentsPage == null || task.rootComments == null) return@once
            val response = checkNotNull(task.commentsPage)

            /*
             * Update moderator state:
             * - if user was just logged out, this will do nothing
             */
            if (currentCommenter != null && moderatorState.active != response.moderator) {
                moderatorState.active = response.moderator
                CommentsLog.logInfo("CommentsRepository", "requestCommentsAsync: isModerator=${response.moderator}")
            }
            moderatorState.count = response.totalComments
            // Replaces the whole cache rather than appending, unlike requestCommentsWithPaging.
            comments = ArrayList(checkNotNull(task.rootComments))
            commentsLoaded = true
        }
        activeRequest = task
        task.start()
        return task
    }

    /**
     * Loads the next page of root comments and appends it to this.comments.
     */
    fun requestCommentsWithPaging(shortLandscapeId: String): DownloadRootCommentsTask {
        ThreadCheck.assertMainThread()
        if (CoreConfig.debug) {
            check(activeRequest == null)
        }

        // Computes the next 1-based page from what is already cached, for example 100 cached nodes
        // with pageSize 50 gives page 3.
        val page = comments.size / pageSize + 1
        CommentsLog.logInfo("CommentsRepository", "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$page, size=$pageSize")
        val token = getCommenterToken() ?: "anonymous"
        val task = DownloadRootCommentsTask(token, shortLandscapeId, page, pageSize)
        task.onFinishSignal.once {
            activeRequest = null
            if (!task.isSuccess) return@once
            val response = task.commentsPage ?: return@once
            val rootComments = task.rootComments ?: return@once
            moderatorState.count = response.totalComments
            // Requires that the last cached node and the last new node differ, unless either list
            // is empty. If they are equal, check throws IllegalStateException before anything is
            // appended.
            check (comments.isEmpty() || rootComments.isEmpty() || comments[comments.size - 1] != rootComments[rootComments.size - 1])
            comments.addAll(rootComments)
            CommentsLog.logInfo("CommentsRepository", "requestCommentsWithPaging: total cached items count=${comments.size} of ${moderatorState.count}")
        }
        activeRequest = task
        task.start()
        return task
    }

    fun requestSubTree(landscapeId: String, parentItem: CommentNode): List<CommentNode>? {
        CommentsLog.logInfo("CommentsRepository", "requestSubTree: landscape=$landscapeId, parent=${parentItem.id}")
        ThreadCheck.assertNotMainThread()

        // The server call uses a fixed token string, not the stored commenter token.
        val subTreeResponse: CommentsPage = server.subTreeCommentList("anonymouse", "/l/" + landscapeId, parentItem.id)?: return null
        val commentTreeBuilder = CommentTreeBuilder()
        commentTreeBuilder.commenter = currentCommenter
        val rootNodes = commentTreeBuilder.buildReplies(parentItem, subTreeResponse.comments, subTreeResponse.commenters)
        // buildReplies must return exactly one node, the rebuilt parent. Its children then replace
        // the existing parentItem's children, so the node already in the tree gains the loaded
        // replies.
        check(rootNodes.count() == 1)
        parentItem.children = rootNodes.first().children
        return rootNodes
    }

    fun getCustomName(): String? {
        return YoModel.settings.getString("customName", null)
    }

    fun setCustomName(name: String?) {
        // A null name throws IllegalStateException here, so callers must pass a value despite the
        // nullable type.
        checkNotNull(name)
        CommentsLog.logInfo("CommentsRepository", "setting customName $name")
        YoModel.settings.putString("customName", name)
    }

    /**
     * Requests a commenter token for the given access token.
     */
    fun requestCommenterToken(accessToken: String): Task2 {
        if (CoreConfig.debug) {
            check(pendingAuthRequest == null)
        }
        val task = SignWithGoogleTokenTask(accessToken)
        // The handler runs whether or not sign-in succeeded. Only success persists anything.
        task.onFinishSignal.once { onTokenResponse(task, it) }
        pendingAuthRequest = task
        task.start()
        return task
    }

    fun requestHuaweiCommenterToken(huaweiIdToken: String): Task2 {
        if (CoreConfig.debug) {
            check(pendingAuthRequest == null)
        }
        val task = SignInWithHuaweiTokenTask(huaweiIdToken)
        task.onFinishSignal.once { onHuaweiTokenResponse(task, it) }
        pendingAuthRequest = task
        task.start()
        return task
    }

    private fun onTokenResponse(task: SignWithGoogleTokenTask, it: TaskEvent) {
        // Cleared first, so a failed sign-in can be retried at once.
        pendingAuthRequest = null
        if (task.isSuccess) {
            val commenter = task.commenter
            val json = commenter.toJson()
            // Token, timestamp and commenter JSON are all written before changeEvent fires, so
            // listeners that read settings or currentCommenter see the new login.
            YoModel.settings.putString("commenterToken", task.commenterToken)
            YoModel.settings.putLong("commenterTokenGmt", App.currentTime())
            YoModel.settings.putString("commenter", json)
            currentCommenter = commenter
            changeEvent.fire(this)
        }
    }

    private fun onHuaweiTokenResponse(task: SignInWithHuaweiTokenTask, it: TaskEvent) {
        pendingAuthRequest = null
        if (task.isSuccess) {
            val commenter = task.commenter
            val json = commenter.toJson()
            YoModel.settings.putString("commenterToken", task.commenterToken)
            YoModel.settings.putLong("commenterTokenGmt", App.currentTime())
            YoModel.settings.putString("commenter", json)
            currentCommenter = commenter
            changeEvent.fire(this)
        }
    }

    fun signOut() {
        CommentsLog.logInfo("CommentsRepository", "signOut")
        // Removes all three login keys. The loaded comments and changeEvent are left untouched.
        YoModel.settings.remove("commenterToken")
        YoModel.settings.remove("commenterTokenGmt")
        YoModel.settings.remove("commenter")
        currentCommenter = null
        moderatorState.active = false
    }

    fun hasCommenterToken(): Boolean {
        // Only checks that a token is stored, not whether the server still accepts it.
        return (YoModel.settings.getString("commenterToken") != null)
    }

    /**
     * Requests the most recent comment to update moderator status.
     */
    fun requestLatestComment(shortLandscapeId: String): Task2 {
        ThreadCheck.assertMainThread()
        val token = getCommenterToken() ?: "anonymous"
        // Page 1 with size 1 fetches a single comment only for the moderator flag in the response.
        // The task is not stored in activeRequest, so cancelRequests does not stop it and it does
        // not block other downloads.
        val task = DownloadRootCommentsTask(token, shortLandscapeId, 1, 1)
        task.onFinishSignal.once { updateModeratorStatus(task, it) }
        task.start()
        return task
    }


    private fun updateModeratorStatus(task: DownloadRootCommentsTask, it: TaskEvent) {
        // Failure and an empty response both leave the moderator state unchanged, and comments and
        // count are never touched here.
        if (!task.isSuccess) {
            return
        }
        if (task.commentsPage == null) return
        val response = checkNotNull(task.commentsPage)
        if (response.moderator != moderatorState.active) {
            CommentsLog.logInfo("CommentsRepository", "updateModeratorStatus: isModerator=${response.moderator}")
            moderatorState.active = response.moderator
            return
        }
    }

    fun updateProfileName(name: String): Task2 {
        log("CommentsRepository", "updateProfileName: $name")
        ThreadCheck.assertMainThread()
        val request = CommenterInfo()
        request.setCommenterToken(getCommenterToken() ?: "anonymous")
        request.setName(name)
        val body = request.toJsonObject()
        val urls = CommentoUrls
        val url = urls.updateNameUrl()
        val task = JsonRequestTask(url, body)
        task.setHeaders(urls.headers())
        // The name is saved locally only from the response handler, so a failed server update
        // leaves the old custom name in place.
        task.onFinishSignal.once { onProfileNameResponse(task, this, name, it) }
        task.start()
        return task
    }

    private fun onProfileNameResponse(task: JsonRequestTask, repository: CommentsRepository, name: String, it: TaskEvent) {
        val json = task.data
        var success = false
        // A response that is not a JSON object is treated as failure without a crash report. A
        // parsed failure is reported only when the server sent a message.
        if (json is JsonObject) {
            val response = ApiResponse.PARSER.parse(json)
            success = response.success
            if (!success && response.message != null) {
                val exception = Error("Error updating name: ${response.message}")
                CrashReporter.recordException(exception)
            }
        }
        CommentsLog.logInfo("CommentsRepository", "updateProfileName: success=${success}")
        if (success) {
            repository.setCustomName(name)
        }
    }

    fun banCommenter(commenterHex: String): JsonRequestTask {
        val url = CommentoUrls.banCommenterUrl()
        // getCommenterToken may be null here; unlike most requests, no "anonymous" fallback is
        // applied. The task is neither tracked nor given a finish handler, so the caller handles
        // the result.
        val request: BaseRequest = CommenterHexRequest(getCommenterToken(), commenterHex)
        val task = JsonRequestTask(url, request.toJson())
        task.start()
        return task
    }

    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        CommentsLog.logInfo("CommentsRepository", "blockCommenter: comment=${commentHex}")
        ThreadCheck.assertNotMainThread()
        // Returns false when signed out or when the server gives no response, and makes no change
        // to the cached comments.
        val token = getCommenterToken() ?: return false
        val simpleResponse = server.blockCommenter(token, commenterHex, commentHex) ?: return false
        return simpleResponse.success
    }

    suspend fun deleteComment(commentHex: String): Boolean {
        CommentsLog.logInfo("CommentsRepository", "deleteComment: " + commentHex)
        ThreadCheck.assertMainThread()
        val deleteResponse: MessageResponse?
        deleteResponse = withContext(Dispatchers.IO) {
            var response: MessageResponse? = null
            // The do-while(false) with a labeled break lets a missing token skip the request and
            // leave response null.
            loop@ do {
                val token = getCommenterToken() ?: break@loop
                response = server.deleteComment(token, commentHex)
            } while (false)
            response
        }
        // remove comment from tree once the server confirms the deletion
        if (deleteResponse?.success == true) for (node in comments) {
            if (node.id == commentHex) {
                // Removing and then breaking at once avoids iterating further over the list that
                // was just modified.
                comments.remove(node)
                break
            }
            val result = removeCommentFromTree(node, commentHex)
            if (result) {
                break
            }
        }
        var success = false
        if (deleteResponse != null) {
            success = deleteResponse.success
            // Failures are sent to CrashReporter only when crash reporting is on and the build is
            // not public.
            if (!success && CoreConfig.crashReportingEnabled && !CoreConfig.isPublicBuild) {
                val reporter = CrashReporter
                reporter.setString("message", deleteResponse.message)
                reporter.setString("hex", commentHex)
                reporter.recordException(RuntimeException("Error deleting comment"))
            }
        }
        if (success) {
            // Decrements the count for any confirmed delete, whether the comment was top-level or
            // a reply.
            moderatorState.count = moderatorState.count - 1
        }
        return success
    }

    /**
     * Depth-first search for the node with the given id among the descendants of tree; it returns
     * true once that node is removed.
     */
    private fun removeCommentFromTree(
        tree: CommentNode,
        commentHex: String
    ): Boolean {
        val children = tree.children
        for (child in children) {
            if (child.id == commentHex) {
                // Swaps in an edited copy instead of removing in place. The method returns
                // straight after, so iteration over the old list stops.
                val childrenCopy = ArrayList(tree.children)
                childrenCopy.remove(child)
                tree.children = childrenCopy
                return true
            }
            if (child.children.isNotEmpty()) {
                val result = removeCommentFromTree(child, commentHex)
                if (result) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * Covers only the two tracked slots, so tasks from requestLatestComment, updateProfileName and
     * banCommenter keep running.
     */
    fun cancelRequests() {
        pendingAuthRequest?.let {
            it.cancel()
            pendingAuthRequest = null
        }
        activeRequest?.let {
            it.cancel()
            activeRequest = null
        }
    }

    // At most 50; 0 when loaded and there are no comments
    val pageSize: Int
        get() {
            if (moderatorState.count == 0 && commentsLoaded) {
                return 0
            }
            if (!commentsLoaded) {
                return 50
            }
            return 50.coerceAtMost(moderatorState.count)
        }

    fun postComment(landscapeId: String, text: String, parentHex: String? = null): CommentNode? {
        CommentsLog.logInfo("CommentsRepository", "postComment: ${landscapeId}")
        ThreadCheck.assertNotMainThread()
        val postParentHex: String = parentHex ?: "root" // No parent hex is a comment on the page

        // request
        val token = checkNotNull(getCommenterToken())
        val postResponse = server.postComment(token, "/l/" + landscapeId, text, postParentHex)?:return null

        // response
        if (!postResponse.success) {
            CommentsLog.logInfo("CommentsRepository", "postComment: removing saved token")
            YoModel.settings.remove("commenterToken")
            return null
        }

        val commenter = checkNotNull(currentCommenter)

        // Add comment to model
        val commentTreeBuilder = CommentTreeBuilder()
        commentTreeBuilder.commenter = commenter
        val newComment = commentTreeBuilder.createComment(commenter, postResponse)
        // Marked trusted exactly when the poster currently has moderator status.
        newComment.isTrusted = moderatorState.active
        CommentsLog.logInfo("CommentsRepository", "postComment: added comment ${postResponse.commentHex}")
        // A reply goes under its parent in the cached tree, and the parent must be loaded or
        // checkNotNull throws. Replies do not change the count, while a new top-level comment goes
        // to index 0 and raises it by one.
        if (parentHex != null) {
            val parentComment = checkNotNull(findComment(parentHex))
            parentComment.addChild(newComment)
            return newComment
        }
        moderatorState.count = moderatorState.count + 1
        comments.add(0, newComment)
        return newComment
    }

    /**
     * Walks the top-level nodes in order, checking each node before its descendants, and returns
     * the first node whose id matches.
     */
    private fun findComment(parentHex: String): CommentNode? {
        for (node in comments) {
            if (parentHex == node.id) {
                return node
            }
            val found = findCommentInTree(node, parentHex)
            if (found != null) {
                return found
            }
        }
        return null
    }

    /**
     * Depth-first recursion over the children of tree. It returns null when no node below tree has
     * the id, and tree itself is never compared.
     */
    private fun findCommentInTree(tree: CommentNode, hex: String): CommentNode? {
        val children = tree.children
        for (child in children) {
            if (child.id == hex) {
                return child
            }
            if (child.children.isNotEmpty()) {
                val result = findCommentInTree(child, hex)
                if (result != null) {
                    return result
                }
            }
        }
        return null
    }


    companion object Results {
        /**
         * Static so tree building and token lookups do not need an instance. It returns null when
         * no login is stored.
         */
        fun getCommenterToken(): String? {
            return YoModel.settings.getString("commenterToken", null)
        }

        /**
         * The builder gets the current commenter so nodes can be built relative to the viewer. It
         * returns only the roots, with replies attached to them.
         */
        fun buildCommentTree(response: CommentsPage, currentCommenter: Commenter?): List<CommentNode> {
            val builder = CommentTreeBuilder()
            builder.commenter = currentCommenter
            log("CommentsRepository", "buildCommentTreeFromResponse: ${response.comments.size} comments")
            val t = App.currentTime()
            val roots = builder.buildTree(response.comments, response.commenters)
            log("CommentsRepository", "buildCommentTreeFromResponse: ${roots.size} root items" )
            log("CommentsRepository", "buildCommentTreeFromResponse: finished after ${(App.currentTime() - t) / 1000f} ms" )
            return roots
        }

        /**
         * Holds comments on success. On failure, comments is null and error is set.
         */
        class CommentTreeResult(
            val comments: List<CommentNode>?,
            val error: RsError? = null
        )
    }
}
