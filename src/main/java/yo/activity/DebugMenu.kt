/*
 * Builds a developer dialog that lists the entries filled in by DebugMenuModel and runs an action
 * chosen by the tapped entry's key. The dialog is built on the first show4 call and cached, so the
 * list, its adapter and the click listener are set up only once. The click listener compares the
 * key against each known value. Depending on the key, it calls back into DebugMenu (editing a
 * server URL, clearing the landscape cache, discarding subscriptions), posts work to the window's
 * GL thread controller, or calls host-wide controllers. Server URLs are edited in a text dialog
 * whose OK button writes the value into the debug options and ServerConfig.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import java.io.File
import rs.core.android.externalFilesRoot
import rs.core.locale.LocalizedStrings
import rs.core.logMessage
import rs.core.system.DeviceInfo
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.android.util.DeviceInfoHelper
import rs.lib.mp.LayoutResIds
import rs.lib.mp.StringResIds
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.ui.ListMenuAdapter
import rs.lib.mp.ui.ListMenuItem
import yo.app.AndroidWindow
import yo.app.R
import yo.core.AppBuild
import yo.core.options.DebugOptions2
import yo.core.server.ServerConfig
import yo.host.HostApp
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import rs.lib.android.util.StreamUtils
import yo.tv.TvFragment
import yo.ui.DebugMenuModel

class DebugMenu(private val host: OverflowMenuController) {
    /**
     * Obtained through ViewModelProvider on the host fragment, so every DebugMenu built for the
     * same fragment gets the same model instance.
     */
    private val menuModel = ViewModelProvider(host.fragment).get(DebugMenuModel::class.java)
    /**
     * Set by the first show4 call and reused after that, so later calls show the same dialog with
     * the same list.
     */
    private var dialog: AlertDialog? = null

    /**
     * Builds the dialog lazily and reuses it afterwards. populateItems runs only inside
     * createDialog, so the entries are fixed when the dialog is first shown.
     */
    fun show4() {
        // Copying the field into a local lets Kotlin smart-cast it to non-null after the creation
        // branch.
        var dialog = dialog
        if (dialog == null) {
            dialog = createDialog()
            this.dialog = dialog
        }
        dialog.show()
    }

    /**
     * Inflates the list layout, fills the model, and connects the ListView to an adapter and the
     * click listener. The dialog is passed to the listener so each action can dismiss it.
     */
    private fun createDialog(): AlertDialog {
        val context = host.fragment.requireContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(LayoutResIds.iconResId, null)
        val menuModel = menuModel
        // This must run before items is read below, or the adapter would be built from an unfilled
        // list.
        menuModel.populateItems()
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        val dialog = builder.create()
        val fragment = host.fragment
        val list = view.findViewById<ListView>(R.id.list)
        // toTypedArray copies the model's list into a new array, so the adapter keeps the entries
        // as they were at this moment.
        list.adapter = ListMenuAdapter(context, LayoutResIds.layoutResId, StringResIds.messageResId, menuModel.items.toTypedArray<ListMenuItem>())
        list.onItemClickListener = DebugMenuItemClickListener(list, this, dialog, fragment)
        return dialog
    }
    /**
     * Dispatches a tap by the entry's key. Most actions dismiss the dialog. The gc, dumpMemory,
     * dumpDeviceInfo, dumpSpriteTree, dumpOptions and oldLandscapeOrganizer keys leave it open.
     */
    private class DebugMenuItemClickListener(private val listview: ListView, private val debugMenu: DebugMenu, private val dialog: AlertDialog, private val fragment: MainFragment?) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val item = listview.adapter.getItem(position) as ListMenuItem
            val key = item.key
            // Both server keys open a separate URL input dialog built by showServerUrlDialog, then
            // close this one.
            if (key == DebugMenuModel.serverKey) {
                debugMenu.showServerUrlDialog(DebugMenuModel.serverKey, "yoserver URL")
                dialog.dismiss()
            }
            if (key == DebugMenuModel.mapServerKey) {
                debugMenu.showServerUrlDialog(DebugMenuModel.mapServerKey, "Map server URL")
                dialog.dismiss()
            }
            if (key == DebugMenuModel.rootDomainKey) {
                ServerChoiceDialog.show3(debugMenu.host.activity)
                dialog.dismiss()
            }
            if (key == "timeSwipeTutorial") {
                // The tutorial reset and the dismissal both run inside the block posted to the GL
                // thread controller, so the dialog closes only after the reset.
                debugMenu.yoApp.glThreadController.post { resetTimeSwipeTutorial(debugMenu, dialog) }
            }
            if (key == "newLandscapesGuide") {
                dialog.dismiss()
                // If there is no fragment, the dialog still closes but no guide is launched.
                if (fragment != null) {
                    fragment.testController.launchGuide()
                }
            }
            if (key == "cleanLandscapeCache") {
                debugMenu.clearLandscapeCache()
                dialog.dismiss()
            }
            if (key == "testCrash") {
                // Nothing in this listener catches the exception, so it leaves the click callback
                // on the UI thread.
                throw IllegalStateException("test-crash")
            }
            if (key == "rainNotification") {
                HostApp.rainNotificationController.refresh()
                dialog.dismiss()
            }
            if (key == "gc") {
                Runtime.getRuntime().gc()
            }
            if (key == "temperatureLeapNotification") {
                HostApp.temperatureLeapNotificationController.performLeapCheck()
                dialog.dismiss()
            }
            if (key == "test2") {
                // This branch requires a non-null fragment, while the newLandscapesGuide branch
                // checks for null first.
                fragment!!.testController.runTests()
                dialog.dismiss()
            }
            if (key == "dumpMemory") {
                dumpMemory()
            }
            if (key == "checkShowcaseUpdates") {
                // Schedules the showcase version check with the value 1000 passed to enqueueAfter,
                // using the application context from HostApp.
                CheckShowcaseVersionWorker.enqueueAfter(1000, HostApp.appContext)
                dialog.dismiss()
            }
            if (key == "oldLandscapeOrganizer") {
                (fragment as TvFragment).openLandscapeOrganizer(null)
            }
            if (key == "discardUnlimited") {
                debugMenu.discardSubscriptions()
                dialog.dismiss()
            }
            if (key == "dumpDeviceInfo") {
                logMessage(DeviceInfoHelper.describeDevice())
            }
            if (key == "dumpSpriteTree") {
                dumpSpriteTree()
            }
            if (key == "dumpOptions") {
                dumpOptions()
            }
        }

        private fun dumpMemory() {
            // A collection is requested first so that the memory figures logged next are read
            // after it.
            System.gc()
            AppLog.logDebugMessage(DeviceInfo.getMemoryInfo())
        }

        private fun dumpOptions() {
            // The options are converted to text inside a block posted to the GL thread controller,
            // not on the calling UI thread.
            debugMenu.yoApp.glThreadController.post { logOptions() }
        }

        private fun logOptions() {
            AppLog.logDebugMessage(YoModel.options.toString())
        }

        private fun dumpSpriteTree() {
            debugMenu.yoApp.glThreadController.post { logSpriteTree(debugMenu) }
        }

        private fun logSpriteTree(debugMenu: DebugMenu) {
            // checkNotNull throws IllegalStateException if the GL view has no stage yet.
            AppLog.logDebugMessage(DisplayUtils.describeTree(checkNotNull(debugMenu.yoApp.glView.stage)))
        }

        private fun resetTimeSwipeTutorial(debugMenu: DebugMenu, dialog: AlertDialog) {
            // Runs on the GL thread because resetTimeSwipeTutorial is only called from the block
            // posted in onItemClick.
            debugMenu.yoApp.tutorialTimeSwipeController.reset()
            dialog.dismiss()
        }
    }

    /**
     * Deletes three locations in turn: the landscape server cache path, appdata under the internal
     * files directory, and appdata under the external files root. Only the first deletion result
     * is logged, and the toast appears whatever the results are.
     */
    private fun clearLandscapeCache() {
        val context: Context = RsSystemContext.requireInstance().appContext
        var dir: File = File(LandscapeServer.cachePath)
        var result: Boolean = StreamUtils.deleteRecursive(dir)
        AppLog.logDebugMessage("cleanLandscapeCache(), after deleteDirectory(), dir=${dir}, result=${result}")
        dir = File(context.filesDir, "appdata")
        StreamUtils.deleteRecursive(dir)
        dir = File(externalFilesRoot(context), "appdata")
        StreamUtils.deleteRecursive(dir)
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    /**
     * This is resolved through the window on every access instead of being stored.
     */
    private val activity: Activity
        get() {
            return yoApp.getActivity()
        }
    val yoApp: AndroidWindow
        get() {
            return host.fragment.win
        }

    /**
     * Turns off each paid-state flag on the billing model only when it is set, then discards the
     * trial if one is active. checkNotNull throws if the license manager has no billing model.
     */
    private fun discardSubscriptions() {
        val lm = YoModel.licenseManager
        val billingModel = checkNotNull(lm.billingModel)
        if (billingModel!!.isUnlimitedSubscribed) {
            billingModel!!.isUnlimitedSubscribed = false
        }
        if (billingModel!!.isTemporaryUnlocked) {
            billingModel!!.isTemporaryUnlocked = false
        }
        if (billingModel!!.licenseKeyCoupon != null) {
            billingModel!!.licenseKeyCoupon = null
        }
        if (lm.isTrial) {
            lm.discardTrial()
        }
    }

    /**
     * @param id server key: DebugMenuModel.serverKey or DebugMenuModel.mapServerKey
     * @param serverName human readable server name
     */
    private fun showServerUrlDialog(id: String, serverName: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(serverName)
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // The prefilled text is the debug override when one is set, otherwise the current default
        // for that server.
        var defaultServerUrl: String?
        when (id) {
            DebugMenuModel.serverKey -> {
                defaultServerUrl = DebugOptions2.yoserverName
                if (defaultServerUrl == null) defaultServerUrl = ServerConfig.serverName
            }
            DebugMenuModel.mapServerKey -> {
                defaultServerUrl = DebugOptions.mapServerName
                if (defaultServerUrl == null) {
                    // Strip the scheme and the domain suffix, leaving the server name
                    defaultServerUrl = YoModel.remoteConfig.buildForecaRadarBaseUrl()
                    defaultServerUrl = defaultServerUrl.substringAfter("://")
                    defaultServerUrl = defaultServerUrl.substringBefore("." + AppBuild.getDomain())
                }
            }
            else -> {
                // Only the two server keys are accepted. Any other id throws before a dialog is
                // built.
                throw IllegalStateException("Unexpected id=${id}")
            }
        }
        input.setText(defaultServerUrl)
        builder.setView(input)
        builder.setPositiveButton("OK") { dialog, whichButton -> onServerUrlConfirmed(id, input, dialog, whichButton) }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel")) { dialog, which -> onDialogCancelled(dialog, which) }
        val dialog = builder.create()
        // Asks for the soft keyboard to be visible when the dialog window opens. checkNotNull
        // throws if create() produced no window.
        checkNotNull(dialog.window).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The listener is attached after show(), and each focus change posts a keyboard show or
        // hide.
        input.onFocusChangeListener = View.OnFocusChangeListener { view, z -> onFocusChanged(view, z) }
        input.requestFocus()
    }

    private fun onFocusChanged(view: View, z: Boolean) {
        // Posting runs the keyboard call from the view's message queue, after the current focus
        // callback returns.
        view.post{ toggleKeyboard(z, view) }
    }

    private fun toggleKeyboard(z: Boolean, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (z) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
        else {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Reads the field's text at the moment OK is pressed and hands it to saveServerUrl.
     */
    private fun onServerUrlConfirmed(id: String, input: EditText, dialog: DialogInterface, whichButton: Int) {
        val value = input.text.toString()
        saveServerUrl(id, value)
    }

    private fun onDialogCancelled(dialog: DialogInterface , which: Int) {
        dialog.cancel();
    }

    /**
     * Empty text becomes null, which clears the debug override. For the main server, entering ""
     * stores null in DebugOptions2 and the literal android1 in ServerConfig.serverName. For the
     * map server, null only clears DebugOptions.mapServerName. Text made only of spaces is not
     * treated as empty, and unknown ids are ignored.
     */
    private fun saveServerUrl(id: String, value: String) {
        var value: String? = value
        if ("" == value) value = null
        when (id) {
            DebugMenuModel.serverKey -> {
                DebugOptions2.yoserverName = value
                if (value == null) value = "android1"
                ServerConfig.serverName = value
            }
            DebugMenuModel.mapServerKey -> {
                DebugOptions.mapServerName = value
            }
        }
    }

}
