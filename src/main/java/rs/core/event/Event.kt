/*
 * Carries a type string, a target that EventDispatcher sets, a consumed flag and a dispatched
 * flag; dispatchComplete sets the dispatched flag before running the subclass hook.
 */
package rs.core.event

open class Event(type: String? = null): Any() {

    open var target: Any? = null
    @JvmField
    var consumed = false
    protected var myIsDispatched = false
    var type: String? = null
        protected set

    init {
        this.type = type
    }

    fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    protected open fun doDispatchComplete() {}

    companion object {

        val CHANGE = "change"

        val ADDED = "added"

        val RESIZE = "resize"

        val RENDER = "render"
    }
}
