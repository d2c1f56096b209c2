package yo.lib.mp.gl.ui

/**
 * The screen's landscape preview: pendingRefresh is true while a landscape shown on trial waits
 * for the preview panel's Select or Cancel.
 */
class LandscapePreviewModel {
    var pendingRefresh = false
}
