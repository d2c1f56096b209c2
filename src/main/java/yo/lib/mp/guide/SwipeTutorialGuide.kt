/*
 * Runs the time-swipe tutorial controller and turns its finish into the guide's finish. Launch
 * needs window.stage, logs, and on the GL thread copies swipeReminder to the controller, registers
 * the listener and starts the controller. The listener removes itself, then posts main-thread
 * work: a reminder counter bump, then either a plain finish for an incomplete tutorial, or
 * logging, marking the landscape button tapped, saving options and finishing.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.service.Analytics
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

class SwipeTutorialGuide(host: GuideController): TimedGuide(host) {

    private var swipeReminder = false

    private inner class SwipeFinishListener: ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val c = this@SwipeTutorialGuide.window.tutorialTimeSwipeController
            c.eventDispatcher.removeListener(this)
            p("onTimeSwipeTutorialFinish(), complete=" + c.isCompleted)
            App.mainThread().postTask {
                // A reminder run counts when the tutorial completed or stopped at step 1; any
                // other incomplete step leaves the counter unchanged.
                if (isSwipeReminder() && (c.isCompleted || c.step == 1)) {
                    GeneralOptions.screenSwipeGuideRemindCounter++
                }
            }
            // An incomplete tutorial just finishes, without the tapped mark or the options save.
            if (!c.isCompleted) {
                App.mainThread().postTask { finish() }
                return
            }
            App.mainThread().postTask {
                if (isSwipeReminder()) Analytics.logEvent("screen_swipe_reminder_complete", null)
                GeneralOptions.onLandscapeButtonTapped()
                YoModel.options.save()
                finish()
            }
        }
    }
    private val swipeFinishListener = SwipeFinishListener()

    override fun launch() {
        // Throws before any logging when the window has no stage.
        if (window.stage == null) throw IllegalStateException("win.tutorialAtlasTask is null")
        if (swipeReminder) Analytics.logEvent("screen_swipe_reminder", null)
        Analytics.logEvent("tutorial_begin", null)
        window.glThreadController.postTask {
            if (disposed) return@postTask
            val c = window.tutorialTimeSwipeController

            // swipeReminder must be set before launch, because it is copied to the controller
            // here: a reminder goes to the LIVE-button step after the first swipe.
            c.isLiveMode = swipeReminder
            c.eventDispatcher.addListener(swipeFinishListener)
            c.start()
        }
    }

    fun isSwipeReminder(): Boolean {
        return swipeReminder
    }

    fun setSwipeReminder(value: Boolean) {
        swipeReminder = value
    }

    override fun onFinishing() {
        super.onFinishing()
        // Logged on every finish, including when the tutorial was left incomplete.
        Analytics.logEvent("tutorial_complete", null)
    }
}
