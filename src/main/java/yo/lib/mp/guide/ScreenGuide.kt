/*
 * Runs a swipe tutorial through the window's guide tool. launch works on the GL thread: it passes
 * the current level to the tool, listens for the tool's finish event and starts it. That event
 * returns control to the main thread, which finishes the guide. Disposal cancels the tool on the
 * GL thread. A companion reference tracks the live instance.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore

class ScreenGuide(host: GuideController) : TimedGuide(host) {

    /**
     * If isn't null, the guide is active
     */
    private var activeGuide: TutorialHudSwipeController? = null
    var level: Int = 0

    companion object {

        private var instance: ScreenGuide? = null

        /**
         * True only when at least one HUD swipe direction is still unused, the swipe tutorial is
         * neither complete nor cancelled, and there have been at least 15 sessions or the build is
         * a debug build.
         */
        fun isEnabled(): Boolean {
            val options = GeneralOptions
            return (!options.was_hud_swiped_up || !options.was_hud_swiped_down)
                    && !options.tutorial_swipe_down_complete
                    && !options.tutorial_swipe_down_cancelled
                    && (PrefsStore.activitySessionCount >= 15 || CoreConfig.isDebug)
        }
    }

    init {
        // A second instance is reported but not refused, and the new one still takes over the
        // reference.
        if (instance != null) {
            CrashReporter.logException(IllegalStateException("ourInstance is not null"))
        }
        instance = this
    }

    private val finishListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The listener detaches itself first, so only the first finish event reaches it. The
            // posted finish is skipped if the guide was cancelled or disposed in the meantime.
            val guide = activeGuide ?: error("Required value was null.")
            guide.getOnFinished().removeListener(this)

            App.getMainThreadController().postTask {
                if (cancelled) return@postTask
                if (disposed) return@postTask
                finish()
            }
        }
    }

    override fun launch() {
        val yoWindow = window
        yoWindow.glThreadController.postTask {
            // Disposal can happen before this GL-thread task runs, and then the tool is never
            // started.
            if (disposed) return@postTask
            val guide = yoWindow.guideTool
            activeGuide = guide
            guide.setMode(level)
            guide.getOnFinished().addListener(finishListener)
            guide.start()
        }
    }

    override fun onDisposed() {
        super.onDisposed()
        window.glThreadController.postTask {
            activeGuide?.cancel()
            activeGuide = null
        }
        // The reference is cleared at once, while the tool itself is cancelled later on the GL
        // thread.
        instance = null
    }
}
