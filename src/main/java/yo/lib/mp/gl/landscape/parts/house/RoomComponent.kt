package yo.lib.mp.gl.landscape.parts.house

abstract class RoomComponent(val room: Room) {
    var activated: Boolean = false
        private set
    protected var visible: Boolean = false
    /**
     * Set only by updateColors; reading them before the first call throws.
     */
    protected lateinit var colorTransform: FloatArray
    protected lateinit var airColorTransform: FloatArray

    open fun load() {
    }

    open fun unload() {
    }

    open fun activate() {
        this.activated = true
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
