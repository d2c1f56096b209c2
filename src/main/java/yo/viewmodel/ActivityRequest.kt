package yo.viewmodel

import rs.core.util.ParamsBundle

/**
 * A screen that a view model asks its fragment to open for a result: the request code (which
 * also says which screen), the uri it opens and its extras.
 */
class ActivityRequest(@JvmField val requestCode: Int) {
    @JvmField
    var uri: String? = null

    @JvmField
    var params: ParamsBundle? = null
}
