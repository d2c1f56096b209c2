/*
 * Batches layout validation of LayoutBox trees on the stage's thread. scheduleValidation adds a
 * box to a pending set and schedules one reused ScheduledAction. When that action runs,
 * validateAllBoxes takes the set and, for each pending box, climbs to its topmost LayoutBox
 * ancestor and validates that subtree depth-first. Every box visited is removed from the set, so a
 * tree is validated once per pass even if many of its boxes were pending. Both entry points
 * require the stage's thread.
 */
package rs.lib.mp.gl.display

import rs.core.App
import rs.core.CoreConfig
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.thread.ScheduledAction
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage

open class BoxManager(private val stage: PixiStage) {
    /**
     * Null between passes; it is created on the first schedule and detached at the start of each
     * pass, so boxes scheduled during validation collect in a fresh set for the next pass.
     */
    private var pendingBoxes: HashSet<LayoutBox>? = null
    private var validationTask: ScheduledAction? = null

    /**
     * Climbs parents while they are LayoutBox instances and returns the last one; for C inside B
     * inside a plain container inside A, it returns B.
     */
    private fun findRootBox(controlBox: LayoutBox): LayoutBox {
        var result = controlBox
        var p = controlBox as DisplayObjectContainer?
        do {
            p = p?.parent
            val layoutBox = p as? LayoutBox ?: break
            result = layoutBox
        } while (true)
        return result
    }


    private fun validateAllBoxes() {
        if (!stage.threadController.isCurrentThread) throw RuntimeException("Bad thread")
        val pendingBoxes = pendingBoxes ?: return
        this.pendingBoxes = null
        var counterBound = pendingBoxes.size

        // Caps a pass at 200 root validations; once that is reached, boxes still in this set are
        // not validated in this pass, because the set is not stored back.
        var counter = 200
        val startCounter = counter
        var layoutBox: LayoutBox
        while (!pendingBoxes.isEmpty() && counter != 0) {
            layoutBox = pendingBoxes.iterator().next()
            pendingBoxes.remove(layoutBox)
            val rootBox = findRootBox(layoutBox)
            validateBox(pendingBoxes, rootBox)
            counter--
            if (startCounter - counter > counterBound + 30) {
                CrashReporter.recordException(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=${(startCounter - counter)}, startCount=$counterBound"))
            }
            // Logged once, when 100 iterations have run.
            if (counter == startCounter / 2) {
                severe("looping")
            }
        }
        if (counter == 0) {
            CrashReporter.recordException(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after ${startCounter} attempts, terminated"))
        }
    }

    private fun validateBox(pendingBoxes: HashSet<LayoutBox>, controlBox: LayoutBox) {
        // The root is removed even when it is skipped below; a skipped box's children are not
        // walked, so any of them still pending is picked later as its own entry.
        pendingBoxes.remove(controlBox)
        val t = App.currentTime()
        if (controlBox.isDisposed || !controlBox.isActive() || !controlBox.isOnStage)
            return

        controlBox.validate()
        var delta: Float
        if (CoreConfig.isProfiling) {
            delta = (App.currentTime() - t).toFloat()
            if (delta > 0) {
                p("box.validate(), name=" + controlBox + " " + delta)
            }
        }
        // The child count is read once, before the loop over the children.
        val n = controlBox.children.size
        var i = 0
        while (i < n) {
            val childBox = controlBox.getChildAt(i)
            if (childBox is LayoutBox) {
                validateBox(pendingBoxes, childBox)
            }
            i++
        }
    }

    fun cancelValidation() {
        // Resets the action and drops it, while the pending set is kept; the next
        // scheduleValidation creates a new action.
        validationTask?.reset()
        validationTask = null
    }

    fun scheduleValidation(box: LayoutBox) {
        if (stage.threadController.isCurrentThread) {
            var task = validationTask
            if (task == null) {
                // A single action is created lazily and reused; every call schedules it.
                task = ScheduledAction(::validateAllBoxes, "RsBoxManager.validateAllBoxes()")
                validationTask = task
            }
            var pendingBoxes = pendingBoxes
            if (pendingBoxes == null) {
                pendingBoxes = HashSet()
                this.pendingBoxes = pendingBoxes
            }
            pendingBoxes.add(box)
            task.schedule()
        } else {
            // An off-thread call records the renderer name and both thread controllers for the
            // crash report, then throws.
            p("before the crash")
            CrashReporter.setString("stage.renderer.name", stage.renderer.name)
            CrashReporter.setString("currentThreadController", "${App.currentThreadController()}")
            CrashReporter.setString("mainThreadController", "${App.mainThreadController()}")
            throw IllegalStateException("Thread mismatch")
        }
    }
}
