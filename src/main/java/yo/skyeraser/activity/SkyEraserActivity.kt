/*
 * Runs a photo-to-landscape editing flow. The launching intent's action picks how the photo is
 * obtained: from a gallery pick, from a landscape uri loaded by a background task, from parcelled
 * photo data, or from a new photo passed in the intent. The result is stored as the view model's
 * photoData, and fragment screens are then shown through FragmentNavigator. The view model drives
 * navigation through an observable and callbacks. openResult marks a loaded result that
 * handlePendingResult turns into a screen, either at once or from onPostResume. Fragments use the
 * editor-model and params-host interfaces to request loading and to store params, and those params
 * go back with the activity result.
 */
package yo.skyeraser.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import rs.core.mpLog
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.service.Analytics
import rs.core.task.TaskGate
import rs.lib.ui.WindowHelper
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.os.resources.MenuIds
import yo.skyeraser.core.utils.BitmapHelper
import yo.skyeraser.core.ImageStore
import yo.skyeraser.core.OpenLandscapeTask
import yo.skyeraser.model.EraserEditorModel
import yo.skyeraser.model.EraserEditorModel.LandscapeCallback
import yo.skyeraser.mp.core.PhotoData
import yo.skyeraser.mp.core.PhotoLandscapeHelper
import yo.skyeraser.mp.util.Logger
import yo.skyeraser.mp.viewmodel.EditorScreen
import yo.skyeraser.mp.viewmodel.parseEditorScreen
import yo.skyeraser.ui.fragment.BackStackListener
import yo.skyeraser.ui.fragment.BasePhotoFragment
import yo.skyeraser.ui.fragment.ParamsHost
import yo.skyeraser.ui.fragment.RotateFragment
import yo.skyeraser.ui.helper.FragmentNavigator
import yo.skyeraser.utils.AppExecutor
import yo.skyeraser.viewmodel.EraserViewModel
import yo.skyeraser.mp.PhotoState
import yo.ui.YoActivity
import yo.ui.view.ProgressView

/**
 * Main Sky Eraser Activity
 */
