package yo.comments

import yo.landcape.ui.mp.comments.viewmodel.CommentNode

/**
 * A row of the comments adapter: the comment it shows, whose hash is the row's stable id.
 */
interface CommentsAdapterItem {
    val comment: CommentNode
}
