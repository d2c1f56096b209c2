/*
 * Tracks whether the app has started or resumed activities by counting lifecycle callbacks and
 * folding those counts into one state value. Started and stopped adjust startedCount, while
 * resumed and paused adjust resumedCount and resumedActivity. Each of these callbacks then calls
 * updateState, which recomputes the state and fires `events` only when the value changes. A
 * callback that has no matching earlier callback is reported through CoreConfig, and the count is
 * kept at zero instead of going below it.
 */
package yo.host

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import rs.core.CoreConfig
import rs.core.event.UnitSignal

class ActivityStateTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Current state, one of the companion constants. Other code reads it directly, and only
     * updateState changes it.
     */
    @JvmField
    var state: Int = STATE_BACKGROUND
    /**
     * Activities between onActivityStarted and onActivityStopped.
     */
    private var startedCount = 0
    private var resumedCount = 0
    @JvmField
    var events = UnitSignal()

    /** The activity resumed last, until it pauses (the ad consent asks its questions there). */
    var resumedActivity: Activity? = null
        private set

    /**
     * A resumed activity takes priority. For example, started=2 and resumed=1 gives
     * STATE_LANDSCAPE, started=1 and resumed=0 gives STATE_VISIBLE, and both at 0 gives
     * background. A resumed count with no started activity throws. The final error needs negative
     * counts, which updateState rejects before calling this.
     */
    private fun computeState(): Int {
        if (startedCount == 0 && resumedCount == 0) {
            return STATE_BACKGROUND
        }
        if (resumedCount > 0) {
            if (startedCount == 0) {
                error("started=0 and resumed=$resumedCount")
            }

            return STATE_LANDSCAPE
        }

        if (startedCount > 0) {
            return STATE_VISIBLE
        }
        error("started=$startedCount, resumed=$resumedCount")
    }

    private fun logState(message: String) {
        Log.d("ActivityLifecycle", message)
    }

    fun describeState(state: Int): String {
        return when (state) {
            STATE_LANDSCAPE -> "landscape/foreground"
            STATE_VISIBLE -> "visible"
            STATE_BACKGROUND -> "background"
            else -> error("Unexpected state=$state")
        }
    }
    /**
     * Rejects negative counts before computing, then fires only on a real change. For example, a
     * second activity starting while one is resumed leaves the state at STATE_LANDSCAPE, so no
     * event fires.
     */
    private fun updateState() {
        if (resumedCount < 0) throw RuntimeException("resumed < 0")
        if (startedCount < 0) throw RuntimeException("started < 0")
        val newState = computeState()
        if (state == newState) return
        state = newState
        logState("change, this.state=${describeState(state)}")
        events.fire()
    }

    override fun onActivityPaused(activity: Activity) {
        logState("paused, Activity=$activity")
        // Cleared only when the pausing activity is the one recorded, so a late pause of an older
        // activity keeps the newer reference.
        if (resumedActivity === activity) resumedActivity = null
        // A pause with no resumed activity is reported, and the count stays at 0.
        if (resumedCount == 0) {
            CoreConfig.reportError(
                "paused(), myResumed=0, model=${Build.MODEL}, manufacturer=${Build.MANUFACTURER}, A${Build.VERSION.RELEASE}"
            )
        } else {
            resumedCount--
        }

        updateState()
    }

    override fun onActivityResumed(activity: Activity) {
        logState("resumed, Activity=$activity")
        resumedActivity = activity
        resumedCount++
        updateState()
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        updateState()
        logState("started, Activity=$activity")
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        logState("stopped, Activity=$activity")
        // Without this reset, started=0 with resumed>0 would make computeState throw. The state
        // instead falls to background.
        if (startedCount == 0 && resumedCount > 0) {
            CoreConfig.reportErrorWithDetails(
                "stopped(), started=0, resumed>0",
                "started=0 and resumed=$resumedCount, model=${Build.MODEL}, manufacturer=${Build.MANUFACTURER}, A${Build.VERSION.RELEASE}"
            )
            resumedCount = 0
        }

        updateState()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * The values are 1, 2 and 3, with 0 unused. STATE_BACKGROUND is also the initial state;
     * STATE_LANDSCAPE is the foreground that the background download controller checks.
     */
    companion object {

        @JvmField
        var STATE_BACKGROUND = 3
        @JvmField
        var STATE_LANDSCAPE = 1
        private var STATE_VISIBLE = 2
    }
}
