/*
 * Pairs a result code with a parameter bundle and an optional URI.
 */
package yo.viewmodel

import rs.core.util.ParamsBundle

data class ActivityResultData(
    val code: Int,
    var bundle: ParamsBundle = ParamsBundle(),
    val uri: String? = null
)
