package rs.lib.ad

import android.content.Context
import androidx.fragment.app.Fragment
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.task.Task2
import rs.lib.mp.ad.AdController

/**
 * Ad consent on Android. No consent form library is on the class path, so consent can't be
 * gathered: the load task ends with an error, the controller stays failed and ads are not
 * requested; there is no privacy options form to open.
 */
class AndroidAdConsentController(@Suppress("UNUSED_PARAMETER") context: Context) : AdController {
    private val events = FunctionSignal<AdController>()
    private var task: Task2? = null

    override fun getEvents(): FunctionSignal<AdController> = events

    override fun isDestroyed(): Boolean = false

    override fun isFailed(): Boolean = task?.error != null

    override fun isReady(): Boolean = task?.isSuccess() == true

    override fun isPrivacyOptionsRequired(): Boolean = false

    override fun getTask(): Task2? = task

    fun loadTask(): Task2? = task

    override fun load() {
        if (task != null) return
        val t = object : Task2() {
            override fun doStart() {
                errorFinish(RsError("consent", "No consent form available"))
            }
        }
        task = t
        t.start()
    }

    fun openPrivacyOptions(fragment: Fragment) {
    }
}
