/*
 * Base for objects that can be sealed against change and tied to a thread controller, with
 * settings pushed down a tree of child nodes. seal() seals children before the node itself.
 * assertSeal() throws once sealed unless inside modifySealed(). assertThread() calls the
 * controller's start() only while the node is protected, unsealed, has a controller, and the
 * caller's thread has one.
 */
package rs.core.thread

import rs.core.App

abstract class SealableNode {
    var isSealed: Boolean = false
        private set
    private var isModifyingSealed: Boolean = false
    private val children = ArrayList<SealableNode>()
    var threadController: ThreadHost? = null

    constructor() {
        threadController = App.currentControllerOrNull() ?: App.mainController()
    }

    constructor(threadController: ThreadHost?) {
        this.threadController = threadController
    }

    var isThreadProtected: Boolean = true
        set(threadProtected) {
            field = threadProtected
            for (child in children) {
                child.isThreadProtected = threadProtected
            }
        }

    private fun setModifyingSealed(modifying: Boolean) {
        isModifyingSealed = modifying
        // Each node in the subtree runs assertThread() as its modify mode changes.
        assertThread()
        for (child in children) {
            child.setModifyingSealed(modifying)
        }
    }

    /**
     * A new child copies the parent's protection, seal and modify state, so it matches the tree it
     * joins.
     */
    protected fun addInterThreadChild(child: SealableNode) {
        child.isThreadProtected = isThreadProtected
        child.isSealed = isSealed
        child.setModifyingSealed(isModifyingSealed)
        children.add(child)
    }

    protected fun assertSeal() {
        if (isSealed && !isModifyingSealed) {
            throw IllegalStateException("sealed")
        }
    }

    protected fun assertThread() {
        if (!isThreadProtected) {
            return
        } else if (threadController == null) {
            return
        } else if (isSealed) {
            return
        } else if (App.currentControllerOrNull() == null) {
            return
        }
        threadController!!.start()
    }

    /**
     * Modify mode is turned off again for this node and its children, even if code throws.
     */
    fun modifySealed(code: Function0<Unit>) {
        setModifyingSealed(true)
        try {
            code()
        } finally {
            setModifyingSealed(false)
        }
    }

    protected fun removeInterThreadChild(child: SealableNode) {
        // check() throws IllegalStateException when the child was not registered.
        check(children.remove(child))
    }

    fun seal() {
        for (child in children) {
            child.seal()
        }
        isSealed = true
    }
}
