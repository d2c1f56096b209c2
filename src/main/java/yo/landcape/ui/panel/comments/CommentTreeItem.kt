/*
 * Turns a comment and its reply tree into an expandable Groupie group, with the given item as the
 * header. Each child node becomes a CommentItem one level deeper. A node that has replies of its
 * own is wrapped in its own CommentTreeItem, built recursively and added already expanded.
 */
package yo.landcape.ui.panel.comments

import com.xwray.groupie.ExpandableGroup
import yo.comments.CommentItem

class CommentTreeItem(item: CommentItem): ExpandableGroup(item) {
    init {
        val itemMap = HashMap<String, CommentItem>()
        itemMap[item.comment.id] = item
        emitChildren(item)
    }

    // Nodes with replies become nested groups, the rest plain items
    private fun emitChildren(parent: CommentItem) {
        parent.comment.children.forEach { node ->
            if (node.children.isEmpty() == true) {
                val child = CommentItem(parent.comment, node, parent.level + 1, parent.listener, this)
                add(child)
            } else {
                val commentItem = CommentItem(parent.comment, node, parent.level + 1, parent.listener, this)
                val treeItem = CommentTreeItem(commentItem)
                commentItem.setGroup(treeItem)
                add(treeItem)
                treeItem.isExpanded = true
            }
        }
    }
}
