/*
 * An AppCompat activity base that defers content creation until an async source is active. The
 * source is a Scheduler or, when none is given, a TaskGate. onCreate builds a runner that sets
 * hostReady and calls onHostReady. The runner runs at once when the source is active and is
 * otherwise posted to it. onHostReady turns on an ActivityStartListener, whose event calls
 * clearNotification on lifecycle starts, then builds the subclass content and fills the container.
 * Subclasses can later swap the container's fragment, with or without animation.
 */
package yo.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import rs.core.CoreConfig
import rs.core.Scheduler
import rs.core.Task2
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.task.TaskEvent
import rs.core.task.TaskGate
import rs.lib.AppLog
import rs.lib.RsSystemContext
import yo.core.AppBuild
import yo.lib.AppServices
import yo.lib.mp.model.StoreUtil
import yo.os.resources.AnimRes
import yo.os.resources.BoolRes

@Suppress("LeakingThis")
abstract class YoActivity : AppCompatActivity {
    /**
     * taskAsyncAccess is read only when this is null. An activity built through a Scheduler
     * constructor therefore needs a non-null scheduler, because otherwise the uninitialized
     * lateinit gate would be read.
     */
    private var asyncResources: Scheduler? = null
    /**
     * This is created in onCreate only after the statusMessage check passes. onHostReady, which
     * uses it, is reached only through that same path.
     */
    private lateinit var onActivityStartListener: ActivityStartListener
    private var savedState: Bundle? = null
    /**
     * Tracks onStart and onStop for isStarted. It is separate from the listener's flag, which only
     * onHostReady sets.
     */
    private var started = false
    /**
     * Set by the runner. It gates the destroy hooks and is reported by isCreated.
     */
    private var hostReady = false
    private var destroyed = false
    /**
     * Readable by anyone but set only here: by installs, by replacements, or by adoption of a kept
     * fragment. It is set to null in onDestroy.
     */
    var currentFragment: Fragment? = null
        private set
    private var containerId = -1
    /**
     * Subclasses can set this to false to skip the light navigation bar flag.
     */
    protected var hideSystemUi = true
    private lateinit var taskAsyncAccess: TaskGate

    constructor(asyncResources: Scheduler?) {
        this.asyncResources = asyncResources
    }

    /**
     * This does not delegate to the one-argument constructor, so both fields are assigned here
     * directly.
     */
    constructor(asyncResources: Scheduler?, containerId: Int) {
        this.asyncResources = asyncResources
        this.containerId = containerId
    }

