/*
 * Turns organizer actions into PageState requests for the sky eraser on skyEraserRequest, and
 * turns the eraser's results into created or edited events. Each kind of request uses its own page
 * position. A bare request is sent after storage permission, a photo request puts the uri in the
 * title, and an existing landscape puts its id in the title and the editor screen id in the
 * bundle. lastEditedLandscapeId comes from the organizer params. editedLandscapeId is set whenever
 * an existing landscape is opened and survives instance-state save and restore. The result
 * handlers compare the returned id with these to detect renames. setOrganizerParams must run
 * before anything reads the lateinit organizerParams.
 */
package yo.landcape.ui.mp.organizer.controller

import rs.core.CoreConfig
import rs.core.analyticsAssert
import rs.core.event.FunctionSignal
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.Analytics
import rs.core.util.ParamsBundle
import yo.core.options.GeneralOptions
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeEditorResult
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.util.deleteLandscapeFiles
import yo.lib.mp.PermissionCallback
import yo.lib.mp.PermissionType
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.skyeraser.mp.viewmodel.EditorScreen
import yo.skyeraser.mp.viewmodel.SkyEraserResult
import yo.viewmodel.PageState
import yo.viewmodel.PermissionRequest

/**
 * Handles landscape editing: opens the sky eraser and dispatches its results.
 */
class EditLandscapeController2 {

    /**
     * Fired after storage permission is granted, right after the bare sky eraser request.
     */
    var navigationEvent = UnitSignal()

    var skyEraserRequest = FunctionSignal<PageState>()

    val photoResultEvent = FunctionSignal<String>()
    val cameraResultEvent = FunctionSignal<String>()

    /**
     * Dispatches the create new landscape result.
     */
    val createdLandscapeEvent = FunctionSignal<LandscapeEditorResult>()

    /**
     * Dispatches the edit landscape result.
     */
    var editResultEvent = FunctionSignal<LandscapeEditorResult>()

    private lateinit var organizerParams: OrganizerParams

    val permissionChecker
        get () = StorageHolder.permissions


    /**
     * Assigned only in setOrganizerParams.
     */
    private var lastEditedLandscapeId: String? = null
    /**
     * Holds the id of the landscape last opened in the editor; onEditLandscapeResult uses it to
     * find the files of a renamed landscape.
     */
    private var editedLandscapeId: String? = null

    var discoveryShown = false
        private set


    private fun emitRequest() {
        val page = PageState()
        page.position = 2
        skyEraserRequest.fire(page)
    }


    /**
     * Call early on to initialize state
     */
    fun setOrganizerParams(params: OrganizerParams) {
        organizerParams = params
        discoveryShown = params.discoveryMode
        lastEditedLandscapeId = params.locationId
    }


    fun createStoragePermissionRequest(): PermissionRequest {
        val result = PermissionRequest(arrayOf(PermissionType.STORAGE))
        result.listener = object : PermissionCallback() {
            override fun onResult(grantResults: IntArray) {
                // An empty grant array means the dialog was cancelled. A non-empty result is still
                // ignored unless the checker now reports storage as granted.
                if (grantResults.size == 0) {
                    // Cancelled.
                    return
                }
                if (!permissionChecker.isGranted(PermissionType.STORAGE)) {
                    // A permission required.
                    return
                }
                emitRequest()
                navigationEvent.fire()
            }
        }
        result.required = true
        result.requestCode = 1
        result.message = LocalizedStrings.translate("A permission required to open files")
        return result
    }

    fun disposeEvents() {
        editResultEvent.removeAll()
        skyEraserRequest.removeAll()
        createdLandscapeEvent.removeAll()
        photoResultEvent.removeAll()
        cameraResultEvent.removeAll()
        navigationEvent.removeAll()
    }


    fun openOutlineEditor(landscapeItem: LandscapeItem) {
        openEraserActivity(landscapeItem.landscapeId, EditorScreen.OUTLINE)
    }

    fun onCameraPhotoTaken(photoFileUri: String) {
        if (organizerParams.discoveryMode) {
            Analytics.sendEvent("lo_discovery_camera_result", null)
        }

        // Camera photos open with discovery true, which also sets param_remove_source; picked
        // photos pass false for both.
        openSkyEraserWithUri(photoFileUri, true, true)
        // Once a photo is handed to the editor, discoveryShown is cleared, and that value is what
        // instance state saves.
        discoveryShown = false
    }

    fun onCreateLandscapeResult(eraserResult: SkyEraserResult) {
        log("LandscapeOrganizer.EditLandscapeController", "onCreateLandscapeResult: $eraserResult")
        if (eraserResult.saved) {
            GeneralOptions.photo_landscape_made = true
            Analytics.setUserProperty("photo_landscape_made", "true")

            val landscapeId = eraserResult.landscapeId ?: error("Required value was null.")
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            // Renamed means the new id has no info yet but differs from the last edited id.
            // Example: with lastEditedLandscapeId "a" and result "b" that has no info, renamed is
            // true, so the files of "a" are deleted below.
            val renamed = landscapeInfo == null && lastEditedLandscapeId != null && lastEditedLandscapeId != landscapeId


            // With no info and no rename, debug runs throw, while other runs report through
            // analyticsAssert and return without firing createdLandscapeEvent.
            if (!renamed && landscapeInfo == null) {
                val text = "editedLandscapeId=${landscapeId}"
                if (CoreConfig.isDebug) {
                    throw RuntimeException("landscapeInfo null: $text")
                }
                analyticsAssert("landscapeInfo null", text)
                return
            }


            // Without a rename the result id itself is used, and deleteLandscapeFiles runs only if
            // that id has info.
            val oldLandscapeId = if (renamed) checkNotNull(lastEditedLandscapeId) else landscapeId
            val oldLandscapeInfo = LandscapeInfoCollection.getOrNull(oldLandscapeId)
            oldLandscapeInfo?.let { deleteLandscapeFiles(it) }
            createdLandscapeEvent.fire(LandscapeEditorResult(true, landscapeId, null))
        }
    }

