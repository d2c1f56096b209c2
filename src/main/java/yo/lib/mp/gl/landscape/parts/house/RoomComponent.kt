package yo.lib.mp.gl.landscape.parts.house

import rs.lib.mp.color.ColorUtil

abstract class RoomComponent(val room: Room) {
    var isDisposed: Boolean = false
        private set
    protected var visible: Boolean = false
    /**
     * The house's tints, given by updateColors; plain until the house hands over its first ones,
     * right after its rooms load (a window that loads shows itself before that).
     */
    protected var colorTransform: FloatArray = ColorUtil.createColorTransform()
    protected var airColorTransform: FloatArray = ColorUtil.createColorTransform()

    open fun load() {
    }

    open fun unload() {
    }

    open fun dispose() {
        this.isDisposed = true
    }

    protected open fun onVisibilityChanged(visible: Boolean) {
    }

    /**
     * visible starts false, so an initial setVisible2(false) does not call onVisibilityChanged.
     */
    fun setVisible2(value: Boolean) {
        if (visible == value) {
            return
        }

        visible = value
        onVisibilityChanged(value)
    }

    fun updateColors(ct: FloatArray, airCt: FloatArray) {
        this.colorTransform = ct
        this.airColorTransform = airCt
        refresh()
    }

    protected abstract fun refresh()

    val house: HouseRooms
        get() = room.house
}
