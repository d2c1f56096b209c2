/*
 * Binds script nodes to an Actor and routes touch events through them. The actor comes from the
 * constructor, is pushed down to each Actor2dScript child on attach, or is found by findActor
 * climbing parent scripts. handleEvent forwards to onEvent2, while propagateEvent walks the child
 * chain before the after-children hook.
 */
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.script.Script

abstract class Actor2dScript : Script {
    private lateinit var _actor: Actor

    open var actor: Actor
        get() = _actor
        set(value) {
            _actor = value
        }

    constructor(actor: Actor?) {
        if (actor != null) this.actor = actor
    }

    fun hasActor() = this::_actor.isInitialized

    /**
     * Reading actor here throws when this script has none yet, so a parent needs its actor before
     * attaching children.
     */
    override fun attachChild(child: Script?, callback: ((Script) -> Unit)?) {
        if (child is Actor2dScript) {
            val child2d: Actor2dScript = child
            child2d.actor = actor
        }
        super.attachChild(child, callback)
    }

    open fun onEvent2(e: TouchEvent) {
    }

    protected open fun onEventAfterChildren(e: TouchEvent) {
    }

    fun handleEvent(e: TouchEvent) {
        onEvent2(e)
    }

    /** A tap on the actor, after its touch events went through [handleEvent]. */
    open fun handleTap(e: TouchEvent) {
    }

    /**
     * Recursion reaches the deepest child first, so the innermost script's onEventAfterChildren
     * runs before its parents' hooks.
     */
    open fun propagateEvent(e: TouchEvent) {
        val child: Script? = getChild()
        if (child != null && child is Actor2dScript) {
            child.propagateEvent(e)
        }
        onEventAfterChildren(e)
    }

    override fun findActor() {
        super.findActor()
        var script: Script = this
        if (!hasActor()) for (i in 0 until 100) {
            val subject: Any? = script.getSubject()
            if (subject is Actor) {
                actor = subject
            } else {
                // Running out of parents before any subject is an Actor ends the search with this
                // exception.
                script = script.getParent() ?: throw IllegalStateException("Actor2d not found in Script tree upwards.")
            }
        }
    }
}
