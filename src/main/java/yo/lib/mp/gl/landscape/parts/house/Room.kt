/*
 * Groups one room's window components with that room's RoomLight and passes load, unload, dispose,
 * visibility and tint calls down to every child in order.
 */
package yo.lib.mp.gl.landscape.parts.house

class Room(val house: HouseRooms, val type: Int) {
    var isDisposed = false
        private set
    var name: String? = null

    private var visible = false
    private val children = ArrayList<RoomComponent>()
    var wakeTime = Float.NaN
    var sleepTime = Float.NaN
    val light = RoomLight(this)

    init {
        // Registering in the constructor puts every Room in its house's list as soon as it exists,
        // with the house's visibility.
        house.addRoom(this)
    }

    fun addChild(child: RoomComponent) {
        // Children start with the room's current visibility; setVisible later forwards only real
        // changes.
        child.setVisible2(visible)
        children.add(child)
    }

    fun loadChildren() {
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].load()
            ++i
        }
    }

    fun unloadChildren() {
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].unload()
            ++i
        }
    }

    fun disposeChildren() {
        // Set before the children are disposed; RoomLight stops scheduling toggles once the room is
        // disposed.
        isDisposed = true

        var i = 0
        val n = children.size
        while (i < n) {
            children[i].dispose()
            ++i
        }
    }

    fun setVisible(value: Boolean) {
        if (this.visible == value) {
            return
        }

        this.visible = value
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].setVisible2(value)
            ++i
        }
    }

    fun updateColors(ct: FloatArray, airCt: FloatArray) {
        // The light is re-evaluated first, against the house's lightLevel, and only then do the
        // children refresh with the new tints.
        this.light.update()

        var i = 0
        val n = children.size
        while (i < n) {
            children[i].updateColors(ct, airCt)
            ++i
        }
    }

    override fun toString(): String {
        return name ?: "[Room]"
    }

    companion object
}
