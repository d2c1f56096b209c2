package yo.landcape.ui.mp.comments.viewmodel

import org.apache.commons.lang3.builder.HashCodeBuilder
import yo.landcape.ui.mp.comments.server.model.Commenter

class CommentNode {

    private var text: CharSequence = ""
    private var commenter: Commenter = Commenter("Vasja Pupkin")
    private var children: List<CommentNode> = emptyList()
    private var timestamp: Long = 0
    private var id: String = ""
    private var level: Int = 1
    private var childCount: Int = 0
    private var parentId: String? = null
    private var isTrusted: Boolean = false


    /**
     * Adding in place means any other holder of the same list, such as the replies map in
     * CommentTreeBuilder, also sees the new child.
     */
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

    fun getCommenter(): Commenter {
        return commenter
    }

    fun setCommenter(commenter: Commenter) {
        this.commenter = commenter
    }

    fun getChildren(): List<CommentNode> {
        return children
    }

    fun setChildren(children: List<CommentNode>) {
        this.children = children
    }

    /**
     * Based on the reply count from the server, not on the loaded children, so this can be true
     * while getChildren() is empty.
     */
    fun hasChildren(): Boolean {
        return childCount > 0
    }

    fun getId(): String {
        return id
    }

    fun getLevel(): Int {
        return level
    }

    fun getText(): CharSequence {
        return text
    }

    fun getParentId(): String? {
        return parentId
    }

    fun isTrusted(): Boolean {
        return isTrusted
    }



    /**
     * Built from id, commenter and text; timestamp, level and children do not affect it.
     */
    override fun hashCode(): Int {

        return HashCodeBuilder().append(id).append(commenter).append(text).build()
    }

    fun setTimestamp(timestamp: Long) {
        this.timestamp = timestamp
    }

    fun setId(id: String) {
        this.id = id
    }

    fun setLevel(level: Int) {
        this.level = level
    }

    fun setText(text: CharSequence) {
        this.text = text
    }

    fun setTrusted(trusted: Boolean) {
        isTrusted = trusted
    }

    fun setParentId(parentId: String?) {
        this.parentId = parentId
    }

    fun setChildCount(childCount: Int) {
        this.childCount = childCount
    }

    /**
     * The id is left out, so two nodes can print the same.
     */
    override fun toString(): String {
        return "lvl=${level}, msg=${text}"
    }


}
