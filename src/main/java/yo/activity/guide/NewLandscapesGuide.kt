/*
 * Runs the new-landscapes guide, either straight into the landscape-discovery guide or first
 * through a welcome dialog. That dialog hosts a fragment whose NewLandscapeViewModel supplies the
 * list and the user's pick. The dialog's show listener obtains the view model and attaches both
 * listeners. A pick, the Try button or cancelling the dialog then records a landscape id and
 * whether it belongs to the shared category, and showNewLandscapesGuide opens the discovery guide
 * scrolled to that landscape. Dismissing the dialog detaches the listeners and finishes this
 * guide, and onFinishing passes the cancelled flag to the view model.
 */
package yo.activity.guide

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import rs.core.CoreConfig
import rs.core.Task2
import rs.core.android.assertCondition
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.mpLog
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.lib.collections.CollectionUtil
import yo.app.R
import yo.host.HostApp
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.guide.LandscapesDiscoveryGuide
import yo.lib.mp.guide.TimedGuide
import yo.lib.mp.model.LocationLandscapeUtil

class NewLandscapesGuide(host: AndroidGuideController) : TimedGuide(host) {
    private var dialog: Dialog? = null
    private var button: Button? = null
    private var viewModel: NewLandscapeViewModel? = null
    /**
     * The caller sets both flags before launch. showWelcomeDialog chooses the dialog path, and
     * isSkipEmpty turns off the non-empty assertion when the list arrives.
     */
    var showWelcomeDialog = false
    var isSkipEmpty = false

    /**
     * These are filled either by a pick or by loadSelectedLandscape. showNewLandscapesGuide reads
     * them as the scroll target and the scroll-to-middle flag.
     */
    private var isNewCategory = false
    private var selectedLandscapeId: String? = null

    private val selectionListener: ObjectEventListener<LandscapeItem?> = object : ObjectEventListener<LandscapeItem?> {
        // Closes the dialog first, then finds the picked item's category in the current list to
        // decide whether it is the shared new-landscapes category. A missing view model, dialog or
        // category throws.
        fun onLandscapeSelected(o: LandscapeItem?) {
            if (o == null) throw IllegalStateException("Required value was null.")
            val viewModel = viewModel ?: throw IllegalStateException("Required value was null.")
            val dialog = dialog ?: throw IllegalStateException("Required value was null.")
            dialog.dismiss()

            selectedLandscapeId = o.landscapeId
            val categoryId = o.categoryId
            val category = CollectionUtil.findFirst(
                viewModel.landscapesLiveData.value,
                CategoryMatcher(categoryId)
            ) ?: throw IllegalStateException("Required value was null.")
            isNewCategory = (category as CategoryViewItem).id == "newww"
            showNewLandscapesGuide()
        }

        override fun onEvent(o: LandscapeItem?) {
            onLandscapeSelected(o)
        }
    }

    /**
     * Matches the candidate held in _value by category id; a null candidate throws.
     */
    private class CategoryMatcher(private val categoryId: String) : CollectionUtil.Matcher(){
        override fun matches(): Boolean {
            val a = _value ?: throw IllegalStateException("Required value was null.")
            return (a as CategoryViewItem).id == categoryId
        }
    }

