/*
 * Defines the host contract a platform window implements: messages, dialogs, snackbars, image
 * loading, permissions, URL opening, tasks, landscape binding and lifecycle callbacks, all left
 * abstract. The few concrete methods route onto that contract: the feature-offer and unlock panels
 * both come from createButton, createItem comes from createContent, and the default openTestScreen
 * comes from showMessage. reset and openShowcase reach back into the owning YoWindow to open the
 * landscape organizer. The nested types describe where an image comes from, how long a snackbar
 * stays, and how a dialog ended.
 */
package yo.lib.mp.window

import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.ui.ToggleCallbacks
import rs.lib.mp.ui.UiItem
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.ui.PromoPanel
import yo.lib.mp.window.ui.RewardedUnlockPanel

abstract class WindowBase2(val window: YoWindow) {
    abstract fun showMessage(message: String)

    abstract fun showDialog(title: String, message: String)

    abstract fun dismissDialog()

    /**
     * The kind argument receives the feature code from both wrappers below, so one implementation
     * serves both the ad-popup offer and the landscape trial guide.
     */
    abstract fun createButton(title: String?, text: String?, kind: Int): RewardedUnlockPanel

    /**
     * The paid-feature offer of the ad popups: the window's unlock panel for the feature code.
     */
    fun createFeatureOfferDialog(title: String?, description: String?, featureCode: Int): RewardedUnlockPanel =
        createButton(title, description, featureCode)

    /**
     * The landscape trial guide's unlock panel: the same panel.
     */
    fun createUnlockPanel(title: String?, description: String?, featureCode: Int): RewardedUnlockPanel =
        createButton(title, description, featureCode)

    abstract fun loadImage(source: ImageSource, format: MpBitmap.BitmapFormat, callback: (MpBitmap?) -> Unit)

    abstract fun checkPermission(permission: String, title: String, message: String): Boolean

    abstract fun openUrl(url: String, title: String)

    abstract fun showSnackbar(message: String, duration: Duration)

    abstract fun hideDialog()

    abstract fun onBack()

    /**
     * The debug test screen (the screen's test button, key 68). The host has no test screen, so
     * it says so.
     */
    open fun openTestScreen() {
        showMessage("No test screen in this build")
    }

    abstract fun close()

    abstract fun createContent(): UiItem

    /**
     * The guides' message dialog: the window's content dialog.
     */
    fun createItem(): UiItem = createContent()

    abstract fun runTask(name: String, task: () -> Unit)

    /**
     * The callback defaults to null, so callers may leave it out.
     */
    abstract fun exportScreenshotTask(name: String, id: Int, callback: (() -> Unit)? = null): UrlTask

    abstract fun isVisible(): Boolean

    abstract fun createAdapter(items: ArrayList<*>): ToggleCallbacks

    abstract fun update()

    abstract fun createLayout(): PromoPanel

    abstract fun setTitle(title: String)

    abstract fun isActive(): Boolean

    abstract fun refresh()

    abstract fun onPause()

    abstract fun bindLandscape(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (landscapeId: String?) -> Unit)

    abstract fun setBusy(busy: Boolean)

    abstract fun sendEvent(id: String?, map: Map<*, *>?, onResult: ((LandscapeOrganizerResult) -> Unit)?)

    abstract fun show()

    abstract fun hide()

    abstract fun onStart()

    abstract fun onStop()

    abstract fun onDestroy()

    abstract fun clearCache()

    abstract fun setProgress(progress: Int)

    /**
     * Records the landscape-button tap and saves the options before the organizer opens, so the
     * recorded tap is saved first; the method is open, so subclasses may add to or replace this.
     */
    open fun reset() {
        GeneralOptions.onLandscapeButtonTapped()
        YoModel.options.save()
        window.openLandscapeOrganizer()
    }

    /**
     * Opens the landscape showcase, which the landscape organizer shows.
     */
    fun openShowcase() {
        window.openLandscapeOrganizer()
    }

    abstract fun shareImage(landscapeId: String, image: MpBitmap, mask: MpBitmap?, callback: (Any?, Any?) -> Unit)

    /**
     * Sealed, so a when over the source can be exhaustive without an else branch; only
     * ExternalSource carries data, a URI string.
     */
    sealed class ImageSource {

        data object CameraSource : ImageSource()

        data class ExternalSource(val uri: String) : ImageSource()

        data object GallerySource : ImageSource()
    }

    /**
     * How long a snackbar stays, passed to showSnackbar.
     */
    enum class Duration {
        SHORT, LONG
    }

    enum class DialogResult {
        DONE, BACK
    }
}
