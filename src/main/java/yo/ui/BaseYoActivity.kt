/*
 * A FragmentActivity base that holds back content creation until the asyncResources scheduler is
 * active. onCreate either runs a content task at once or posts it to the scheduler. The task sets
 * ready and calls onHostReady. onHostReady shows an incompatibility dialog when
 * RsSystemContext.statusMessage is set. Otherwise it calls the subclass's onCreateContent and
 * installs a fragment into containerId if that container is empty. Back presses reach a YoFragment
 * in the container first, and the destroy hooks run only if the content task ran.
 */
package yo.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import rs.core.CoreConfig
import rs.core.Scheduler
import rs.core.Task2
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.lib.AppLog
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import yo.lib.mp.model.StoreUtil
import yo.os.resources.BoolRes

abstract class BaseYoActivity : FragmentActivity {
    /**
     * The isActive value of this scheduler decides whether content is built inside onCreate or
     * deferred. It also backs isAsyncReady.
     */
    private val asyncResources: Scheduler
    /**
     * This holds the onCreate bundle until content creation. installFragment passes it to
     * createFragment and then sets it to null, so no later install sees restored state.
     */
    private var savedState: Bundle? = null
    /**
     * Only the content task sets this. It gates onBeforeDestroy and onAfterDestroy, so those hooks
     * never run for a host whose content was never created.
     */
    private var ready = false
    private var destroyed = false
    private var currentFragment: Fragment? = null
    /**
     * A value of -1 means there is no fragment container. Back presses then skip the fragment
     * check, and onHostReady installs nothing.
     */
    private var containerId = -1
    private var hideSystemUi = true
    protected var className: String? = this::class.simpleName

    constructor(asyncResources: Scheduler) {
        this.asyncResources = asyncResources
        AppLog.logDebugMessage("YoFragmentActivity()")
        // This runs on every construction, before any lifecycle callback of this activity.
        DeviceProfile.setTelevisionMode(true)
    }

    constructor(asyncResources: Scheduler, containerId: Int) : this(asyncResources) {
        this.containerId = containerId
    }

    override fun finish() {
        AppLog.logDebugMessage(javaClass.simpleName + ".finish()")
        super.finish()
    }

    /**
     * On API level 29, when this activity is the task root and the fragment back stack is empty,
     * it finishes with its exit transition. In every other case the superclass back handling runs.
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

    override fun onBackPressed() {
        // Before the scheduler is active, no fragment is asked, and the press goes straight to
        // finishOrBack.
        if (!isAsyncReady) {
            handleBackPressed()
            return
        }
        var fragment: YoFragment? = null
        // Only a YoFragment in the container gets the press. If its isBackHandled returns true,
        // the press ends there.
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

    protected fun handleBackPressed() {
        finishOrBack()
    }

    /**
     * Subclasses return the fragment for containerId. Returning null leaves the container empty.
     */
    protected open fun createFragment(bundle: Bundle?): Fragment? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        AppLog.logService(javaClass.simpleName + ".onCreate()")
        // This one snapshot decides two things: what happens to a restored fragment, and whether
        // content is built now or later.
        val asyncActive = asyncResources.isActive
        val containerFragment =
            if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null
        // canKeep is false only when the container holds a YoFragment whose canKeepFragment
        // returns false. Any other fragment counts as keepable.
        val canKeep = !(containerFragment is YoFragment && !containerFragment.canKeepFragment())
        // A restored fragment is removed when the scheduler is not active or the fragment refuses
        // to be kept. For example, asyncActive=false with a fragment present leads to removal,
        // while asyncActive=true with canKeep=true keeps it. commitNow makes the removal happen
        // before the content task can look up the container.
        if (containerFragment != null && (!asyncActive || !canKeep)) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(containerFragment).commitNow()
        }
        if (asyncActive && containerFragment != null) {
            currentFragment = containerFragment
        }
        // The destroyed check matters because a posted run can arrive after the activity is gone.
        val createContent: Task2 = object : Task2 {
            override fun run() {
                if (destroyed) {
                    return
                }
                ready = true
                this@BaseYoActivity.onHostReady()
            }
        }
        // When the scheduler is already active, content is built inside this onCreate call.
        // Otherwise it waits until the scheduler runs the posted task.
        if (asyncActive) {
            createContent.run()
        } else {
            asyncResources.post(createContent)
        }
    }

    private fun onHostReady() {
        AppLog.logDebugMessage(javaClass.simpleName + ".onHostReady(): " + destroyed)
        if (destroyed) return
        // A non-null statusMessage replaces all content with the dialog. onCreateContent and the
        // fragment install are both skipped.
        if (RsSystemContext.statusMessage != null) {
            showIncompatibleDialog()
            return
        }
        onCreateContent(savedState)
        // On API 29 and later, unless the dark navigation bar resource is true, the flag is ORed
        // into the current flags so that the other bits stay set.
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
        // A fragment kept from onCreate is adopted here. Only an empty container gets a new
        // fragment.
        val installedFragment = supportFragmentManager.findFragmentById(containerId)
        currentFragment = installedFragment
        if (installedFragment == null) {
            installFragment()
        }
    }

    private fun installFragment() {
        // If createFragment returns null, the method returns early and savedState is not consumed.
        val newFragment = createFragment(savedState) ?: return
        currentFragment = newFragment
        // commitAllowingStateLoss lets the commit go through even after state has been saved. This
        // matters because the install may run from a task posted after onCreate.
        supportFragmentManager.beginTransaction().replace(containerId, newFragment).commitAllowingStateLoss()
        savedState = null
    }

    /**
     * Builds the subclass's own content. onHostReady calls it with the onCreate bundle, and only
     * when the activity is not destroyed and statusMessage is null.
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
        // The hooks bracket super.onDestroy: onBeforeDestroy runs before the framework teardown,
        // and onAfterDestroy runs after it.
        if (ready) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (ready) {
            onAfterDestroy()
        }
        currentFragment = null
    }

    protected fun onBeforeDestroy() {
    }

    protected fun onAfterDestroy() {
    }

    protected override fun onStart() {
        super.onStart()
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onStart()")
        }
    }

    protected override fun onStop() {
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onStop()")
        }
        super.onStop()
    }

    protected override fun onResume() {
        super.onResume()
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onResume()")
        }
    }

    protected override fun onPause() {
        if (logEnabled) {
            AppLog.logDebugMessage(javaClass.simpleName + ".onPause()")
        }
        super.onPause()
    }

    /**
     * This is read live from the scheduler, unlike ready, which flips only when the content task
     * runs. YoFragment reads it to decide whether to build content.
     */
    val isAsyncReady: Boolean
        get() = asyncResources.isActive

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

    companion object {
        private var logEnabled = false

        /**
         * This runs once at class initialization, before any instance exists, and enables vector
         * drawables from resources for compat views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
