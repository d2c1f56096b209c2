/*
 * Runs window.guideHelper on the GL thread and finishes when the helper fires its finishedEvent.
 * The listener is added before start, so a finish during start is caught. The finish is posted to
 * the main thread and is skipped if the guide was cancelled or disposed in between. ourInstance
 * tracks the live instance, as in ShowcaseGuide.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.event.EventListener
import rs.core.service.CrashReporter

class SingletonGuide(host: GuideController): TimedGuide(host) {

    private val initListener =  InitListener()

    init {
        if (ourInstance != null) CrashReporter.recordException(IllegalStateException("ourInstance is not null"))
        ourInstance = this
    }

    private inner class InitListener: EventListener<Any?> {
        override fun onEvent() {
            if (disposed) return
            window.guideHelper.finishedEvent.removeListener(this)
            App.mainThread().postTask {
                if (cancelled) return@postTask
                if (disposed) return@postTask
                finish()
            }
        }
    }

    override fun onDisposed() {
        super.onDisposed()
        ourInstance = null
    }

    override fun launch() {
        window.glThreadController.postTask {
            if (disposed) return@postTask
            val helper = window.guideHelper
            helper.finishedEvent.addListener(initListener)
            helper.start()
        }
    }

    companion object {
        private var ourInstance: SingletonGuide? = null
    }
}
