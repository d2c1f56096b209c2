/*
 * Draws a centered wait label above a progress bar and keeps both in step with the task that the
 * owning WaitScreen reports. attachToTask subscribes two listeners to that task's progress and
 * label signals and refreshes both views at once. detachFromTask unsubscribes them, and switchTask
 * moves them from an old task to a new one. The attached flag makes a second attach throw, while a
 * second detach does nothing.
 */
package yo.lib.mp.gl.view.wait

import kotlin.math.floor
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.task.Task2
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.gl.ui.ProgressBar
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.pixi.font.TextField

abstract class WaitOverlay(
    protected val screen: WaitScreen
) : LayoutBox() {
    private var attached = false
    val changeSignal = FunctionSignal<Any>()
    private var ready = true
    /**
     * Fallback text shown when the current task's label is null; setLabel changes it, but the view
     * only updates on the next updateLabelText call.
     */
    private var label: String = LocalizedStrings.translate("Please wait...")
    protected val labelView: TextField
    protected val progressBar: ProgressBar
    private val progressListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateProgress()
        }
    }
    /**
     * A new label can change the text size, so the label is recentered right after its text is
     * set.
     */
    private val labelListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLabelText()
            layoutLabel()
        }
    }

    init {
        val controlStyle = screen.requireStage().ui.controlStyle
        labelView = TextFieldFactory.create(controlStyle.mediumFontStyle)
        labelView.alpha = 0.7f
        addChild(labelView)
        progressBar = ProgressBar()
        progressBar.fillColor = 0x498cc9
        progressBar.backgroundColor = 0x1f5d94
        progressBar.value = 0f
        addChild(progressBar)
        isInteractive = true
    }

    protected open fun onTaskChanged(newTask: Task2?, oldTask: Task2?) {}

    /**
     * Centers the label horizontally and puts its bottom 8 UI-scaled units above the bar: width
     * 400, label 100 by 20, bar at y 300 and scale 2 give x 150, y 264.
     */
    private fun layoutLabel() {
        val st = stage ?: throw IllegalStateException("Required value was null.")
        val uiScale = st.ui.scale
        val f1 = floor(this.width / 2 - this.labelView.width / 2)
        val f2 = floor(this.progressBar.y - 8 * uiScale - this.labelView.height)
        this.labelView.x = f1
        this.labelView.y = f2
    }

    private fun updateLabelText() {
        val defaultText: String = label
        val e1 = screen.getTask() ?: throw IllegalStateException("Required value was null.")
        val taskLabel = e1.label
        labelView.text = taskLabel ?: defaultText
    }

    private fun updateProgress() {
        val e1 = screen.getTask()
        // With no task or zero total units the bar is hidden and the division below is skipped.
        val visible = e1 != null && !(e1.totalUnits == 0)
        progressBar.isVisible = visible
        if (!visible) return
        if (e1 == null) throw IllegalStateException("Required value was null.")
        var f1 = e1.units
        // Progress past the total is logged and clamped, so 150 of 120 units shows 100 percent,
        // while 30 of 120 shows 25.
        if (f1 > e1.totalUnits && !(e1.totalUnits == -1)) {
            severe("units > totalUnits, units=$f1, totalUnits=${e1.totalUnits}, task=$e1")
            f1 = e1.totalUnits.toFloat()
        }
        val f2 = f1 / e1.totalUnits
        progressBar.percent = f2 * 100
    }

    protected open fun onAttach() {}

    protected open fun onDetach() {}

    fun attachToTask() {
        if (attached) {
            throw IllegalStateException("Already attached")
        }
        // onAttach runs before the flag is set, and both views refresh at once instead of waiting
        // for the task's next signal.
        onAttach()
        this.attached = true
        val e1 = screen.getTask()
        if (e1 != null) {
            e1.onProgressSignal.addListener(this.progressListener)
            e1.onLabelChangeSignal.addListener(this.labelListener)
        }
        updateLabelText()
        updateProgress()
        invalidate()
    }

    fun detachFromTask() {
        if (!attached) {
            return
        }
        attached = false
        onDetach()
        val e1 = screen.getTask()
        if (e1 != null) {
            e1.onProgressSignal.removeListener(this.progressListener)
            e1.onLabelChangeSignal.removeListener(this.labelListener)
        }
    }

    val isAttached: Boolean
        get() = this.attached

    val isReady: Boolean
        get() = this.ready

    /**
     * Leaves the attached flag and the label text as they are; onTaskChanged runs after progress
     * is refreshed.
     */
    fun switchTask(newTask: Task2?, oldTask: Task2?) {
        oldTask?.onProgressSignal?.removeListener(this.progressListener)
        newTask?.onProgressSignal?.addListener(this.progressListener)
        oldTask?.onLabelChangeSignal?.removeListener(this.labelListener)
        newTask?.onLabelChangeSignal?.addListener(this.labelListener)
        updateProgress()
        invalidate()
        onTaskChanged(newTask, oldTask)
    }

    fun setLabel(value: String) {
        this.label = value
    }
}
