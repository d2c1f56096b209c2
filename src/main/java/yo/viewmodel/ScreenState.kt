/*
 * Position within a total, plus title and subtitle; the bundle lives in an internal result whose
 * code is set to the total.
 */
package yo.viewmodel

import rs.core.util.ParamsBundle

class ScreenState(@JvmField var position : Int, @JvmField var total : Int) {
    @JvmField
    var title: String? = null

    @JvmField var subtitle: String? = null

    private var result = ActivityResultData(total)

    // Backed by the bundle of the held result data
    var bundle: ParamsBundle
        get() = result.bundle
        set(value) {
            result.bundle = value
        }

    fun copy() : ScreenState {
        // The new state builds its own result, then points at the same bundle object.
        val screenState = ScreenState(position, total)
        screenState.title = title
        screenState.subtitle = subtitle
        screenState.bundle = bundle
        return screenState
    }

    /**
     * Leaves this state unchanged.
     */
    fun withPosition(value: Int): ScreenState {
        val screenState = copy()
        screenState.position = value
        return screenState
    }
}