    constructor(taskAsyncAccess: TaskGate) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskGate, containerId: Int) {
        this.containerId = containerId
        this.taskAsyncAccess = taskAsyncAccess
    }

    /**
     * The final step of a back press, reached when no fragment consumed it. Overrides replace the
     * finishOrBack default.
     */
    protected open fun handleBackPressed() {
        finishOrBack()
    }

    /**
     * On API level 29, a task root with an empty fragment back stack finishes with its exit
     * transition. Otherwise the superclass back handling runs.
     */
    private fun finishOrBack() {
        if (Build.VERSION.SDK_INT == 29) {
            if (isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
                finishAfterTransition()
                return
            }
        }
        super.onBackPressed()
    }

    override fun finish() {
        AppLog.logDebugMessage(javaClass.simpleName + ".finish()")
        super.finish()
    }

    override fun onBackPressed() {
        // Until the source is active, no fragment is consulted.
        if (!isAsyncReady()) {
            handleBackPressed()
            return
        }
        var fragment: YoFragment? = null
        // Only a YoFragment in the container can consume the press, and it does so by returning
        // true from isBackHandled.
        if (containerId != -1 && supportFragmentManager.findFragmentById(containerId) is YoFragment) {
            fragment = supportFragmentManager.findFragmentById(containerId) as YoFragment?
        }
        if (fragment != null) {
            val handled = fragment.isBackHandled()
            if (handled) {
                return
            }
        }
        handleBackPressed()
    }

    /**
     * This runs right after super.onCreate and before the status check, so it runs even when the
     * incompatibility dialog is shown.
     */
    protected open fun onCreateBefore(savedInstanceState: Bundle?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreateBefore(savedInstanceState)
        this.savedState = savedInstanceState
        AppLog.logDebugMessage(javaClass.simpleName + ".onCreate(): intent -> " + intent)
        // With a statusMessage set, only the dialog is shown. There is no start listener, no
        // runner and no immersive flag.
        if (RsSystemContext.statusMessage != null) {
            showIncompatibleDialog()
            return
        }
        val listener: ActivityStartListener = ActivityStartListener(lifecycle)
        onActivityStartListener = listener
        // Each event from the listener calls clearNotification.
        listener.eventSignal
            .subscribe {
                clearNotification()
            }
        // Registration lets onStart and onDestroy reach the listener. No event fires until
        // onHostReady turns the listener's flag on.
        lifecycle.addObserver(onActivityStartListener)

        val runner = object : Task2 {
            override fun run() {
                if (destroyed) {
                    return
                }
                hostReady = true
                this@YoActivity.onHostReady()
            }
        }
        // The scheduler decides readiness when it is present; otherwise the gate decides.
        val asyncActive = asyncResources?.isActive ?: taskAsyncAccess.isActive
        val containerFragment =
            if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null
        // This is false only for a YoFragment whose canKeepFragment returns false.
        val canKeepFragment = !(containerFragment is YoFragment && !containerFragment.canKeepFragment())
        // A restored fragment is removed when the source is not active or the fragment refuses to
        // be kept. commitNow finishes the removal before onHostReady looks up the container.
        if (containerFragment != null && (!asyncActive || !canKeepFragment)) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(containerFragment).commitNow()
        }
        if (asyncActive && containerFragment != null) {
            currentFragment = containerFragment
        }
        // Active: content is built inside onCreate. Not active: the runner is posted to the
        // scheduler or, if there is none, to the gate.
        if (asyncActive) {
            runner.run()
        } else if (asyncResources != null) {
            asyncResources!!.post(runner)
        } else {
            // While the gate is inactive, a one-time listener on its task logs when the task
            // finishes. checkNotNull throws IllegalStateException if the gate has no task at this
            // point.
            if (!taskAsyncAccess.isActive) {
                if (logEnabled) {
                    AppLog.logTagged(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                }
                checkNotNull(taskAsyncAccess.task).onFinishSignal.once {
                    onAsyncFinished(it)
                }
            }
            // The runner is posted to the gate whether or not the gate was active.
            taskAsyncAccess.post(runner)
        }

        // The immersive flag is ORed in during onCreate, whether or not content is ready yet.
        if (AppBuild.isImmersiveMode()) {
            val decorView: View = window.decorView
            // SYSTEM_UI_FLAG_IMMERSIVE
            decorView.setSystemUiVisibility(decorView.systemUiVisibility or 2048)
        }
    }

    /**
     * This uses the same source choice as onCreate and reads it live, so the answer can change
     * after creation.
     */
    fun isAsyncReady(): Boolean {
        return if (asyncResources != null) asyncResources!!.isActive
        else taskAsyncAccess.isActive
    }

    protected fun isStarted(): Boolean {
        return started
    }

    /**
     * The host was ready and the content is being or has been created.
     */
    protected fun isCreated(): Boolean = hostReady

    /**
     * Only logs. The finish event itself is not used.
     */
    private fun onAsyncFinished(taskEvent: TaskEvent) {
        if (logEnabled) {
            AppLog.logTagged(javaClass.simpleName, "taskAsyncAccess finished")
        }
    }

    /**
     * Subclasses return the fragment for containerId. Returning null leaves the container empty.
     */
    protected open fun createFragment(bundle: Bundle?): Fragment? {
        return null
    }

    /**
     * Runs before super.onDestroy, and only if hostReady was set.
     */
    protected open fun onBeforeDestroy() {
    }

    protected open fun onAfterDestroy() {
    }

    private fun onHostReady() {
        if (logEnabled) {
            AppLog.logTagged(javaClass.simpleName, "onHostReady: " + destroyed)
        }
        if (destroyed) return
        // If the lifecycle is already at least STARTED, this fires the start event at once. When
        // the runner runs inside onCreate, the lifecycle is still below STARTED, so the first
        // event comes with onStart.
        onActivityStartListener.setStarted(true)
        onCreateContent(savedState)
        // On API 29 and later, unless the dark navigation bar resource is true, the flag is ORed
        // into the current flags.
        if (Build.VERSION.SDK_INT >= 29) {
            if (hideSystemUi) {
                val resources = resources
                val darkNavigationBar = resources.getBoolean(BoolRes.darkNavigationBar)
                if (!darkNavigationBar) {
                    val view = window.decorView
                    // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    view.setSystemUiVisibility(view.systemUiVisibility or 16)
                }
            }
        }
        // There is nothing to install without a container, or once the activity is finishing.
        if (containerId == -1 || isFinishing) {
            return
        }
        // A fragment kept from onCreate is adopted. Only an empty container triggers
        // installFragment.
        val installedFragment = supportFragmentManager.findFragmentById(containerId)
        currentFragment = installedFragment
        if (installedFragment == null) {
            installFragment()
        }
    }

    /**
     * Builds the subclass's content. It is called only from onHostReady, with the onCreate bundle,
     * and never after destruction.
     */
    protected abstract fun onCreateContent(savedInstanceState: Bundle?)

    override fun onDestroy() {
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onDestroy()")
        }
        // A second onDestroy throws when CoreConfig.debug is set and is otherwise ignored.
        if (destroyed) {
            if (CoreConfig.debug) throw RuntimeException("Already destroyed")
            return
        }
        destroyed = true
        // The hooks bracket super.onDestroy, and both are skipped if the runner never ran.
        if (hostReady) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (hostReady) {
            onAfterDestroy()
        }
        currentFragment = null
    }

    protected override fun onStart() {
        super.onStart()
        // Set after super.onStart returns, and cleared in onStop before super.onStop.
        started = true
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onStart()")
        }
    }

    protected override fun onStop() {
        started = false
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onStop()")
        }
        super.onStop()
    }

    protected override fun onRestart() {
        super.onRestart()
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onRestart()")
        }
    }

    protected override fun onPause() {
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onPause()")
        }
        super.onPause()
    }

    protected override fun onResume() {
        super.onResume()
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onResume()")
        }
    }

    /**
     * The positive button opens the store product page in a new task and then finishes. Any
     * dismissal also finishes the activity. A non-fatal exception is recorded each time the dialog
     * is built.
     */
    private fun showIncompatibleDialog() {
        val builder = AlertDialog.Builder(this)
        val title = ":( " + RsSystemContext.statusMessage
        builder.setMessage(
            LocalizedStrings.translate("This version of the app is not compatible with your device.") + " " +
                LocalizedStrings.translate("Please, install YoWindow from Google Play.")
        )
        builder.setTitle(title)
        builder.setPositiveButton(
            LocalizedStrings.translate("Open Google Play")
        ) { dialog, which ->
            val intent = Intent("android.intent.action.VIEW")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(StoreUtil.getProductPageUrl())
            startActivity(intent)
            finish()
        }
        CrashReporter.recordException(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        dialog.setOnDismissListener { finish() }
        dialog.show()
    }

    private fun clearNotification() {
        // AppServices.notifications may be null, and in that case nothing happens.
        val service = AppServices.notifications
        if (service != null) {
            service.show()
        }
    }

    /**
     * A null result from createFragment leaves the container untouched, but currentFragment still
     * becomes null and savedState is still dropped.
     */
    private fun installFragment() {
        val fragment = createFragment(savedState)
        currentFragment = fragment
        if (fragment != null) {
            // commitAllowingStateLoss lets this commit go through even after state has been saved,
            // for example when the runner runs late from a posted task.
            supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
        }
        savedState = null
    }

    /**
     * Replaces the container's fragment with no animation and no back-stack entry. This relies on
     * containerId having been set by a constructor.
     */
    protected fun replaceFragment(fragment: Fragment) {
        currentFragment = fragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
        }
    }

    fun replaceFragmentAnimated(fragment: Fragment) {
        currentFragment = fragment
        if (fragment != null) {
            // The argument order is enter, exit, popEnter, popExit, so pop transitions reuse the
            // same two animations with their roles swapped.
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    AnimRes.enter,
                    AnimRes.exit,
                    AnimRes.exit,
                    AnimRes.enter
                )
                .replace(containerId, fragment)
                .commitAllowingStateLoss()
        }
    }

    companion object {
        /**
         * Shared by all YoActivity instances. It switches on the lifecycle and async-wait log
         * lines.
         */
        var logEnabled = false

        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
