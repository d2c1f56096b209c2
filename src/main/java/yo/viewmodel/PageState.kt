/*
 * Page position, optional bundle and title.
 */
package yo.viewmodel

import rs.core.util.ParamsBundle

class PageState(
    @JvmField var position: Int = 0,
    @JvmField var bundle: ParamsBundle? = null
) {
    @JvmField
    var title: String? = null

    /**
     * The copy shares the same bundle object rather than a duplicate.
     */
    fun copy() : PageState {
        val copy = PageState()
        copy.position = position
        copy.bundle = bundle
        copy.title = title
        return copy
    }
}
