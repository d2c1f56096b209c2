/*
 * Joins a started flag, set by the host, with the Android lifecycle. When the flag is on,
 * eventSignal fires on each lifecycle start. It also fires at the moment the flag turns on, if the
 * lifecycle is already started. onDestroy calls clear() on the signal.
 */
package yo.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.core.event.UnitSignal

/**
 * Fires [eventSignal] when the activity starts once the host has been marked as started.
 */
class ActivityStartListener(
    private val lifecycle: Lifecycle
) : DefaultLifecycleObserver {
    private var started = false
    val eventSignal = UnitSignal()

    fun setStarted(value: Boolean) {
        // Only a change from false to true counts. For example, started=false with value=true
        // gives true, while started=true with value=true gives false, so setting true twice does
        // not fire twice.
        val becameStarted = started != value && value
        started = value
        if (becameStarted && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            dispatchStart()
        }
    }

    private fun dispatchStart() {
        eventSignal.fire()
    }

    override fun onCreate(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {
        clearSignal()
    }
    override fun onPause(owner: LifecycleOwner) {}
    override fun onResume(owner: LifecycleOwner) {}
    /**
     * This fires on every start, including restarts after a stop, for as long as the flag stays
     * on.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (started) {
            dispatchStart()
        }
    }
    override fun onStop(owner: LifecycleOwner) {}

    private fun clearSignal() {
        eventSignal.clear()
    }
}
