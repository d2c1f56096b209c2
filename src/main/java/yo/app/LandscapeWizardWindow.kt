/*
 * Adapts the shared window logic in WindowBase2 to Android by turning each overridden hook into a
 * concrete action on the hosting fragment, such as dialogs, toasts, activity launches, fragment
 * transactions or calls on MainFragment and TvFragment. Most hooks cast the fragment to
 * MainFragment and throw ClassCastException if it is another type, so callers must only use them
 * on the matching host. Photo input follows one path: gallery, camera or an external URI all end
 * in loadPhotoBytes, which reads the bytes and then shrinks them through PreparePhotoTask before
 * calling back. Gallery and camera results come back through the fragment's
 * ActivityResultController, keyed by request code.
 */
package yo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.squareup.picasso.Picasso
import rs.core.CoreConfig
import rs.core.android.IntentUtils
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.system.DeviceInfo
import rs.core.task.BaseTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.util.ArrayUtils
import rs.lib.android.util.BundleUtils2
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.ui.ListMenuDialog
import rs.lib.mp.ui.ListMenuItem
import rs.lib.mp.ui.PopupDialog
import rs.lib.mp.ui.ToggleCallbacks
import rs.lib.mp.ui.UiItem
import yo.activity.BitmapExportTask
import yo.activity.DebugMenu
import yo.activity.LandscapeCardController
import yo.activity.MainFragment
import yo.app.edit.SkyCutoutEditViewModel
import yo.app.edit.SkyCutoutFragment
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.daydream.DaydreamWindow
import yo.host.ui.AndroidPromoPanel
import yo.host.ui.AndroidRewardedUnlockPanel
import yo.landcape.ui.mp.organizer.controller.LandscapeArgsFactory
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.UrlTask
import yo.lib.mp.window.WindowBase2
import yo.lib.mp.window.ui.PromoPanel
import yo.lib.mp.window.ui.RewardedUnlockPanel
import yo.lib.util.TakePictureIntents
import yo.lib.util.CameraPhotoHelper
import yo.lib.util.stream.ByteArrayStreamSource
import yo.lib.util.stream.ShareIntentHelper
import yo.os.resources.DrawableIds
import yo.skyeraser.PreparePhotoTask
import yo.tv.TvFragment
import yo.ui.ActivityResultController
import yo.ui.ListChoiceDialog
import yo.ui.subscription.SubscriptionNavigator

class LandscapeWizardWindow(private val window2: AndroidWindow) : WindowBase2(window2) {
    /**
     * Read on every access rather than cached, so it always reflects the fragment currently held
     * by window2.
     */
    private val fragment get() = window2.fragment
    private val mainFragment get() = fragment as MainFragment

    /**
     * Throws IllegalStateException through requireActivity when the fragment is not attached, so
     * only use it while the fragment is live.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    val context: Context
        get() = fragment.requireContext()

    /**
     * Chains two tasks in one CompositeTask: UriContentLoadTask reads the raw bytes, and its
     * finish handler then adds a PreparePhotoTask for those bytes. The callback gets whatever
     * preparedBitmap holds when the composite finishes, which is null if the URI gave no bytes or
     * preparation produced no JPEG bytes.
     */
    private fun loadPhotoBytes(uri: Uri, callback: (bitmap: MpBitmap?) -> Unit) {
        val compositeTask = CompositeTask()
        val loadTask = UriContentLoadTask(uri)

        var preparedBitmap: MpBitmap? = null

        // Runs on the prepare task's finish and wraps its JPEG output in an MpBitmap, leaving
        // preparedBitmap null when jpegBytes is null.
        fun storePreparedBitmap(prepareTask: PreparePhotoTask) {
            log("AuthorLandscape.Wizard", "prepared photo for inference")
            val jpegBytes = prepareTask.jpegBytes ?: return
            preparedBitmap = MpBitmap(jpegBytes)
        }

        loadTask.onFinishSignal.once { e: TaskEvent ->
            if (loadTask.result == null) return@once
            log("AuthorLandscape.Wizard", "picked photo bytes loaded")
            val source = ByteArrayStreamSource(checkNotNull(loadTask.result))
            // DEFAULT_MAX_SIZE is passed as the size limit for the prepared photo.
            val prepareTask = PreparePhotoTask(source, DEFAULT_MAX_SIZE)
            prepareTask.onFinishSignal.once { storePreparedBitmap(prepareTask) }
            compositeTask.add(prepareTask)
        }
        compositeTask.add(loadTask)
        compositeTask.onFinishSignal.once { callback(preparedBitmap) }
        compositeTask.start()
    }

