package yo.landcape.ui.mp.comments.viewmodel.repository

import androidx.core.text.HtmlCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import rs.core.App
import rs.core.time.TimeUtil
import yo.landcape.ui.mp.comments.server.model.Comment
import yo.landcape.ui.mp.comments.server.model.CommentStateResponse
import yo.landcape.ui.mp.comments.server.model.Commenter
import yo.landcape.ui.mp.comments.util.CommentsLog
import yo.landcape.ui.mp.comments.viewmodel.CommentNode

class CommentTreeBuilder {

    /**
     * Replies deeper than this are left out of their parent's list and only logged.
     */
    private var maxLevel: Int = Int.MAX_VALUE
    var commenter: Commenter? = null

    /**
     * Links comments into trees in a single pass, in any input order. A child may come before its
     * parent because each node's replies are collected in repliesMap under the parent id and
     * picked up when the parent arrives. Only root nodes are returned; replies are reachable
     * through getChildren().
     */
    fun buildTree(
        comments: List<Comment>,
        commenters: Map<String, Commenter>,
        currentUserId: String? = null
    ): List<CommentNode> {


        // Prepare result list
        val result = ArrayList<CommentNode>()

        // Map from comment ID to CommentNode
        val nodeMap = HashMap<String, CommentNode>()

        // Replies map: parentHex -> list of child comments
        val repliesMap = HashMap<String, ArrayList<CommentNode>>()

        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // One comment whose commenterHex is missing from commenters aborts the whole build with
        // IllegalStateException.
        for (commentDto in comments) {

            // Get commenter info, fail if not found

            val commenterObj = commenters[commentDto.commenterHex] ?:
                throw IllegalStateException("Commenter NOT found")

            val commentNode = CommentNode()
            commentNode.commenter = commenterObj


            commentNode.text = commentDto.markdown
            commentNode.id = commentDto.commentHex
            commentNode.childCount = commentDto.repliesCount
            commentNode.isTrusted = commenterObj.moderator



            // If Markdown is empty, use HTML converted to plain text
            if (commentNode.text.isEmpty() && commentDto.html.isNotEmpty()) {
                // trim drops the leading and trailing whitespace left by the HTML conversion.
                val markdown = HtmlCompat.fromHtml(commentDto.html, 63)
                commentNode.text = markdown.trim()
            }

            val commentHex = commentDto.commentHex

            // Registered before linking so that replies later in the list can find this node as
            // their parent.
            nodeMap[commentHex] = commentNode



            // If comment is root (not a reply), or it is the comment with the given id, treat it as root
            if (commentDto.isRoot || commentDto.commentHex == currentUserId) {

                // Parse creation date
                if (commentDto.creationDate.isNotEmpty()) {
                    // A string that does not match the pattern makes parse throw ParseException.
                    // The current time is used only when the parse yields null.
                    val date = dateFormat.parse(commentDto.creationDate) ?: Date(App.currentTimeMillis())
                    commentNode.timestamp = date.time
                }

                // Attach any replies already collected for this comment


                repliesMap[commentHex]?.also {
                    // Reuses the same list object, so replies added to repliesMap later also
                    // appear under this node.
                    commentNode.children = it
                }

                result.add(commentNode)
            } else {
                // Non-root comment
                commentNode.parentId = commentDto.parentHex
                val parentHex = commentDto.parentHex

                // Get replies list for parent
                var replies = repliesMap[parentHex]
                // The first reply seen for a parent creates its list. Replies whose parent never
                // appears stay only in this map and never reach the result.
                if (replies == null) {
                    replies = ArrayList()
                }

                // Set level based on parent node
                val parentNode = nodeMap[parentHex]
                // The level is set only if the parent was already seen; otherwise it stays at the
                // default 1. Example: root 1, reply 2, reply to that reply 3.
                if (parentNode != null) {
                    commentNode.level = parentNode.level + 1

                    if (commentNode.level <= maxLevel) {
                        // The parent shares the repliesMap list, so setting it once covers every
                        // later sibling.
                        parentNode.children = replies
                    }
                }

                if (commentNode.level <= maxLevel) {
                    replies.add(commentNode)
                    // Put updated replies back to map
                    repliesMap[parentHex] = replies

                    // now repliesMap[parentHex] does have our new commented child
                    // so we just appending its children to it.

                    repliesMap[commentNode.id]?.also {
                        // Picks up children of this node that came earlier in the list.
                        commentNode.children = it
                    }

                } else {
                    CommentsLog.logInfo("CommentTreeBuilder","build: filtering out $commentNode")
                }
            }
        }

        //it ll stay the same since all references are kept in MAP
        return result
    }


