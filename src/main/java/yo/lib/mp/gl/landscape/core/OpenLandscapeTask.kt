/*
 * Loads a landscape by id through LandscapeFactory as a child task and, when a load finishes with
 * a landscape, installs it in the view and requests a frame. Cancelled loads, and loads that
 * produced no landscape, leave the current landscape in place. Ids containing "#" are rejected in
 * the constructor.
 */
package yo.lib.mp.gl.landscape.core

import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

class OpenLandscapeTask(private val landscapeNest: LandscapeView2, val landscapeId: String) : CompositeTask() {
    private var loadTask: LandscapeTask? = null
    @JvmField
    var forceReload = false
    /**
     * Runs when the child load finishes, whatever its outcome, and clears loadTask on every path
     * that gets past the null check.
     */
    private val loadFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val landscapeLoadTask = loadTask
            // A missing load task is reported to the crash reporter rather than thrown, so this
            // finish ends without changing the view.
            if (landscapeLoadTask == null) {
                CrashReporter.setString("landscapeId", landscapeId)
                CrashReporter.recordException(IllegalStateException("landscapeLoadTask is null"))
                return
            }

            if (landscapeLoadTask.isCancelled) {
                loadTask = null
                return
            }

            // A load that made no landscape leaves the current landscape in place too.
            if (!landscapeLoadTask.hasLandscape) {
                loadTask = null
                return
            }

            val context = landscapeNest.context
            // extendedLayout is true only for a forced reload that succeeded; every other
            // installed load resets it to false.
            context.extendedLayout = forceReload && landscapeLoadTask.isSuccess()

            val landscape = landscapeLoadTask.landscape
            landscapeNest.landscape = landscape
            loadTask = null
            // The new landscape is drawn at the next frame.
            context.renderer.requestRender()
        }
    }

    init {
        if (landscapeId.contains("#")) {
            CrashReporter.setString("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }

        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    /**
     * The finish callback is set before the task is added, so its completion always reaches
     * loadFinishListener.
     */
    override fun doInit() {
        val loadTask = LandscapeFactory.createLandscape(landscapeNest.context, landscapeId)
        this.loadTask = loadTask
        loadTask.onFinishCallback = loadFinishListener

        add(loadTask)
    }
}