    /**
     * Opens editor for recently create/edited landscape
     */
    fun reopenLastEdited() {
        openLastEditedLandscape()
    }

    fun onEditLandscape(viewItem: LandscapeItem) {
        // The last edited landscape opens through openLastEditedLandscape, which uses the same sky
        // editor screen.
        if (viewItem.landscapeId == lastEditedLandscapeId) {
            openLastEditedLandscape()
            return
        }
        openEraserActivity(viewItem.landscapeId, EditorScreen.SKY_EDITOR)
    }

    fun onEditLandscapeResult(eraserResult: SkyEraserResult) {
        log("LandscapeOrganizer.EditLandscapeController", "onEditLandscapeResult: $eraserResult")
        // A result without an id is dropped silently, even if it was saved.
        val landscapeId  = eraserResult.landscapeId ?: return
        // The first flag is true when the result id matches the landscape the organizer was opened
        // with.
        val result = LandscapeEditorResult(lastEditedLandscapeId == landscapeId, eraserResult.landscapeId)
        if (eraserResult.saved) {
            // When the opened id differs from the returned one, the opened id wins, so files are
            // looked up under the id the editor was given. Nothing is deleted when no landscape
            // was opened or restored from state.
            editedLandscapeId?.let {
                var id = landscapeId
                if (id != it) {
                    //renamed
                    log("LandscapeOrganizer.EditLandscapeController", "onEditLandscapeResult: renamed to $id")
                    id = it
                }
                val item = LandscapeInfoCollection.getOrNull(id)
                if (item != null) {
                    deleteLandscapeFiles(item)
                }
            }
            // Fired on every save, whether or not any files were found.
            editResultEvent.fire(result)
        }
    }


    /**
     * Called on photo picker activity result.
     */
    fun onPhotoSelected(uri: String) {
        if (organizerParams.discoveryMode) {
            Analytics.sendEvent("lo_discovery_photo_selected", null)
        }
        openSkyEraserWithUri(uri, discovery = false, isCameraPhoto = false)
        discoveryShown = false
    }



    fun openProperties(landscapeViewItem: LandscapeItem) {
        openEraserActivity(landscapeViewItem.landscapeId, EditorScreen.PROPERTIES)
    }

    fun onRestoreInstanceState(savedInstanceState: ParamsBundle) {
        log("LandscapeOrganizer.EditLandscapeController", "onRestoreInstanceState")
        // Restoring the id lets a result that arrives after recreation still be matched to the
        // landscape that was opened.
        editedLandscapeId = savedInstanceState.getString("extra_edited_landscape_id")

        discoveryShown = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
    }

    fun onSaveInstanceState(outState: ParamsBundle) {
        log("LandscapeOrganizer.EditLandscapeController", "onSaveInstanceState")
        // The id is written only when set; onRestoreInstanceState reads the same key.
        editedLandscapeId?.let {
            outState.putString("extra_edited_landscape_id", it)
        }
        outState.putBoolean("extra_gallery_and_camera_buttons_discovery", discoveryShown)
    }


    fun openSkyEraserWithUri(uri: String, discovery: Boolean, isCameraPhoto: Boolean) {
        log("LandscapeOrganizer.EditLandscapeController", "open sky eraser uri=$uri")
        if (organizerParams.discoveryMode) {
            Analytics.sendEvent("lo_discovery_open_photo_in_se", null)
        }
        val extra = ParamsBundle()
        extra.putBoolean("param_remove_source", discovery)
        extra.putBoolean("discovery", discovery)
        extra.putBoolean("extra_is_camera_photo", isCameraPhoto)
        val page = PageState()
        page.position = 3
        page.bundle = extra
        // The uri travels in the page title, not in the bundle.
        page.title = uri
        skyEraserRequest.fire(page)
    }

    private fun openLastEditedLandscape() {
        val landscapeId = lastEditedLandscapeId
        // Does nothing when the organizer was opened without a location id.
        if (landscapeId != null) {
            openEraserActivity(landscapeId, EditorScreen.SKY_EDITOR)
        }
    }


    private fun openEraserActivity(landscapeId: String, screen: EditorScreen) {
        log("LandscapeOrganizer.EditLandscapeController", "openEraserActivity: " + screen.id + ", landscape=" + landscapeId)
        // Recording the id here is what lets onEditLandscapeResult and the saved state know which
        // landscape the editor holds.
        editedLandscapeId = landscapeId
        val pageState = PageState()
        pageState.position = 4
        pageState.title = landscapeId
        val params = ParamsBundle()
        params.putString("EXTRA_SCREEN", screen.id)
        pageState.bundle = params
        skyEraserRequest.fire(pageState)
    }

    companion object {
    }
}
