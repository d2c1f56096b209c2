/*
 * Delays a guide's launch() until the view has gone untouched for a 5-second countdown while the
 * guide is not paused, or launches at once when immediate is set. updateTimer keeps the countdown
 * running only while the guide is unpaused and not launched; onStart, onPaused and onResumed call
 * it. View touches restart the countdown, and its tick marks the guide launched and calls
 * launch(). onFinishing removes the touch listener and the timer, and a text log of these steps is
 * attached to the debug exceptions.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.pixi.TouchEvent

/**
 * Guide that is launched when its 5 second timer fires; touches on the view restart the timer.
 */
abstract class TimedGuide(host: GuideController) : Guide(host) {
    /**
     * Launches the guide right on start, without the timer.
     */
    var immediate: Boolean = false;
    /**
     * Set true just before launch() runs. After that, pause and resume no longer touch the
     * countdown, and a further tick throws.
     */
    private var launched: Boolean = false;
    private var timer: RsTimer? = null;
    protected var launchTime: Long = 0
        private set

    val isLaunched: Boolean get() = launched;

    companion object

    private fun markLaunched(value: Boolean) {
        launched = value;
        launchTime = App.getTimeMillis()
    }

    override fun onDisposed() {
    }

    override fun onFinishing() {
        window.glView.touchDispatcher.removeListener(viewTouchListener)
        log += "doFinish(), myTimer=myTimer\n"
        // No timer exists for an immediate guide, or while the guide is paused or launched.
        if (timer == null) return
        val currentTimer = checkNotNull(timer)
        currentTimer.stop()
        currentTimer.tickEvent.removeListener(timerListener)
        timer = null
    }

    override fun onPaused() {
        log += "doPaused(), myTimer=" + timer + "\n"
        // Once launched, pause changes no longer start or stop the countdown.
        if (launched) return
        updateTimer()
    }

    override fun onResumed() {
        log += "doResumed(), launched=" + launched + ", myTimer=" + timer + "\n"
        if (launched) return
        updateTimer()
    }

    override fun onStart() {
        window.glView.touchDispatcher.addListener(viewTouchListener)
        log += "doStart(), paused=" + paused + "\n"
        // Immediate guides skip the countdown but still register the touch listener, which ignores
        // touches once the guide is launched.
        if (immediate) {
            markLaunched(true)
            launch()
        } else {
            updateTimer()
        }
    }

    private val viewTouchListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(e: TouchEvent) {
            // The touch comes on the GL thread; the guide and its countdown live on the main thread.
            if (!App.mainThread().isCurrentThread) return App.mainThread().post { onEvent(e) }
            log += """
            doViewTouch(), myTimer=$timer, myIsLaunched=$launched, paused=${window.isPaused}
            
            """.trimIndent()
            // Cancelling and starting again restarts the full 5 seconds, so launch only happens
            // after 5 seconds without a touch. In debug builds, a missing timer while unpaused and
            // not launched throws with the log attached.
            if (!launched && !paused) {
                if (timer != null) {
                    val currentTimer = checkNotNull(timer)
                    currentTimer.cancel()
                    currentTimer.start()
                    return
                }
                if (CoreConfig.isDebug) {
                    throw RuntimeException("""
    myTimer is null. this=$this, myIsDisposing=$disposed, myIsCancelled=$cancelled, myIsRunning=$active
    log...$log
    """.trimIndent())
                }
            }
        }
    }

    private val timerListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(e: RsTimer) {
            // Ticks that arrive while the guide is paused are dropped without launching.
            if (paused) return
            if (launched) {
                throw IllegalStateException("Already launched, log...\n" + log);
            }
            markLaunched(true);
            launch();
        }
    };

    /**
     * Brings the timer in line with paused. For example, unpaused with no timer: timerIdle true
     * differs from paused false, so a timer is created and started. Paused with a running timer:
     * timerIdle false differs from paused true, so the timer is stopped and cleared. Matching
     * states return at once.
     */
    private fun updateTimer() {
        val timerIdle = !(timer?.isRunning ?: false)
        if (paused == timerIdle) return

        if (timerIdle) {
            // An unpaused guide that holds a stopped, non-null timer is treated as a broken state
            // and throws.
            if (timer != null) throw IllegalStateException("myTimer is already created")
            val newTimer = createTimer()
            newTimer.tickEvent.addListener(timerListener);
            newTimer.start();
            this.timer = newTimer
        } else {
            timer?.let {
                it.tickEvent.removeListener(timerListener)
                it.stop()
                timer = null
            }
        }
    }

    private fun createTimer(): RsTimer {
        // The countdown length is 5000 ms.
        return RsTimer(5000, 1);
    }

    protected abstract fun launch();

    // guide history, added to error messages
    protected var log: String = "";
}