    /**
     * Reacts only to organizer results that modified a landscape, and asks to save when SAF
     * storage is available but the landscape storage has not been set up yet; close uses the same
     * condition.
     */
    private fun handleOrganizerResult(event: LandscapeOrganizerResult) {
        if (!event.isLandscapeModified) {
            return
        }
        if (StorageHolder.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized()) {
            window2.showSaveLandscapeDialog()
        }
    }

    override fun showMessage(abstractId: String) {
        // In mode 2, window2 is cast to DaydreamWindow and the daydream is closed instead of
        // opening alerts; a cast failure throws ClassCastException.
        if (window2.getOrientationMode() == 2) {
            val daydreamWindow = window2 as DaydreamWindow
            daydreamWindow.closeDaydream()
        } else {
            val f = fragment as MainFragment
            f.openWeatherAlerts(abstractId)
        }
    }

    override fun showDialog(abstractId: String, alertId: String) {
        if (window2.getOrientationMode() == 2) {
            val daydreamWindow = window2 as DaydreamWindow
            daydreamWindow.closeDaydream()
        } else {
            val f = fragment as MainFragment
            f.openWeatherAlert(abstractId, alertId)
        }
    }

    override fun dismissDialog() {
        val f = fragment as MainFragment
        f.openWeatherSettings()
    }

    override fun createButton(title: String?, text: String?, kind: Int): RewardedUnlockPanel {
        val f = fragment
        return AndroidRewardedUnlockPanel(f, title, text, kind)
    }

    override fun loadImage(
        source: WindowBase2.ImageSource,
        format: MpBitmap.BitmapFormat,
        callback: (bitmap: MpBitmap?) -> Unit,
    ) {
        log("AuthorLandscape.Wizard", "pickImageFrom: $source")
        // Gallery and camera are matched by equality, while ExternalSource is matched by type
        // because it carries its own URI string; any other source does nothing and never calls the
        // callback.
        if (source == WindowBase2.ImageSource.GallerySource) {
            pickImageFromGallery(callback)
        } else if (source == WindowBase2.ImageSource.CameraSource) {
            pickImageFromCamera(callback)
        } else if (source is WindowBase2.ImageSource.ExternalSource) {
            val uri = Uri.parse(source.uri)
            loadPhotoBytes(uri, callback)
        }
    }

    private fun pickImageFromGallery(callback: (bitmap: MpBitmap?) -> Unit) {
        val pickIntent = ShareIntentHelper.createPhotoPickerIntent()
        // Request code 24 must match in addOnceListener and startFromFragment so the result is
        // routed to this one-shot listener.
        val controller = mainFragment.activityResultController
        controller.addOnceListener(
            24,
            object : ObjectEventListener<ActivityResultController.ActivityResult> {
                override fun onEvent(value: ActivityResultController.ActivityResult) {
                    val uri = value.data?.data
                    // A cancelled pick or a result without data reports null, so callers always
                    // get an answer for this path.
                    if (uri == null) {
                        callback(null)
                        return
                    }
                    log("AuthorLandscape.Wizard", "picked photo " + uri)
                    loadPhotoBytes(uri, callback)
                }
            },
        )
        controller.startFromFragment(24, fragment, pickIntent)
    }

