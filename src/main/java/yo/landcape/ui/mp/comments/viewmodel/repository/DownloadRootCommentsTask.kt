/*
 * Downloads one page of root comments for a landscape and turns it into a comment tree, as a
 * composite of two subtasks. doInit checks the paging arguments on the main thread and then adds a
 * JSON request task. When that task finishes, the parsed page is stored in commentsPage. If the
 * page lists any commenters, a CommentTreeTask is then added, which builds the nodes through
 * CommentsRepository. commentsPage and rootComments stay null when the step that fills them does
 * not run.
 */
package yo.landcape.ui.mp.comments.viewmodel.repository

import kotlinx.serialization.json.JsonObject
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.d
import rs.core.p
import rs.core.severe
import rs.core.json.JsonRequestTask
import rs.core.service.CrashReporter
import rs.core.task.BaseTask
import rs.core.task.CompositeTask
import rs.core.util.ensureMain
import yo.landcape.ui.mp.comments.server.CommentoUrls
import yo.landcape.ui.mp.comments.server.model.CommentListRequest
import yo.landcape.ui.mp.comments.server.model.Commenter
import yo.landcape.ui.mp.comments.server.model.CommentsPage
import yo.landcape.ui.mp.comments.viewmodel.CommentNode

class DownloadRootCommentsTask(
    private val commenterToken: String,
    private val shortLandscapeId: String,
    private val page: Int,
    private val pageSize: Int
) : CompositeTask() {

    var commentsPage: CommentsPage? = null
        private set
    var rootComments: List<CommentNode>? = null
        private set
    /**
     * Always sent as the sort field; no method in this class changes it.
     */
    private var sortOrder: String = "newest"
    var commenter: Commenter? = null
        private set

    override fun doInit() {
        super.doInit()
        ensureMain()
        d(
            "DownloadRootCommentsTask",
            "doInit: lid=$shortLandscapeId"
        )


        // Throw in debug builds, report otherwise
        if (page < 0) {
            // A negative value throws in debug builds; otherwise it is reported and the request
            // still goes out with that value.
            val message = "Negative page number - $page"
            if (CoreConfig.debug) throw IllegalStateException(message)
            CrashReporter.report(IllegalArgumentException(message))
        }
        if (pageSize < 0) {
            val message = "Negative page size - $pageSize"
            if (CoreConfig.debug) throw IllegalStateException(message)
            CrashReporter.report(IllegalArgumentException(message))
        }

        requestRootComments()
    }


    private fun buildCommentTree(loadedPage: CommentsPage) {
        d("DownloadRootCommentsTask", "buildCommentTree: ...")


        val uBuildTree = CommentTreeTask(loadedPage)
        // rootComments is set only if the tree task succeeded; on failure it stays null.
        uBuildTree.onFinishSignal.once {
            if (uBuildTree.isSuccess) {
                d(
                    "DownloadRootCommentsTask",
                    "buildCommentTree: root comment count ${uBuildTree.compute().size}"
                )
                rootComments = uBuildTree.compute()
            }
        }
        // The tree task is added from inside the download's finish handler, so tree building
        // starts only after the page has been parsed.
        add(uBuildTree)


    }

    private fun requestRootComments() {
        d("DownloadRootCommentsTask", "downloadRootComments: ...")
        val request = CommentListRequest()
        request.commenterToken = commenterToken

        // The request targets the landscape's short-link path, with paging from the constructor
        // and the fixed sortOrder.
        request.path = CommentoUrls.shortLandscapeLink(shortLandscapeId)
        request.setPage(page)
        request.setPerPage(pageSize)
        request.setSort(sortOrder)

        val downloadRootComments = JsonRequestTask(
            CommentoUrls.rootCommentListUrl(),
            request.toJson()
        )
        downloadRootComments.setHeaders(CommentoUrls.headers())

        downloadRootComments.onFinishSignal.once {
            handleDownloadResult(downloadRootComments)
        }

        add(downloadRootComments)
    }

    private fun handleDownloadResult(task: JsonRequestTask) {
        d("DownloadRootCommentsTask", "handleDownloadRootComments")
        val ok = task.isSuccess
        p("DownloadRootCommentsTask", "handleDownloadCommenterInfoResult: $ok")

        // Any error is logged with its details, the response headers and the body, whether or not
        // the task reports success.
        task.error?.also {
            val log = it.details

            val headers = task.headers
            val response = task.responseText
            severe("comments download error: $it, $log\nheaders...\n$headers\nbody\n$response")
        }

        if (ok) {
            val jo = task.json
            // A missing or non-object JSON body ends the whole task through errorFinish.
            if (jo == null || jo !is JsonObject) {
                errorFinish(RsError("error", "Error getting comments"))
                return
            }

            val loadedPage = CommentsPage.PARSER.parse(jo)
            commentsPage = loadedPage
            // A page with no commenters skips tree building, which leaves rootComments null while
            // commentsPage holds the parsed page.
            if (loadedPage.commenters.isEmpty()) return

            buildCommentTree(loadedPage)
        }
    }

    /**
     * Builds nodes from the page and the outer task's commenter. compute must be called only after
     * doRun, because result is lateinit.
     */
    inner class CommentTreeTask(private val commentsPage: CommentsPage) : BaseTask() {
        private lateinit var result:List<CommentNode>
        override fun doRun() {
            result = CommentsRepository.buildCommentTree(commentsPage, commenter)
        }

        override fun compute() = result
        fun setResult(result: List<CommentNode>) {
            this.result = result

        }


    }


}
