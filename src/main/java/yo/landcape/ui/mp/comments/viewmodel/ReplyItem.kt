package yo.landcape.ui.mp.comments.viewmodel

/**
 * The comment a reply is written to.
 */
typealias ReplyItem = CommentNode