    /**
     * Builds a node for a comment the user just posted. The text stays empty when the response has
     * no HTML, and the timestamp is the local time of creation.
     */
    fun createComment(commenter: Commenter, commentData: CommentStateResponse): CommentNode {

        val commentNode = CommentNode()
        commentNode.commenter = commenter


        commentNode.id = commentData.commentHex
        commentNode.text = ""


        // If Markdown is empty, use HTML converted to plain text
        if (commentData.html.isNotEmpty()) {
            val markdown = HtmlCompat.fromHtml(commentData.html, 63)
            commentNode.text = markdown.trim()
        }


        commentNode.timestamp = TimeUtil.now()
        return commentNode
    }

    /**
     * Rebuilds the subtree under parent. The comment with parent's id takes over parent's level
     * and parentId, so it can replace parent in place. It is the only node returned.
     */
    fun buildReplies(parent: CommentNode, comments: List<Comment>, commenters: Map<String, Commenter>): List<CommentNode> {


        // Prepare result list
        val result = ArrayList<CommentNode>()

        // Map from comment ID to CommentNode
        val nodeMap = HashMap<String, CommentNode>()

        // Replies map: parentHex -> list of child comments
        val repliesMap = HashMap<String, ArrayList<CommentNode>>()

        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        for (commentDto in comments) {

            // Get commenter info, fail if not found

            val commenterObj = commenters[commentDto.commenterHex]
                ?: throw IllegalStateException("Commenter NOT found")

            val commentNode = CommentNode()
            commentNode.commenter = commenterObj


            commentNode.text = commentDto.markdown
            commentNode.id = commentDto.commentHex
            commentNode.childCount = commentDto.repliesCount
            commentNode.isTrusted = commenterObj.moderator

            // If Markdown is empty, use HTML converted to plain text
            if (commentNode.text.isEmpty() && commentDto.html.isNotEmpty()) {
                val markdown = HtmlCompat.fromHtml(commentDto.html, 63)
                commentNode.text = markdown.trim()
            }

            val commentHex = commentDto.commentHex

            nodeMap[commentHex] = commentNode




            if (commentHex == parent.id) {

                commentNode.level = parent.level
                commentNode.parentId = parent.parentId


                // Parse creation date
                if (commentDto.creationDate.isNotEmpty()) {
                    val date = dateFormat.parse(commentDto.creationDate)
                    // A null parse result leaves the timestamp at 0.
                    commentNode.timestamp = date?.time ?:0
                }

                // Attach any replies already collected for this comment


                repliesMap[commentHex]?.also {
                    commentNode.children = it
                }

                result.add(commentNode)
            } else {
                // Non-root comment
                commentNode.parentId = commentDto.parentHex
                val parentHex = commentDto.parentHex

                // Get replies list for parent
                var replies = repliesMap[parentHex]
                if (replies == null) {
                    replies = ArrayList()
                }

                // Set level based on parent node
                val parentNode = nodeMap[parentHex]
                if (parentNode != null) {
                    commentNode.level = parentNode.level + 1

                    // The parent shares the repliesMap list, so setting it once covers every later
                    // sibling.
                    parentNode.children = replies
                }


                // Unlike buildTree, no depth limit is applied here.
                replies.add(commentNode)
                // Put updated replies back to map
                repliesMap[parentHex] = replies

                // now repliesMap[parentHex] does have our new commented child
                // so we just appending its children to it.

                repliesMap[commentNode.id]?.also {
                    commentNode.children = it
                }

            }
        }

        //it ll stay the same since all references are kept in MAP
        return result
    }
}