class SkyEraserActivity : YoActivity(TaskGate(LocalizedStrings.initTask)),
        BackStackListener,
        EraserEditorModel, ParamsHost, FragmentManager.OnBackStackChangedListener {

    init {
        // Runs in the constructor, before any lifecycle callback, so the bitmap helper's counter
        // restarts for every new instance of this activity.
        BitmapHelper.resetCounter()
    }

    /**
     * Read from the "discovery" intent extra in onCreateContent; when true, analytics events are
     * sent on create and on opening a new photo.
     */
    var discovery = false
    /**
     * Params written by fragments through putBooleanParam and putStringParam. getBooleanParam
     * reads them only for keys the intent extras lack, and finishWithResult copies all of them
     * into the result intent.
     */
    private lateinit var paramsHolderParams: Bundle
    /**
     * True only while onConfigurationChanged rebuilds the rotate screen, so that the momentary
     * empty back stack does not make onBackStackEmpty finish the activity.
     */
    private var configChanging = false
    lateinit var progressView: ProgressView
        private set
    private lateinit var photoLandscapeHelper: PhotoLandscapeHelper
    /**
     * Non-null from a successful open until handlePendingResult clears it; onPostResume uses it to
     * run navigation that was deferred until the activity resumed.
     */
    private var openResult: PhotoState? = null
    /**
     * Holds the running landscape-open task so onBeforeDestroy can detach and cancel it; it is
     * cleared when the task finishes.
     */
    private var openTask: OpenLandscapeTask? = null
    private lateinit var bitmapBackupManager: ImageStore
    private var loading = false
    private lateinit var viewModel: EraserViewModel
    /**
     * Stays -1 until onCreateContent reads the current orientation; onConfigurationChanged
     * compares against it to detect a real orientation change.
     */
    private var orientation = -1
    /**
     * Callbacks waiting on the load started by eraseSky; each is called once with the loaded data,
     * then the list is emptied.
     */
    private val pendingPhotoListeners: MutableList<LandscapeCallback> = ArrayList(2)


    /**
     * Handles navigation requests from the view model. Unlike showWizardScreen, rotate keeps the
     * back stack and animates, and the sky editor is shown without being added to the back stack.
     * Screens not listed are only logged.
     */
    private fun openScreen(screen: EditorScreen) {
        when (screen) {
            EditorScreen.ROTATE -> {
                FragmentNavigator.showRotate(supportFragmentManager, clearStack = false, canReturn = true, animate = true)
            }
            EditorScreen.PROPERTIES -> {
                FragmentNavigator.showProperties(supportFragmentManager, clearStack = true, animate = false)
            }
            EditorScreen.SKY_EDITOR -> {
                // The sky editor needs loaded photo data; the !! throws if none is set, and a
                // photo that cannot open the editor gets the out-of-memory dialog instead.
                val photoData = getLandscape()!!
                if (!photoData.canOpenSkyEditor()) {
                    BasePhotoFragment.showOutOfMemoryDialog(this)
                    return
                }
                FragmentNavigator.showSkyEditor(supportFragmentManager, clearStack = true, addToStack = false, animate = false)
            }
            else -> mpLog("skipped")
        }
    }

    /**
     * Wires the view model before any content is set, so navigation and back/close callbacks are
     * in place before routing by intent action.
     */
    override fun onCreateContent(savedInstanceState: Bundle?) {
        orientation = resources.configuration.orientation
        val viewModel = ViewModelProvider(this).get(EraserViewModel::class.java)
        this.viewModel = viewModel
        // checkNotNull turns a null navigation value into an exception rather than a silent no-op.
        viewModel.navigation.observe { showWizardScreen(checkNotNull(it)) }
        viewModel.onBack = { finishWithLandscape() }
        viewModel.onClose = { supportFragmentManager.popBackStack() }
        viewModel.onNavigate = { openScreen(it) }

        discovery = intent.getBooleanExtra("discovery", false)
        if (discovery) {
            Analytics.sendEvent("dse_on_create", null)
        }
        setContentView(R.layout.sky_eraser_main)
        progressView = findViewById<View>(R.id.progress_container) as ProgressView
        paramsHolderParams = Bundle()
        photoLandscapeHelper = PhotoLandscapeHelper(this)
        supportFragmentManager.addOnBackStackChangedListener(this)
        // Missing extras are passed as an empty Bundle, so setParams always receives a non-null
        // bundle.
        val params = intent.extras ?: Bundle()
        viewModel.setParams(params)
        // Routing by action happens only on a fresh start; on recreation the fragment manager
        // restores the screens and only photoData is read back from the saved state.
        if (savedInstanceState == null) {
            if ("action_open_any" == intent.action) {
                try {
                    // Fast mode reopens a saved photo uri without any picker. Otherwise the
                    // helper's intent is launched, and its answer arrives in onActivityResult
                    // under REQUEST_GALLERY.
                    if (fastPhotoMode) {
                        openPhotoDirectly()
                        return
                    } else {
                        val intent = photoLandscapeHelper.createCameraIntent()
                        startActivityForResult(intent, REQUEST_GALLERY)
                    }
                } catch (e: Exception) {
                    // Any exception while building or starting the intent only shows a toast; the
                    // activity stays open.
                    Toast.makeText(this, "Install gallery app", Toast.LENGTH_SHORT).show()
                }
            } else if (intent.action.equals(ACTION_OPEN_LANDSCAPE, ignoreCase = true)){
                openLandscapeFromIntent()
            } else if (intent.action.equals(ACTION_OPEN_PHOTO_DATA, ignoreCase = true)) {
                openPhotoDataFromIntent()
            } else if (intent.action.equals(ACTION_OPEN_NEW_PHOTO, ignoreCase = true)) {
                openNewPhotoFromIntent()
            } else {
                finish()
            }
        } else {
            viewModel.photoData = savedInstanceState.getParcelable(EXTRA_PHOTO_DATA)
            // A state saved while a save was running finishes the recreated activity at once
            // instead of resuming editing.
            val finishing = savedInstanceState.getBoolean("extra_is_saving", false)
            if (finishing) {
                finish()
                return
            }
        }

        bitmapBackupManager = ImageStore.getInstance(applicationContext)

        val rootView = findViewById<View>(android.R.id.content)
        // Installed for every path that reaches this point; the fast-photo branch returns before
        // it.
        WindowHelper.installInsetsListener(rootView)
    }

    private fun showStorageDeniedToast(state: PhotoState) {
        // Only a state whose resultCode is -1 shows the toast; other failures finish silently.
        if (state.resultCode == -1) {
            val text = LocalizedStrings.translate("Storage access denied")
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the progress view, opens the intent's uri on a background task, and on finish hides
     * progress, drops the task reference and hands the state to handleOpenLandscapeResult. A null
     * uri finishes immediately.
     */
    private fun openLandscapeFromIntent() {
        val uri = intent.data
        if (uri == null) {
            Logger.d(TAG, "onOpenLandscape: uri is null")
            finish()
            return
        }

        showProgressView()
        val task = OpenLandscapeTask(uri)
        task.onFinishSignal.add {
            hideProgressView()
            val state = task.state
            // Cleared before handling the result, so a later onBeforeDestroy does not try to
            // cancel a finished task.
            openTask = null
            handleOpenLandscapeResult(state)
        }
        openTask = task
        task.start()
    }

    /**
     * Builds photoData from a successful open and navigates at once. A failed state or a missing
     * landscape finishes the activity.
     */
    private fun handleOpenLandscapeResult(state: PhotoState) {
        Logger.i("SkyEraserActivity", "handleOpenLandscapeResult: ok=%b", state.ok)
        if (!state.ok) {
            showStorageDeniedToast(state)
            finish()
            return
        }
        val landscapeInfo = state.landscape
        if (landscapeInfo == null) {
            finish()
            return
        }
        // wantSky is false whenever the landscape has no manifest, so the manifest is only read
        // when present.
        val wantSky = landscapeInfo.hasManifest && landscapeInfo.manifest.defaultView.manifest.wantSky
        // An already-usable landscape keeps its own data and is auto-masked only if its manifest
        // wants sky. Otherwise new data is built with the detected rotation. For example,
        // requiresMask=true with wantSky=false still marks the sky as auto-masked.
        if (!state.requiresMask && state.isLandscape) {
            val photoData = PhotoData.CREATOR.fromLandscape(landscapeInfo)
            photoData.setSkyAutoMasked(wantSky)
            viewModel.photoData = photoData
        } else {
            val photoData = PhotoData(landscapeInfo, state.rotation)
            photoData.setSkyAutoMasked(state.requiresMask || wantSky)
            viewModel.photoData = photoData
        }
        // Set before handlePendingResult, which clears it again after navigating.
        openResult = state
        handlePendingResult()
    }

    private fun openPhotoDataFromIntent() {
        // The parcelled extra may be absent, leaving photoData null; handlePendingResult then only
        // navigates for the open-landscape action.
        val photoData = intent.getParcelableExtra<PhotoData?>(EXTRA_PHOTO_DATA)
        viewModel.photoData = photoData
        handlePendingResult()
    }

    private fun openNewPhotoFromIntent() {
        if (discovery) {
            Analytics.sendEvent("dse_open_new_photo", null)
        }
        // The launching intent is handed to the helper as if it were a successful gallery result.
        val state = photoLandscapeHelper.handleActivityResult(REQUEST_GALLERY, Activity.RESULT_OK, intent)
        if (!state.ok) {
            finish()
            return
        }

        val photoData = PhotoData(state.landscape, state.rotation, state.uri)
        photoData.setSkyAutoMasked(true)
        viewModel.photoData = photoData
        // No navigation happens here; onPostResume sees openResult and calls handlePendingResult,
        // which starts the wizard for a new landscape.
        openResult = state
    }

    override fun onBeforeDestroy() {
        Logger.i("SkyEraserActivity", "doDestroy")
        val task = openTask
        if (task != null) {
            // Listeners are removed before cancelling, so a late finish signal cannot run handlers
            // on a destroyed activity.
            task.onFinishSignal.clear()
            task.cancel()
            openTask = null
        }
    }

    override fun onAfterDestroy() {
        Logger.i("SkyEraserActivity", "doPostDestroy")
        val photoData = viewModel.photoData ?: return

        // While a save is running, the view model keeps observing the save and the mask is not
        // touched.
        if (viewModel.isSaving) {
            viewModel.observeSaveTask()
            return
        }

        if (photoData.mask != null && photoData.maskChanged) {
            // Only an edited mask is stored under the "mask" key in the image store; its bitmap is
            // then released and the reference dropped.
            bitmapBackupManager.put("mask", photoData.mask)
            photoData.releaseMask()
            photoData.mask = null
        }
    }

    override fun handleBackPressed() {
        Logger.d("SkyEraserActivity", "doBackPressed")
        val fragment = currentWizardFragment
        // A busy fragment swallows the back press entirely.
        if (fragment != null && fragment.isBusy) {
            return
        }
        super.handleBackPressed()
    }

    /**
     * Several callers can share one landscape load: each callback is queued, and a new load starts
     * only if none is running. The view model's onLandscapeLoaded handler is replaced on every
     * call that starts a load.
     */
    override fun eraseSky(rotation: Int, requiresMask: Boolean, callback: LandscapeCallback?) {
        Logger.i("SkyEraserActivity", "requestPhotoData: loading=%b, rotation=%d, requiresMask=%b", loading, rotation, requiresMask)
        // A callback already waiting is not queued again, so it receives a single result.
        if (pendingPhotoListeners.contains(callback)) {
            Logger.i("SkyEraserActivity", "requestPhotoData: already listening")
            return
        }

        pendingPhotoListeners.add(callback!!)
        // The callback just queued is served by the load already in progress.
        if (viewModel.isLoadingLandscape()) {
            Logger.i("SkyEraserActivity","requestPhotoData: already loading")
            return
        }
        Logger.i("SkyEraserActivity","requestPhotoData: loading ...")

        viewModel.onLandscapeLoaded = { loadedPhotoData ->
            onPhotoDataLoaded(loadedPhotoData)
        }
        viewModel.loadLandscape(rotation, requiresMask)
    }

    /**
     * On null data, the error is recorded with the intent's action and data, a toast is shown and
     * the activity finishes, and queued callbacks are left uncalled. On success, the data is
     * merged, every queued callback is called in the order added, and then the queue is cleared.
     */
    private fun onPhotoDataLoaded(photoData: PhotoData?) {
        if (photoData == null) {
            val data = "action=${intent.action},data=${intent.data}"
            CrashReporter.recordException(IllegalStateException("loadPhotoOrLandscapeError" + data))
            Toast.makeText(this, LocalizedStrings.translate("Error"), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            setPhotoData(photoData)
            for (callback in pendingPhotoListeners) {
                callback.onResult(photoData)
            }
            pendingPhotoListeners.clear()
        }
    }

    /**
     * Intent extras win over stored params. For example, an extra set to false with a stored true
     * returns false; a key in neither returns defaultValue.
     */
    override fun getBooleanParam(name: String?, defaultValue: Boolean): Boolean {
        val params = intent?.extras
        if (params != null && params.containsKey(name)) {
            return params.getBoolean(name)
        }
        return paramsHolderParams.getBoolean(name, defaultValue)
    }

    override fun putBooleanParam(name: String?, value: Boolean) {
        paramsHolderParams.putBoolean(name, value)
    }

    override fun putStringParam(name: String?, value: String?) {
        paramsHolderParams.putString(name, value)
    }

    override fun onBackStackEmpty() {
        // The count is checked again and a configuration rebuild is excluded, so only a truly
        // empty stack outside that rebuild finishes the activity.
        if (supportFragmentManager.backStackEntryCount == 0 && !configChanging) {
            finish()
        }
    }

    /**
     * Always clears the back stack without animation; only the sky editor is added to the stack.
     * An unlisted screen throws.
     */
    private fun showWizardScreen(screen: EditorScreen) {
        Logger.d("SkyEraserActivity", "onWizardScreenChange: %s", screen)
        when (screen) {
            EditorScreen.ROTATE -> {
                FragmentNavigator.showRotate(supportFragmentManager, clearStack = true, canReturn = true, animate = false)
            }
            EditorScreen.PROPERTIES -> {
                FragmentNavigator.showProperties(supportFragmentManager, clearStack = true, animate = false)
            }
            EditorScreen.SKY_EDITOR -> {
                FragmentNavigator.showSkyEditor(supportFragmentManager, clearStack = true, addToStack = true, animate = false)
            }
            else -> throw IllegalArgumentException("Unexpected screen $screen")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive before the activity is created are ignored.
        if (!isCreated()) {
            return
        }

        if (requestCode == REQUEST_GALLERY) {
            // A gallery result without data finishes the activity.
            val actualData = data ?: run {
                finish()
                return
            }
            val state = photoLandscapeHelper.handleActivityResult(requestCode, resultCode, actualData)
            if (!state.ok) {
                finish()
                return
            }

            // Navigation is deferred: openResult makes onPostResume call handlePendingResult once
            // the activity has resumed.
            viewModel.photoData = PhotoData(state.landscape, state.rotation, state.uri)
            openResult = state
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only when the orientation really changed and the rotate screen is on top is that screen
        // popped and shown again; configChanging keeps the brief empty stack from finishing the
        // activity.
        if (orientation != newConfig.orientation && currentWizardFragment is RotateFragment) {
            configChanging = true
            supportFragmentManager.popBackStackImmediate()
            FragmentNavigator.showRotate(supportFragmentManager, clearStack = true, canReturn = true, animate = false)
            configChanging = false
        }
        // Recorded on every change, so the next comparison uses the latest orientation.
        orientation = newConfig.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(MenuIds.skyEraser, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar home button pops one back-stack entry unless the current fragment is busy;
        // either way the event is consumed.
        if (id == android.R.id.home) {
            val fragment = currentWizardFragment
            if (fragment != null && fragment.isBusy) {
                return true
            }
            supportFragmentManager.popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Prefers the document uri and falls back to a file uri built from the landscape's local path;
     * an empty path finishes with RESULT_CANCELED. The updated and new-landscape flags are added
     * only when a wizard fragment is current.
     */
    private fun finishWithLandscape() {
        val intent = Intent()
        val photoData = viewModel.photoData ?: throw IllegalStateException("Required value was null.")
        val uri = photoData.documentUri ?: run {
            val localPath = (photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")).localPath
            if (TextUtils.isEmpty(localPath)) {
                finishWithResult(intent, Activity.RESULT_CANCELED)
                return
            } else {
                Uri.parse("file://$localPath")
            }
        }
        intent.data = uri
        val fragment = currentWizardFragment
        if (fragment != null) {
            var isDirty = fragment.isDirty
            intent.putExtra(EXTRA_LANDSCAPE_UPDATED, isDirty)
            // The same variable is reused; the second extra carries whether the landscape is new,
            // not the fragment's dirty state.
            isDirty = photoData.isNewLandscape()
            intent.putExtra(EXTRA_NEW_LANDSCAPE, isDirty)
        }
        // A new landscape is registered under its uri string as id: any existing entry with that
        // id is removed first, then a fresh info carrying the photo's manifest is put.
        if (photoData.isNewLandscape()) {
            val id = uri.toString()
            if (LandscapeInfoCollection.getOrNull(id) != null) {
                LandscapeInfoCollection.remove(id)
            }
            val landscapeInfo = LandscapeInfo(id)
            landscapeInfo.setManifest((photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")).manifest)
            LandscapeInfoCollection.put(landscapeInfo)
        }
        finishWithResult(intent, Activity.RESULT_OK)
    }

    private fun putParamsExtras(intent: Intent) {
        intent.putExtras(paramsHolderParams)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs the navigation deferred by gallery or new-photo handling once the activity has
        // resumed.
        if (openResult != null) {
            handlePendingResult()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model is told whether the current fragment has dirty changes still pending,
        // along with the bundle it writes into.
        viewModel.saveState(outState, hasPendingChanges())
    }

    override fun onStop() {
        // The view model is notified before the superclass stops the activity.
        viewModel.onStopped()
        super.onStop()
    }

    override fun getLandscape() : PhotoData? {
        return viewModel.photoData
    }

    /**
     * Appends "action=..., url=..." for a non-null intent and nothing for null; used only to build
     * the log line below.
     */
    private fun java.lang.StringBuilder.appendAction(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            append("action=").append(action)
            append(", ").append("url=").append(intent.data)
            return
        }
        return
    }


    /**
     * ACTION_OPEN_LANDSCAPE opens the screen EXTRA_SCREEN names (PROPERTIES or SKY_EDITOR); a new
     * photo opens the wizard's first screen. openResult is cleared.
     */
    private fun handlePendingResult() {
        val sb = java.lang.StringBuilder()
        sb.append("handlePendingResult: ")
        sb.appendAction(intent)
        sb.append(", photoData ").apply {
            viewModel.photoData?.let {
                append(it.toString())
            }
        }
        Logger.d("SkyEraserActivity", sb.toString())
        // Both the intent and its action must be non-null here, or the !! throws.
        val action = intent!!.action!!
        if (ACTION_OPEN_LANDSCAPE == action) {
            val screenName = intent.getStringExtra(EXTRA_SCREEN) ?:
                    throw IllegalStateException("Required value was null.")
            Logger.d("SkyEraserActivity", "handlePendingResult: open landscape, screen=%s", screenName)
            when (parseEditorScreen(screenName)) {
                EditorScreen.PROPERTIES -> {
                    FragmentNavigator.showProperties(supportFragmentManager, clearStack =  true, animate = true)
                }
                EditorScreen.SKY_EDITOR -> {
                    val photoData = viewModel.photoData!!
                    val landscape = photoData.landscapeInfo!!
                    // An editor opened on a sky that was auto-masked reloads the landscape with
                    // rotation 0 and no mask, then navigates to the editor through the view model;
                    // otherwise the editor is shown directly.
                    if (landscape.manifest.defaultView.manifest.wasSkyAutoMasked) {
                        viewModel.onLandscapeLoaded = { onPhotoDataLoadedAndRefresh(it) }
                        viewModel.loadLandscape(0, false)
                    } else {
                        FragmentNavigator.showSkyEditor(supportFragmentManager, clearStack = true, addToStack = true, animate = true)
                    }
                }
                else -> throw Error("NOT implemented")
            }
        } else if (viewModel.photoData?.isNewLandscape() == true) {
            // A new photo starts the wizard on its first screen (rotate, then sky editor, properties).
            showWizardScreen(EditorScreen.ROTATE)
        }
        // Cleared on every non-throwing path, so onPostResume does not navigate twice for the same
        // result.
        openResult = null
    }

    /**
     * Merges the reloaded data, notifies queued callbacks, then asks the view model to navigate to
     * the editor; on null data the activity is already finishing.
     */
    private fun onPhotoDataLoadedAndRefresh(photoData: PhotoData?) {
        this.onPhotoDataLoaded(photoData)
        viewModel.navigateToEdit()
    }

    /**
     * Null whenever the back stack is empty, even if fragments are attached. Otherwise it scans
     * the fragment list from its end and returns the last BasePhotoFragment found.
     */
    val currentWizardFragment: BasePhotoFragment?
        get() {
            val fragments = supportFragmentManager.fragments
            if (supportFragmentManager.backStackEntryCount == 0) {
                return null
            }
            for (i in fragments.indices.reversed()) {
                val fragment = fragments[i]
                if (fragment is BasePhotoFragment) {
                    return fragment
                }
            }
            return null
        }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Window focus changes are forwarded only to a current wizard fragment.
        val fragment = currentWizardFragment ?: return
        fragment.updateDecorations(hasFocus)
    }

    private fun finishWithResult(data: Intent, resultCode: Int) {
        Logger.i("SkyEraserActivity", "finishWithResult")
        // Fragment-written params are merged into the result before it is set, so the caller
        // receives them with any result code.
        putParamsExtras(data)
        setResult(resultCode, data)
        finish()
    }

    private fun hasPendingChanges(): Boolean {
        val fragment = currentWizardFragment
        // False when there is no wizard fragment.
        return fragment != null && fragment.isDirtyPending
    }

    private fun showProgressView() {
        progressView.visibility = View.VISIBLE
    }

    private fun hideProgressView() {
        progressView.visibility = View.GONE
    }

    /**
     * The first data is stored as is; later data is merged into the existing object with update,
     * so holders of that object see the new values.
     */
    fun setPhotoData(photoData: PhotoData) {
        if (viewModel.photoData == null) {
            viewModel.photoData = photoData
        } else {
            val p = viewModel.photoData ?: throw IllegalStateException("Required value was null.")
            p.update(photoData)
        }
    }

    companion object {
        private const val EXTRA_PHOTO_DATA = "extra_photo_data"
        const val EXTRA_LANDSCAPE_UPDATED = "param_landscape_updated"
        const val EXTRA_NEW_LANDSCAPE = "param_new_landscape"
        /**
         * Request code shared by the gallery launch, the new-photo path and the fast-photo path
         * when calling the helper.
         */
        const val REQUEST_GALLERY: Int = 100
        private const val TAG = "SkyEraserActivity"

        /**
         * Companion state shared by all instances of the activity; openPhotoDirectly reads it as
         * the photo to open.
         */
        private var savedPhotoUri: Uri? = null
        private var fastPhotoMode = false

        const val ACTION_OPEN_LANDSCAPE = "yo.skyeraser.ACTION_OPEN_LANDSCAPE"
        const val EXTRA_SCREEN = "EXTRA_SCREEN"

        const val ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO"
        const val ACTION_OPEN_PHOTO_DATA = "yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA"
    }

    /**
     * Treats the saved uri as a successful gallery pick, stores the photo data, and posts screen
     * selection through AppExecutor so it runs after this method returns.
     */
    private fun openPhotoDirectly() {
        val intent = Intent()
        intent.data = savedPhotoUri
        val state = photoLandscapeHelper.handleActivityResult(REQUEST_GALLERY, Activity.RESULT_OK, intent)
        if (!state.ok) {
            finish()
            return
        }

        viewModel.photoData = PhotoData(state.landscape, state.rotation, state.uri)
        AppExecutor.post { showWizardIfNeeded(this@SkyEraserActivity, state) }
    }

    private fun showWizardIfNeeded(activity: SkyEraserActivity, state: PhotoState) {
        // The posted work may run after the activity began finishing; then no screen is shown.
        if (activity.isFinishing) {
            return
        }

        if (fastPhotoMode) {
            FragmentNavigator.showSkyEditor(activity.supportFragmentManager, clearStack = true, addToStack = true, animate = true)
            return
        }

        if (state.requiresMask) {
            throw Error("NOT implemented")
        }
    }
}
