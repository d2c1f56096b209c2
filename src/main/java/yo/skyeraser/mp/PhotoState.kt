package yo.skyeraser.mp

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * What opening a photo or a landscape file gave: whether it worked, the photo's uri and the
 * landscape that holds it. The sky eraser screen starts from it.
 */
class PhotoState {
    var ok = false
    var uri: Uri? = null
    var landscape: LandscapeInfo? = null
    var fromCamera = false
    var isNew = false
    var rotation = 0
    var requiresMask = false
    var isLandscape = false
    var resultCode = 0
    var needsManifest = true
    var isContentUri = false
}
