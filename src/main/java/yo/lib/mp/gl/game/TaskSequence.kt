/*
 * Runs a group of tasks inside a clipped layout box: subclasses fill tasks and hook onStart and
 * onStop, start lays the box out and moves each task to state 1, and stop moves each task to state
 * 2 and fires completionEvent. whenTasksDone lets a caller wait, after stop, until every task
 * reports finished; before stop it runs the callback at once. start must come before stop, and
 * each throws when called out of that order.
 */
package yo.lib.mp.gl.game

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.pixi.Task
import rs.lib.mp.pixi.UiAtlas
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.screen.LandscapeScreen

abstract class TaskSequence(view: GlScreenView) : LayoutBox() {
    var stopped = false
    private var pendingCallback: (() -> Unit)? = null
    private var running = false

    protected var view = view
        set
    val completionEvent = FunctionSignal<Any?>()

    protected val atlas: UiAtlas
        get() = YoStage.instance.textStyle

    protected val screen: LandscapeScreen
        get() = view.screen

    val uiScale: Float
        get() = displayInfo.scale

    protected val displayInfo: UiManager
        get() = view.stage.ui

    protected val tasks = ArrayList<Task>()

    /**
     * Counts tasks still unfinished once whenTasksDone has run; it stays -1 until then.
     */
    private var pendingCount = -1

    init {
        clipEnabled = true
    }


    fun whenTasksDone(callback: () -> Unit) {
        if (!stopped) {
            callback()
            return
        }
        pendingCallback = callback
        // Finished tasks count down at once, and the rest count down when their finishedEvent
        // fires. With three tasks and one already finished, the count goes from 3 to 2 here and
        // reaches 0 after the other two fire.
        val n = tasks.size
        pendingCount = n
        for (i in 0 until n) {
            val task = tasks[i]
            if (task.isFinished) {
                onTaskDone()
                continue
            }
            task.finishedEvent.addDynamicListener(object : ObjectEventListener<Any?> {
                override fun onEvent(e: Any?) {
                    onTaskDone()
                }
            })
        }
    }

    protected abstract fun onStart()

    protected abstract fun onStop()

    private fun onTaskDone() {
        pendingCount--
        if (pendingCount <= 0) {
            checkNotNull(pendingCallback)()
        }
    }

    fun start() {
        if (running) throw Error("Already running")
        onStart()
        running = true
        // Runs layout immediately, so the box's size is computed before any task is attached and
        // updated.
        invalidate()
        validateNow()
        val n = tasks.size
        for (i in 0 until n) {
            val task = tasks[i]
            task.attach(this)
            task.setState(1)
            task.update()
        }
    }

    fun stop() {
        if (!running) throw Error("Not running")
        onStop()
        stopped = true
        var n = tasks.size
        for (i in 0 until n) {
            val task = tasks[i]
            task.setState(2)
            task.update()
        }
        running = false
        completionEvent.fire(null)
    }
}
