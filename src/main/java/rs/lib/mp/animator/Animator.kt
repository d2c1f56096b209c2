package rs.lib.mp.animator

import rs.lib.mp.animator.Animator.AnimatorListener

/** Base of the animators: start, cancel and the listeners told of start, end, cancel and repeat. */
abstract class Animator {

    interface AnimatorListener {
        fun onAnimationStart(animation: Animator) {}
        fun onAnimationEnd(animation: Animator) {}
        fun onAnimationCancel(animation: Animator) {}
        fun onAnimationRepeat(animation: Animator) {}
    }

    var listeners: MutableList<AnimatorListener>? = null
        private set

    fun addListener(listener: AnimatorListener) {
        val list = listeners ?: ArrayList<AnimatorListener>().also { listeners = it }
        list.add(listener)
    }

    fun removeListener(listener: AnimatorListener) {
        listeners?.remove(listener)
    }

    fun removeAllListeners() {
        listeners = null
    }

    open fun start() {}

    open fun cancel() {}
}

/** An [Animator.AnimatorListener] whose callbacks do nothing until overridden. */
abstract class AnimatorListenerAdapter : Animator.AnimatorListener
