package yo.comments

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.app.R
import yo.landcape.ui.mp.comments.viewmodel.CommentNode
import yo.landcape.ui.panel.comments.CommentTreeItem

/**
 * One comment row. parent is the comment replied to (null for a top-level comment), comments is
 * the group the row sits in (null for a top-level row) and toggleListener the group holding the
 * row's own replies, once it has one.
 */
class CommentItem(
    val parent: CommentNode?,
    override val comment: CommentNode,
    val level: Int,
    val listener: CommentListener,
    val comments: CommentTreeItem? = null
) : Item<GroupieViewHolder>(), CommentsAdapterItem {
    /**
     * True while the row's further replies are loading.
     */
    var expanded = false
    var toggleListener: ExpandableGroup? = null
        private set

    private var boundHolder: GroupieViewHolder? = null
    override val viewHolder: GroupieViewHolder? get() = boundHolder

    fun setCommentGroup(group: ExpandableGroup) {
        toggleListener = group
    }

    fun setGroup(group: CommentTreeItem) {
        toggleListener = group
    }

    override fun getLayout(): Int = R.layout.comment_item

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        boundHolder = viewHolder
        val view = viewHolder.itemView
        val indent = view.resources.getDimensionPixelSize(R.dimen.comment_indent)
        view.setPaddingRelative(indent * (level - 1), view.paddingTop, view.paddingEnd, view.paddingBottom)
        view.findViewById<TextView>(R.id.author).text = comment.commenter.name
        view.findViewById<View>(R.id.trusted).setVisibleOrGone(comment.isTrusted)
        view.findViewById<TextView>(R.id.time).text =
            if (comment.timestamp == 0L) "" else DateUtils.getRelativeTimeSpanString(comment.timestamp)
        view.findViewById<TextView>(R.id.text).text = comment.text
        val more = view.findViewById<View>(R.id.more)
        more.setOnClickListener { listener.onCommentBound(it, position, comment) }
        val reply = view.findViewById<TextView>(R.id.reply)
        reply.text = LocalizedStrings.translate("Reply")
        reply.setOnClickListener { listener.onCommentUpdated(position, comment) }
        // Replies the server counts but the tree has not loaded yet are fetched on request.
        val showMore = view.findViewById<TextView>(R.id.show_more)
        showMore.text = LocalizedStrings.translate("Show more")
        showMore.setVisibleOrGone(comment.hasChildren() && comment.children.isEmpty() && !expanded)
        showMore.setOnClickListener { listener.onCommentRemoved(position, this) }
        view.findViewById<View>(R.id.progress_bar).setVisibleOrGone(expanded)
        listener.onCommentSelected(position, this)
    }
}
