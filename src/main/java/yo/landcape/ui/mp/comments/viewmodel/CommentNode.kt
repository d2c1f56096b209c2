/*
 * Mutable tree node for one comment, holding its text, author, loaded replies, a nesting level
 * that starts at 1 and the reply count reported by the server, which can differ from the loaded
 * children.
 */
package yo.landcape.ui.mp.comments.viewmodel

import org.apache.commons.lang3.builder.HashCodeBuilder
import yo.landcape.ui.mp.comments.server.model.Commenter

class CommentNode {

    var text: CharSequence = ""
    var commenter: Commenter = Commenter("Vasja Pupkin")
    var children: List<CommentNode> = emptyList()
    var timestamp: Long = 0
    var id: String = ""
    var level: Int = 1
    var childCount: Int = 0
    var parentId: String? = null
    var isTrusted: Boolean = false

    fun addChild(item: CommentNode) {
        val children = this.children
        if (children is MutableList<CommentNode>) {
            children.add(item)
            return
        }
        // Not mutable: replace with a new list holding the item
        val list = ArrayList<CommentNode>(this.children.size + 1)
        list.add(item)
        this.children = list
    }

    fun hasChildren(): Boolean {
        // Checks the reported childCount rather than children, so a node can report replies that
        // have not been loaded yet.
        return childCount > 0
    }

    override fun hashCode(): Int {

        // The hash mixes id, commenter and text only, so level, timestamp and children do not
        // affect it.
        return HashCodeBuilder().append(id).append(commenter).append(text).build()
    }

    override fun toString(): String {
        return "lvl=${level}, msg=${text}"
    }

}
