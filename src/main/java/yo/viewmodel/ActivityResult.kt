package yo.viewmodel

import rs.core.util.ParamsBundle

/**
 * What an opened screen hands back to a view model: the request code it was opened with, its
 * result code (10 done, 11 cancelled), the result's uri and its extras.
 */
class ActivityResult(@JvmField val requestCode: Int, @JvmField val resultCode: Int) {
    @JvmField
    var data: String? = null

    var params = ParamsBundle()
}
