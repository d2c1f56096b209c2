package yo.nativeland.shared.town.waitarea

/**
 * Debug switch of the wait areas: while it is on, each new area shows a pin over its stretch.
 */
object WaitAreaState {
    @JvmField
    var showPins = false

    fun isWaiting(): Boolean = showPins
}
