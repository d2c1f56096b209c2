package yo.comments

import androidx.recyclerview.widget.RecyclerView
import yo.landcape.ui.mp.comments.viewmodel.CommentNode

/**
 * A row of the comments adapter: the comment it shows, whose hash is the row's stable id.
 */
interface CommentsAdapterItem {
    val comment: CommentNode

    /** The holder the row was last bound to; null while it has not been laid out. */
    val viewHolder: RecyclerView.ViewHolder?
}
