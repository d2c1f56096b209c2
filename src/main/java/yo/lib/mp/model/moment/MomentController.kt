package yo.lib.mp.model.moment

import rs.core.App
import rs.core.time.Moment

/**
 * Sets the time of a moment model's clock from the screens. The clock lives on the app thread, so
 * each change is posted there; a go-live counts as pending until it has been applied.
 */
class MomentController(private val clock: Moment) {
    /** The thread that makes the controller, its moment model's (the GL thread's for a window's). */
    private val thread = App.threadHost
    private var disposed = false
    private var liveTransitionPending = false

    fun isLiveTransitionPending(): Boolean = liveTransitionPending

    fun goLive() {
        liveTransitionPending = true
        thread.postTask {
            liveTransitionPending = false
            if (!disposed) clock.setLive()
        }
    }

    /**
     * The clock takes the given moment's time at once (a copy is posted, so later changes of the
     * given moment do not leak in).
     */
    fun setInstantMoment(moment: Moment) {
        val copy = Moment()
        copy.assign(moment)
        thread.postTask {
            if (!disposed) clock.assign(copy)
        }
    }

    fun dispose() {
        disposed = true
    }
}
