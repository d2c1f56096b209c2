package rs.lib.mp.pixi

import rs.core.event.FunctionSignal
import rs.lib.mp.animator.Animator
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory

/**
 * A show or hide of [dob] that a game screen runs on its parts: state [SHOW] fades the dob in and
 * state [HIDE] fades it out, each started by [update] and reported by [finishedEvent] when its
 * fade ends. A hidden dob stays where it is, invisible; its owner removes or re-adds it.
 */
abstract class Task(val dob: DisplayObject) {
    /** The container the task runs in (the screen that attached it). */
    var container: DisplayObjectContainer? = null
    var isFinished = false
        private set
    val finishedEvent = FunctionSignal<Any?>()

    private var state = 0
    /** The state whose fade ran last. */
    private var shownState = 0
    private var fade: PropertyAnimator? = null

    private val fadeListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            if (fade !== animation) return
            fade = null
            if (state == HIDE) dob.isVisible = false
            isFinished = true
            finishedEvent.fire(this@Task)
        }
    }

    fun attach(container: DisplayObjectContainer) {
        this.container = container
    }

    fun setState(value: Int) {
        state = value
    }

    /** Starts the fade of the current state; a fade still running is dropped for it. */
    fun update() {
        if (state != SHOW && state != HIDE) return
        isFinished = false
        fade?.let {
            fade = null
            it.cancel()
        }
        val show = state == SHOW
        // A dob not shown by this task yet fades in from nothing.
        if (show && shownState != SHOW) {
            dob.alpha = 0f
            dob.isVisible = true
        }
        shownState = state
        onStart(show)
        val animator = AnimatorFactory.create(dob)
        animator.duration = DURATION_MS
        animator.addListener(fadeListener)
        animator.setFloatValues(if (show) 1f else 0f)
        fade = animator
        animator.start()
    }

    /** Called as a fade starts, for moves that go with it. */
    protected open fun onStart(show: Boolean) {}

    companion object {
        const val SHOW = 1
        const val HIDE = 2
        const val DURATION_MS = 300L
    }
}