    private fun pickImageFromCamera(callback: (bitmap: MpBitmap?) -> Unit) {
        val context = fragment.requireContext()
        // The camera writes into this URI, so no photo can be taken without it, and callback(null)
        // ends the flow early.
        val uri = CameraPhotoHelper.createCameraPhotoUri(context)
        if (uri == null) {
            callback(null)
            return
        }
        val activity = fragment.requireActivity()
        // A null intent, for example when no camera app can handle it, also ends with
        // callback(null).
        val intent = TakePictureIntents.create(activity, uri)
        if (intent == null) {
            callback(null)
            return
        }
        val controller = mainFragment.activityResultController
        controller.addOnceListener(
            26,
            object : ObjectEventListener<ActivityResultController.ActivityResult> {
                // The result data is not read here because the photo was written to uri, which is
                // loaded directly.
                override fun onEvent(value: ActivityResultController.ActivityResult) {
                    log("AuthorLandscape.Wizard", "picked photo " + uri)
                    loadPhotoBytes(uri, callback)
                }
            },
        )
        controller.startFromFragment(26, fragment, intent)
    }

    /**
     * Builds a mailto SENDTO intent with address, subject and body and opens it through a chooser;
     * returns true once the chooser starts, or shows a toast and returns false when no activity
     * can handle it.
     */
    override fun checkPermission(email: String, subject: String, text: String): Boolean {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "message/rfc822"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, text)

        try {
            fragment.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            return true
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    override fun openUrl(title: String, message: String) {
        val f = fragment as MainFragment
        f.shareController.shareScreenshot(title, message)
    }

    override fun showSnackbar(text: String, duration: WindowBase2.Duration) {
        // Maps the shared duration enum to Toast constants; the when has no else branch, so adding
        // a Duration value requires a new branch here.
        val duration = when (duration) {
            WindowBase2.Duration.SHORT -> Toast.LENGTH_SHORT
            WindowBase2.Duration.LONG -> Toast.LENGTH_LONG
        }
        Toast.makeText(window2.fragment.activity, text, duration).show()
    }

    override fun hideDialog() {
        // Dispatches on the host type: MainFragment restarts its test controller, TvFragment
        // refreshes its location, and any other fragment does nothing.
        val f = fragment
        if (f is MainFragment) {
            val main = f
            main.testController.onStart()
        } else if (f is TvFragment) {
            val tv = f
            tv.refreshLocation()
        }
    }

    override fun onBack() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun close() {
        if (StorageHolder.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized()) {
            window2.showSaveLandscapeDialog()
        }
    }

    override fun createContent(): UiItem {
        val f = fragment
        return PopupDialog(f.requireContext())
    }

    override fun runTask(landscapeId: String, callback: () -> Unit) {
        val f = fragment as MainFragment
        f.openSkyEditor(landscapeId, callback)
    }

    override fun exportScreenshotTask(path: String, flags: Int, callback: (() -> Unit)?): UrlTask {
        return BitmapExportTask(window, path, flags, callback)
    }

    /**
     * Decides whether the live wallpaper flow can be offered. Amazon builds always get false.
     * Otherwise it checks for the change-live-wallpaper intent, falls back to the chooser intent,
     * then needs setting wallpapers to be allowed and supported. For example, on SDK 29 with
     * neither intent resolvable the result is false, and on SDK 30 it is true unless the
     * WallpaperManager checks fail or throw.
     */
    override fun isVisible(): Boolean {
        if (AppBuild.store == StoreType.AMAZON) {
            return false
        }
        val wallpaperManager = WallpaperManager.getInstance(fragment.getActivity())
        val name = ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper")
        var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, name)
        // The intent carries this app's wallpaper service component, so resolving it checks for a
        // direct change screen for that service.
        var hasPublicFlow = IntentUtils.isIntentAvailable(fragment.requireActivity(), intent)
        if (!hasPublicFlow) {
            intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
            hasPublicFlow = IntentUtils.isIntentAvailable(fragment.requireActivity(), intent)
        }

        // From Android 11 on the wallpaper flow is assumed to be available
        if (Build.VERSION.SDK_INT >= 30) {
            hasPublicFlow = true
        }

        try {
            // isSetWallpaperAllowed exists only from API 24, hence the version guard; any
            // exception from these checks is treated as no support.
            if (Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed) return false
            if (!wallpaperManager.isWallpaperSupported) return false
        } catch (t: Exception) {
            return false
        }
        return hasPublicFlow
    }

