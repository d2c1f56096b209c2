package rs.lib.mp.animator

/** Base of the animators: start, cancel and the listeners told of start, end, cancel and repeat. */
abstract class Animator {

    interface AnimatorListener {
        fun onAnimationStart(animation: Animator) {}
        fun onAnimationEnd(animation: Animator) {}
        fun onAnimationCancel(animation: Animator) {}
        fun onAnimationRepeat(animation: Animator) {}
    }

    var listeners: MutableList<AnimationListener>? = null
        private set

    fun addListener(listener: AnimationListener) {
        val list = listeners ?: ArrayList<AnimationListener>().also { listeners = it }
        list.add(listener)
    }

    fun removeListener(listener: AnimationListener) {
        listeners?.remove(listener)
    }

    fun removeAllListeners() {
        listeners = null
    }

    open fun start() {}

    open fun cancel() {}
}

typealias AnimatorListener = Animator.AnimatorListener
typealias AnimationListener = Animator.AnimatorListener

/** An [Animator.AnimatorListener] whose callbacks do nothing until overridden. */
abstract class AnimatorListenerAdapter : Animator.AnimatorListener
