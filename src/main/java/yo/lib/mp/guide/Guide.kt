/*
 * Base lifecycle for guides run by a GuideController. start2 marks the guide active, subscribes to
 * the window's pause, resume, landscape, native-window and game-ready signals, computes the
 * initial paused state and calls onStart. Each of those signals leads into updateState, which
 * calls onPaused or onResumed only when the paused state flips. finish runs once per activation:
 * it calls onFinishing, notifies the host and the finishedEvent listeners, then calls dispose3. A
 * private timer set by startTimer marks timedOut on its tick and, by default, finishes the guide.
 */
package yo.lib.mp.guide

import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import rs.core.time.RsTimer
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.window.YoWindow

abstract class Guide(protected val host: GuideController) {

    var active: Boolean = false

    /**
     * Set when the guide was cancelled.
     */
    var cancelled: Boolean = false


    /**
     * Hidden disappear by timeout.
     */
    var timedOut: Boolean = false
    var finishedEvent: FunctionSignal<Guide> = FunctionSignal<Guide>()
    /**
     * updateState keeps this equal to shouldBePaused(), and subclasses read it to hold back timed
     * launches.
     */
    protected var paused = false;
    protected var disposed: Boolean = false;


    private val timer = RsTimer(1000, 1);
    private var timerRunning = false

    protected val window get() = host.window

    fun finish() {
        // A second finish, or one made before start2, is reported to the crash reporter and
        // otherwise ignored.
        if (!active) {
            CrashReporter.setString("this", this.toString())
            CrashReporter.recordException(IllegalStateException("Guide was finished, skipped"))
            return
        }
        active = false;
        timer.stop()
        window.pauseEvent.once(resumeHandler)
        window.resumeEvent.once(pauseHandler)
        window.landscapeChangeEvent.once(::onWindowModeChange)
        window.gameController.readySignal.removeListener(stateListener)
        window.nativeOpenedEvent.once(updateHandler)
        window.nativeClosedEvent.once(refreshHandler)
        onFinishing()
        host.onGuideFinished(this);
        finishedEvent.fire(this)
        dispose3()
    }

    fun cancel() {
        // Set before finish so finishedEvent listeners can read it; the controller's listeners
        // start no follow-up guide when it is true.
        cancelled = true
        finish()
    }

    fun start2() {
        active = true
        window.pauseEvent.subscribe(resumeHandler);
        window.resumeEvent.subscribe(pauseHandler);
        window.landscapeChangeEvent.subscribe(::onWindowModeChange)
        window.gameController.readySignal.addListener(stateListener);
        window.nativeOpenedEvent.subscribe(updateHandler)
        window.nativeClosedEvent.subscribe(refreshHandler)
        // Set before onStart so that a subclass starting a countdown already knows whether the
        // window is paused.
        paused = shouldBePaused()
        onStart();
    }

    /**
     * Dispose guide resources
     */
    fun dispose3() {
        if (disposed) return
        disposed = true
        timer.stop()
        timer.tickEvent.unsubscribe(::onTimeout)
        // cancel runs finish, whose closing dispose3 call returns early because disposed is
        // already true.
        if (active) {
            cancel()
        }
        onDisposed()
    }

    /**
     * On window pause, records whether the guide timer was running and stops it; the resume
     * handler restarts the timer only in that case.
     */
    private val resumeHandler = {
        timerRunning = timer.isRunning;
        timer.stop();
        updateState()
    }

    private val pauseHandler = {
        if (timerRunning) {
            timer.start();
        }
        updateState()
    }

    private fun onWindowModeChange() {
        // Posted rather than called directly, because updateState asserts that it runs on the
        // controller thread.
        App.getController().post { updateState() }
    }

    private val stateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateState();
        }
    };

    private fun updateState() {
        App.getController().assertThread()
        var isPaused = shouldBePaused()
        if (paused == isPaused) return;
        paused = isPaused;
        if (isPaused) {
            onPaused();
        } else {
            onResumed();
        }
    }

    private fun shouldBePaused(): Boolean {
        // Paused when the window is paused, a game is present, a native window is open, or the
        // window mode is not REGULAR.
        return window.isPaused || window.gameController.game != null || window.hasOpenNativeWindows() || window.mode != YoWindow.Mode.REGULAR
    }

    protected open fun onDisposed() {

    }

    protected open fun onFinishing() {

    }

    protected open fun onPaused() {

    }

    protected open fun onResumed() {

    }

    protected abstract fun onStart();

    protected open fun onTimedOut() {
        finish()
    }


    fun startTimer(delay: Long) {
        // Cancelled first so that a running countdown restarts with the new delay.
        timer.cancel();
        timer.delay = delay
        timer.start();
    }

    fun stopTimer() {
        timer.stop()
    }

    protected val screen: LandscapeScreen
        get() {
            window.glThreadController.assertThread()
            return window.glView.screen
        }

    private val updateHandler = { updateState() }
    private val refreshHandler = { updateState() }

    fun onTimeout(timer: RsTimer) {
        timedOut = true
        onTimedOut()
    }

    init {
        timer.tickEvent.subscribe(::onTimeout)
    }

}