    override fun reset() {
        // Debug and preview builds take over this hook for the debug action and skip the base
        // implementation.
        if (CoreConfig.isDebug || CoreConfig.isPreview) {
            val f = fragment as MainFragment
            f.handleDebugAction()
            return
        }
        super.reset()
    }

    override fun createAdapter(items: ArrayList<*>): ToggleCallbacks {
        // Unchecked cast: items must contain only ListMenuItem, otherwise reading an element later
        // throws ClassCastException.
        return ListMenuDialog(items as ArrayList<ListMenuItem>, fragment.requireContext())
    }

    override fun update() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    override fun createLayout(): PromoPanel {
        return AndroidPromoPanel(fragment.requireContext())
    }

    /**
     * Shows a confirmation with the location's formatted name in the title. Only Yes changes
     * state: it makes locationId the home location, turns off geolocation and applies the change,
     * while No closes without effect.
     */
    override fun setTitle(locationId: String) {
        val info = LocationInfos.get(locationId)
        val b = AlertDialog.Builder(fragment.requireContext())
        val message = LocalizedStrings.format("Are you sure to set {0} as home?", info.getFormattedName())
        b.setMessage(LocalizedStrings.get("\"Home\" is opened on app launch"))
        b.setTitle(message)
        b.setNegativeButton(LocalizedStrings.get("No"), DialogInterface.OnClickListener { dialog, id -> })
        b.setPositiveButton(
            LocalizedStrings.get("Yes"),
        ) { dialog, id ->
            val landscapeControl = YoModel.locationManager
            landscapeControl.homeLocationId = locationId
            landscapeControl.isGeoLocationEnabled = false
            landscapeControl.apply()
        }
        val dialog = b.create()
        // Focus goes to the positive button once the dialog is shown, so key navigation starts on
        // Yes; getButton is used inside the show listener because the button exists only after the
        // dialog has been shown.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.requestFocus()
        }
        dialog.show()
    }

    override fun isActive(): Boolean {
        // Returns true only in debug or preview builds, after running the debug action.
        if (CoreConfig.isDebug || CoreConfig.isPreview) {
            val f = fragment as MainFragment
            f.handleDebugAction()
            return true
        }
        return false
    }

    override fun refresh() {
        val f = fragment as MainFragment
        f.openCurrentWeatherSettings()
    }

    override fun onPause() {
        val controller = mainFragment.overflowMenuController
        val debugMenu = DebugMenu(controller)
        debugMenu.show4()
    }

    /**
     * onFinish runs on any dismissal and passes the view model's current selection, which may be
     * null if nothing was chosen.
     */
    override fun bindLandscape(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (landscapeId: String?) -> Unit) {
        val dialog = ListChoiceDialog(viewModel, activity).buildDialog()
        dialog.setOnDismissListener {
            onFinish(viewModel.selectedId.value)
        }
        dialog.show()
    }

    override fun setBusy(busy: Boolean) {
        // This path expects MainFragment. sendEvent routes the DeviceInfo.isTv() case
        // to TvFragment, and here that case throws IllegalArgumentException.
        require(!DeviceInfo.isTv())

        // The current geolocation flag and the resolved selected landscape go into the card
        // arguments, together with busy and the fixed "#home" identifier.
        val main = YoModel.locationManager
        val landscapeId = YoModel.landscapeManager.resolveSelectedLandscapeId()
        val landscapeEntry = LandscapeCardController.createLandscapeItem(landscapeId)

        val args =
            LandscapeArgsFactory.createArgs(
                "#home",
                main.isGeoLocationEnabled,
                landscapeEntry,
                busy,
                null,
                null,
            )

        val f = fragment as MainFragment
        f.openLandscapeCard(args)
    }

    override fun sendEvent(id: String?, map: Map<*, *>?, onResult: ((p1: LandscapeOrganizerResult) -> Unit)?) {
        // Ignored while the window is stopped, so no organizer opens in the background.
        if (window.isStopped) {
            return
        }
        if (DeviceInfo.isTv()) {
            val f = fragment as TvFragment
            f.openTvLandscapeOrganizer(id)
            return
        }
        val f = fragment as MainFragment
        // The map is converted to a Bundle for the organizer; on completion the caller's onResult
        // runs first, then handleOrganizerResult may prompt to save.
        f.landscapeOrganizerController.open(BundleUtils2.toBundle(map)) { e ->
            onResult?.invoke(e)
            handleOrganizerResult(e)
        }
    }

    override fun show() {
        window2.requestSplash()
    }

    override fun hide() {
        val f = fragment as MainFragment
        f.openRadarActivity()
    }

    override fun onStart() {
        val f = fragment as MainFragment
        f.panelController.open()
    }

    override fun onStop() {
        val f = fragment as MainFragment
        f.openReportWeatherDialog()
    }

    override fun onDestroy() {
        // Subscription-powered licenses go straight to the subscription or store screen; every
        // other license sees the sale dialog.
        if (YoModel.licenseManager.isSubscriptionPowered()) {
            val f = fragment as MainFragment
            SubscriptionNavigator.startSubscriptionOrStore(f.requireContext(), true)
            return
        }
        showSaleDialog()
    }

    override fun clearCache() {
        // Only valid on a TV host; on a MainFragment this cast throws.
        val f = fragment as TvFragment
        f.rootFragment.closeNavigation()
    }

    /**
     * Shows the overflow menu and, when cards are enabled, a sale is running and the discount
     * feature has not been seen, marks it seen. If discountSaleFeatureId is null, hasCard is false
     * but nothing is marked, because the same id is needed for marking.
     */
    override fun setProgress(progress: Int) {
        val f = fragment as MainFragment
        f.overflowMenuController.show2(progress)

        val hasCard = YoModel.licenseManager.discountSaleFeatureId?.let { GeneralOptions.isFeatureSeen(it) } ?: false
        if (AppBuild.hasCards && YoModel.licenseManager.isSaleMode() && !hasCard) {
            YoModel.licenseManager.discountSaleFeatureId?.let { GeneralOptions.markFeatureSeen(it) }
        }
    }

    /**
     * Builds the sale dialog from a layout: title, discount text, a feature summary, a reminder
     * checkbox checked by default, a buy button and a clickable image loaded by Picasso. The
     * button and the image both open the store and dismiss the dialog. The offer launch count for
     * "sale" is set to -1 before anything is shown.
     */
    private fun showSaleDialog() {
        GeneralOptions.setOfferLaunchCount("sale", -1)
        val view = LayoutInflater.from(fragment.activity).inflate(R.layout.sale_dialog_layout, null)
        // Used both in the sale text and in the image URL, so both always show the same percent.
        val discountPercent = YoModel.licenseManager.discountPercent
        (view.findViewById<View>(R.id.name) as TextView).setText("YoWindow - " + LocalizedStrings.get("Full Version"))
        (view.findViewById<View>(R.id.sale) as TextView).text = LocalizedStrings.format("Sale! {0}% off", "" + discountPercent)
        (view.findViewById<View>(R.id.summary) as TextView).setText(
            if (LocalizedStrings.lookupInCurrentLocale("Forecast in notification area") != null) {
                ("""
                - ${LocalizedStrings.get("No advertising")}
                - ${LocalizedStrings.get("All landscapes available")}
                - ${LocalizedStrings.get("Forecast in notification area")}
                """).trimIndent()
            } else {
                ("""
                ${LocalizedStrings.get("No ads, no limitations, all landscapes available")}
                - ${LocalizedStrings.get("Forecast in notification area")}
                """).trimIndent()
            }
        )
        // The checkbox starts checked, so closing the dialog without changing it calls
        // advanceOfferLaunch through saveSaleState.
        val alertCheckbox = view.findViewById(R.id.alert_checkbox) as CheckBox
        alertCheckbox.setVisibility(View.VISIBLE)
        alertCheckbox.isChecked = true
        alertCheckbox.text = LocalizedStrings.get("Remind Me Later")
        // The dialog is created before the button listeners are set so they can dismiss it.
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setView(view).setCancelable(true)
        val dialog: Dialog = builder.create()
        val addButton = view.findViewById(R.id.add_button) as Button
        addButton.text = LocalizedStrings.get("Get Full Version")
        addButton.setOnClickListener(View.OnClickListener {
            openSubscription()
            dialog.dismiss()
        })
        val imageView = view.findViewById(R.id.image) as ImageView
        imageView.setOnClickListener(View.OnClickListener {
            openSubscription()
            dialog.dismiss()
        })
        // Image URL example: with discountPercent 30 and language "de" the path becomes
        // "/img/forever/sale30/de.png"; "uk" becomes "ru", and a language outside the list, such
        // as "zh", falls back to "en".
        val localeId = "en"
        var url = "http://" + AppBuild.getHost() + "/img/forever/sale"
        url += discountPercent
        var language = LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleValue())
        // Ukrainian falls back to the Russian image
        if (language == "uk") {
            language = "ru"
        }
        val LOCALES = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr"
        val locales: Array<String> = LOCALES.split(",").toTypedArray()
        url += "/" + (if (ArrayUtils.contains(locales, language)) language else localeId) + ".png"
        // Picasso shows the placeholder while loading and fits the image to the ImageView's size.
        Picasso.get().load(url).fit().placeholder(DrawableIds.imagePlaceholder).into(imageView)
        dialog.setCanceledOnTouchOutside(true)
        // Cancel covers back press and touch outside, and records the checkbox state like a normal
        // dismissal.
        dialog.setOnCancelListener {
            saveSaleState(alertCheckbox.isChecked)
        }
        val main = mainFragment
        dialog.setOnDismissListener {
            saveSaleState(alertCheckbox.isChecked)
            main.onAfterNativePopupClosed()
        }
        // Paired with onAfterNativePopupClosed in the dismiss listener above.
        main.onBeforeNativeWindowOpen()
        dialog.show()
    }

    private fun openSubscription() {
        SubscriptionNavigator.openPlayStore(mainFragment.requireActivity())
    }

    /**
     * An unchecked box leaves the offer state unchanged; a checked one advances the "sale" offer
     * launch by 2.
     */
    private fun saveSaleState(checked: Boolean) {
        if (checked) {
            GeneralOptions.advanceOfferLaunch("sale", 2)
        }
    }

    /**
     * Opens the sky cutout editor as a child fragment in the landscape edit container and hands
     * the image, optional mask and callback to its view model. Because the transaction is added to
     * the back stack, the view model's onFinish can remove the editor again by popping the back
     * stack.
     */
    override fun shareImage(
        landscapeId: String,
        image: MpBitmap,
        mask: MpBitmap?,
        callback: (imageId: Any?, maskId: Any?) -> Unit,
    ) {
        val childFragmentManager = fragment.childFragmentManager
        val transaction = childFragmentManager.beginTransaction()
        val containerId = R.id.landscape_edit_fragment
        val cutoutFragment = SkyCutoutFragment()
        // The view model is set up only after attach, because ViewModelProvider needs the
        // fragment's ViewModelStore, and reading it before the fragment is attached throws
        // IllegalStateException.
        cutoutFragment.onAttachSignal.once { attached: Fragment ->
            log("cutoutFragment.onAttached()")
            val viewModel = ViewModelProvider(cutoutFragment).get(SkyCutoutEditViewModel::class.java)
            viewModel.beforeOpenView(landscapeId, image, mask, callback)
            viewModel.onFinish = {
                fragment.childFragmentManager.popBackStack()
            }
        }
        transaction.replace(containerId, cutoutFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Reads the whole content of a URI into memory in doRun and exposes it as result; result stays
     * null until the task runs, and loadPhotoBytes treats null as no photo.
     */
    private class UriContentLoadTask(private val uri: Uri) : BaseTask() {
        var result: ByteArray? = null
        override fun doRun() {
            result = UrlContent.loadBytes(uri)
        }

        override fun compute(): ByteArray? = result
    }

    companion object {
        /**
         * Upper size passed to PreparePhotoTask for every loaded photo.
         */
        private const val DEFAULT_MAX_SIZE = 1920
    }
}
