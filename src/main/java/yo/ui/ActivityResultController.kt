/*
 * Routes activity results to callbacks. A result whose request code has a registered per-code
 * listener goes to that listener. Otherwise, if the code equals the controller's own code (50
 * unless given), the result is fired once through eventDispatcher, whose subscribers are then all
 * removed. The start and launch methods begin activities for result and show a short toast when
 * nothing can handle the intent; the hosting activity or fragment must forward its own
 * onActivityResult here for any routing to happen.
 */
package yo.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.AppLog

class ActivityResultController {
    /**
     * Snapshot of one delivered result; success is derived from the result code by createResult.
     */
    class ActivityResult {
        @JvmField
        var success: Boolean = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var extras: Array<Any> = arrayOf()
        @JvmField
        var requestCode: Int = 0
        @JvmField
        var resultCode: Int = 0
    }

    /**
     * Code used by startFromActivity and launchFromFragment, and the only code that can reach
     * eventDispatcher.
     */
    private val requestCode: Int
    @JvmField
    var eventDispatcher = FunctionSignal<ActivityResult>()
    /**
     * Per-request-code listeners, checked before eventDispatcher; each code holds at most one
     * listener.
     */
    private val listeners = SparseArray<ObjectEventListener<ActivityResult>>()

    constructor() {
        this.requestCode = 50
    }

    constructor(requestCode: Int) {
        this.requestCode = requestCode
    }

    /**
     * Subscribers are removed right after firing, so each must subscribe again before the next
     * launch to hear its result.
     */
    private fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any>) {
        val eventData = createResult(requestCode, resultCode, data, extras)
        eventDispatcher.fire(eventData)
        eventDispatcher.removeAll()
    }

    /**
     * Afterwards a result with the controller's own code still makes onActivityResult return true,
     * but it reaches no one.
     */
    fun release() {
        eventDispatcher.removeAll()
        listeners.clear()
    }

    /**
     * Returns true when the result was handled here and false when its code belongs to neither a
     * listener nor this controller. For example, with the default code 50 and no listeners, code
     * 50 fires eventDispatcher and code 7 returns false. A null extras becomes an empty array.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any>? = null): Boolean {
        AppLog.logFormattedIfEnabled("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        val extras2 = extras ?: arrayOf()
        // A listener stored under the controller's own code takes priority, so eventDispatcher is
        // skipped for that code.
        var listener: ObjectEventListener<ActivityResult>? = this.listeners[requestCode]
        if (listener != null) {
            val result = createResult(requestCode, resultCode, data, extras2)
            listener.onEvent(result)
            return true
        }
        if (requestCode != this.requestCode) return false
        dispatchResult(requestCode, resultCode, data, extras2)
        return true
    }

    fun addListener(requestCode: Int, listener: ObjectEventListener<ActivityResult>) {
        // put replaces any listener already stored under the same code.
        listeners.put(requestCode, listener)
    }

    /**
     * Like addListener, but the listener is dropped when its first result arrives.
     */
    fun addOnceListener(requestCode: Int, listener: ObjectEventListener<ActivityResult>) {
        addListener(requestCode, object : ObjectEventListener<ActivityResult> {
            override fun onEvent(value: ActivityResult) {
                // Removing before the call lets the listener register again under the same code
                // without that new registration being removed.
                listeners.remove(requestCode)
                listener.onEvent(value)
            }
        })
    }

    /**
     * Takes the request code as an argument, so results can be aimed at a per-code listener. A
     * missing handler is logged and shown as a toast ending in ": " plus the intent action, or in
     * " the intent" when the action is null; nothing is thrown to the caller.
     */
    fun startFromFragment(requestCode: Int, fragment: Fragment, intent: Intent) {
        AppLog.logFormattedIfEnabled("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            AppLog.logSevereThrowable(e)
            var text = "No activity or application found to handle"
            if (intent.action != null) {
                text += ": " + intent.action
            } else {
                text += " the intent"
            }
            Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show()
            return
        }
    }

    fun startFromActivity(activity: Activity, intent: Intent) {
        AppLog.logFormattedIfEnabled("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            AppLog.logSevereThrowable(e)
            var text = "No activity or application found to handle"
            if (intent.action != null) {
                text += ": " + intent.action
            } else {
                text += " the intent"
            }
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
            return
        }
    }

    fun launchFromFragment(owner: Fragment, intent: Intent) {
        startFromFragment(this.requestCode, owner, intent)
    }

    companion object {
        private fun createResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any>): ActivityResult {
            val result = ActivityResult()
            result.requestCode = requestCode
            result.data = data
            // success holds only for RESULT_OK; cancelled or custom result codes give false.
            result.success = Activity.RESULT_OK == resultCode
            result.extras = extras
            result.resultCode = resultCode
            return result
        }
    }
}
