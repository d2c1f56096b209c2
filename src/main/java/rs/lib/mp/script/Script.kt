package rs.lib.mp.script

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.time.TimeController

/**
 * A piece of behavior that runs over ticks: once started, it runs until it finishes or is
 * cancelled, then reports to [onFinishCallback] and [onFinishSignal]; a finished script may be
 * started again. A script may run one child at a time; the child is ticked, paused and cancelled
 * with it.
 */
open class Script {

    var name: String? = null

    private var subject: Any? = null
    private var parent: Script? = null
    private var child: Script? = null
    private var childCallback: ((Script) -> Unit)? = null

    var isStarted = false
        private set
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set

    /** Finished without being cancelled. */
    val isSuccess: Boolean get() = isFinished && !isCancelled

    /** A blocking script is interrupted, not waited for, when its owner has another to run. */
    open var isBlocking = true

    var play = true
        set(value) {
            if (field == value) return
            field = value
            child?.play = value
            doPlay(value)
        }

    /** Set by the actor that runs the script while the scene is simulated rather than shown. */
    var playSimulation = false

    var onFinishCallback: ((Script) -> Unit)? = null

    val onFinishSignal = FunctionSignal<Script>()

    val finished: FunctionSignal<Script> get() = onFinishSignal

    /** Fires as the script starts, before its first step. */
    val startEvent = FunctionSignal<Script>()

    /** Fires as the script ends, finished or cancelled. */
    val endEvent: FunctionSignal<Script> get() = onFinishSignal

    fun setOnFinish(callback: ((Script) -> Unit)?) {
        onFinishCallback = callback
    }

    fun getSubject(): Any? = subject

    fun getParent(): Script? = parent

    fun getChild(): Script? = child

    /** The innermost script of the child chain, or this one without a child. */
    val current: Script
        get() = child?.current ?: this

    /** The object this script acts on. */
    fun bind(subject: Any?) {
        this.subject = subject
    }

    /**
     * The frame timer that ticks this script with each frame's delta, until it is disposed or
     * another is set; null when its owner ticks it.
     */
    var ticker: TimeController? = null
        set(value) {
            field?.onTick?.removeListener(tickListener)
            field = value
            value?.onTick?.addListener(tickListener)
        }

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            tick(value)
        }
    }

    fun start() {
        check(!isRunning) { "Script already running, name=$name" }
        isStarted = true
        isRunning = true
        isFinished = false
        isCancelled = false
        findActor()
        startEvent.fire(this)
        doStart()
    }

    fun tick(delta: Long) {
        if (!isRunning || !play) return
        doTick(delta)
        child?.tick(delta)
    }

    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        child?.let {
            child = null
            childCallback = null
            it.cancel()
        }
        doFinish()
        onFinishCallback?.invoke(this)
        onFinishSignal.fire(this)
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    /** Asks the script to stop; by default it is cancelled at once. */
    open fun interrupt() {
        cancel()
    }

    open fun dispose() {
        cancel()
        ticker = null
        doDispose()
    }

    /**
     * Runs [child] as this script's child: it gets this script's subject and play state, is
     * ticked with it, and on its finish [callback] is called. A running child is cancelled first.
     */
    open fun attachChild(child: Script?, callback: ((Script) -> Unit)? = null) {
        checkNotNull(child)
        this.child?.cancel()
        child.parent = this
        if (child.subject == null) child.subject = subject
        child.play = play
        this.child = child
        childCallback = callback
        child.onFinishSignal.addOnce { finished ->
            if (this.child === finished) {
                this.child = null
                val cb = childCallback
                childCallback = null
                cb?.invoke(finished)
            }
        }
        child.start()
    }

    fun runSubScript(child: Script, callback: ((Script) -> Unit)? = null) {
        attachChild(child, callback)
    }

    /** Runs [list] one script after another as the child, then calls [callback]. */
    fun runScriptList(list: ScriptList, callback: ((Script) -> Unit)? = null) {
        val series = SeriesScript()
        for (s in list) series.add(s)
        attachChild(series, callback)
    }

    protected open fun findActor() {}

    protected open fun doStart() {}

    protected open fun doTick(delta: Long) {}

    protected open fun doFinish() {}

    protected open fun doPlay(play: Boolean) {}

    protected open fun doDispose() {}

    override fun toString(): String = "${javaClass.simpleName}(name=$name)"
}

/** Scripts to run one after another. */
class ScriptList : ArrayList<Script>()