    private fun openWelcomeDialog() {
        mpLog("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")
        Analytics.sendEvent("new_landscapes_open_intern_notif", null)
        val title = LocalizedStrings.translate("New landscapes added")
        val parent = (host as AndroidGuideController).mainFragment()
        val inflater = LayoutInflater.from(parent.requireActivity())
        val layoutView = inflater.inflate(R.layout.new_landscapes_dialog_layout, null)
        val builder = AlertDialog.Builder(parent.requireActivity())
        builder
            .setView(layoutView)
            .setTitle(title)
            .setCancelable(true)
        val dialog = builder.create()
        val button = layoutView.findViewById<Button>(R.id.button)
        // The button stays disabled until the show listener or listListener sees a loaded list, so
        // Try cannot run before viewModel has a value.
        button.isEnabled = false
        button.text = LocalizedStrings.translate("Try")
        button.setOnClickListener { v: View? ->
            loadSelectedLandscape()
            dialog.dismiss()
        }
        this.button = button

        // Without a fragment manager the dialog is never shown: debug builds throw, and other
        // builds report the exception and return.
        val manager = parent.fragmentManager
        if (manager == null) {
            if (CoreConfig.isDebugBuild) {
                throw IllegalStateException("FragmentManager null in NewLandscapesGuide")
            }
            CrashReporter.recordException(IllegalStateException("FragmentManager null in NewLandscapesGuide"))
            return
        }

        // Does nothing if the guide was cancelled. Otherwise it removes the fragment in the
        // container, detaches both listeners, clears the dialog reference and finishes the guide.
        dialog.setOnDismissListener {
            mpLog("NewLandscapesGuide", "dialog.onDismiss(), cancelled=$cancelled")
            if (cancelled) return@setOnDismissListener

            val fragment = manager.findFragmentById(R.id.fragment_container)
            if (fragment != null) {
                manager.beginTransaction()
                    .remove(fragment)
                    .commit()
            }

            val viewModel = viewModel ?: throw IllegalStateException("Required value was null.")
            viewModel.landscapeSelected.removeListener(selectionListener)
            viewModel.landscapesLiveData.removeListener(listListener)
            this@NewLandscapesGuide.dialog = null

            finish()
        }

        // Cancelling the dialog loads the default landscape as if Try had been pressed, unless the
        // guide itself is cancelled.
        dialog.setOnCancelListener {
            if (cancelled) return@setOnCancelListener

            loadSelectedLandscape()
        }

        dialog.setOnShowListener {
            mpLog("NewLandscapesGuide, dialog.onShow()")
            if (parent.isActivityDestroyed) {
                CrashReporter.recordException(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
                return@setOnShowListener
            }

            // The view model is scoped to the fragment in the container, so every request made for
            // that fragment gets the same instance. If no fragment is there, this throws.
            val manager = parent.requireFragmentManager()

            val fragment = manager.findFragmentById(R.id.fragment_container) ?: throw IllegalStateException("Required value was null.")
            val viewModel = ViewModelProviders.of(fragment).get<NewLandscapeViewModel>(
                NewLandscapeViewModel::class.java)

            viewModel.landscapeSelected.addListener(selectionListener)
            viewModel.landscapesLiveData.addListener(listListener)
            // This handles a list that was loaded before the listener was added. The button is
            // enabled, and an empty list closes the dialog except in test builds.
            val list = viewModel.landscapesLiveData.value
            if (list != null) {
                val button = this.button ?: throw IllegalStateException("Required value was null.")
                button.isEnabled = true
                if (list.isEmpty() && !CoreConfig.isTestBuild) {
                    dialog.dismiss()
                }
            }

            this@NewLandscapesGuide.viewModel = viewModel
        }

        this.dialog = dialog
        dialog.show()
    }

    private val listListener: ObjectEventListener<List<CategoryViewItem>?> = object : ObjectEventListener<List<CategoryViewItem>?> {
        fun onNewItemsLoaded(list: List<CategoryViewItem>?) {
            // An empty list dismisses the dialog, which detaches the listeners and finishes the
            // guide through the dismiss listener. Otherwise Try is made visible and enabled.
            if (list == null) throw IllegalStateException("Required value was null.")
            if (!isSkipEmpty) {
                assertCondition(list.isNotEmpty(), "No new items found")
            }
            if (list.isEmpty()) {
                val dialog = dialog ?: throw IllegalStateException("Required value was null.")
                dialog.dismiss()
                return
            }
            val button = button ?: throw IllegalStateException("Required value was null.")
            button.visibility = View.VISIBLE
            button.isEnabled = true
        }

        override fun onEvent(o: List<CategoryViewItem>?) {
            onNewItemsLoaded(o)
        }
    }

    private fun loadSelectedLandscape() {
        val viewModel = viewModel ?: throw IllegalStateException("Required value was null.")
        // no user choice made - load default landscape
        selectedLandscapeId = viewModel.getSelectedLandscapeId()
        // Scroll-to-middle is forced on even when the default id comes from a group category.
        isNewCategory = true
        showNewLandscapesGuide()
    }

    private fun showNewLandscapesGuide() {
        val uiLandscapeView = (host as AndroidGuideController).mainFragment().win
        val model = HostApp.model.locationManager
        // The switch to the home location is posted to the GL thread and dropped if this guide has
        // been disposed by then. The discovery guide starts without waiting for the switch.
        if (model.selectedId != "#home") {
            uiLandscapeView.glThreadController.postTask(object : () -> Unit {
                override fun invoke() {
                    if (this@NewLandscapesGuide.disposed) {
                        return
                    }
                    uiLandscapeView.selectLocation("#home", true)
                }
            })
        }

        val guide = LandscapesDiscoveryGuide(host)
        guide.title = LocalizedStrings.translate("New landscapes added")
        guide.scrollToLandscape = selectedLandscapeId
        guide.scrollToMiddle = isNewCategory
        // Each organizer event marks all landscapes of the current location as notified.
        guide.organizerEvent.subscribe {
            LocationLandscapeUtil.markAllLandscapesNotified(
                model.currentLocationId
            )
        }
        guide.immediate = true
        guide.start2()
    }

    override fun launch() {
        mpLog("NewLandscapesGuide.launch(), this.instant=" + immediate)
        mpLog(
            """
                log...
                $log
                """.trimIndent()
        )
        if (!showWelcomeDialog) {
            showNewLandscapesGuide()
        }
        else {
            openWelcomeDialog()
        }
    }

    /**
     * Cancels any dialog that is still open after clearing its show listener; its cancel and
     * dismiss listeners do nothing further once cancelled is set. If a view model was obtained, it
     * receives the cancelled flag and marks items notified only when that flag is false.
     */
    override fun onFinishing() {
        super.onFinishing()
        mpLog("NewLandscapesGuide.doFinish(), myDialog=" + dialog)
        val dialog = dialog
        if (dialog != null) {
            dialog.setOnShowListener(null)
            dialog.cancel()
        }

        val model = viewModel
        if (model != null) {
            model.onGuideFinished(cancelled)
        }
    }

    override fun onStart() {
        super.onStart()
        mpLog("NewLandscapesGuide.doStart()")
    }
}
