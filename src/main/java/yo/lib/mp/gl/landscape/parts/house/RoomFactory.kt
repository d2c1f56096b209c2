package yo.lib.mp.gl.landscape.parts.house

open class RoomFactory(private val house: HouseRooms) {
    fun createRoom(name: String?): Room {
        return createNamedRoom(name)
    }

    fun createNamedRoom(name: String?): Room {
        val room = createDefaultRoom()
        room.name = name
        if (name != null) {
            // A null name gives a room with no window part.
            room.addChild(NightWindowPart(room, name))
        }

        return room
    }

    fun createDefaultRoom(): Room {
        val room = Room(this.house, 1)
        // 60% chance of being on, toggled on a random delay drawn from 1.5E6 timer units.
        room.light.setChance(0.6f, 1.5E6f.toLong())
        return room
    }

    /** The house's room named [name], made and added to the house when it has none. */
    fun getRoom(name: String): Room =
        house.rooms.firstOrNull { it.name == name } ?: createNamedRoom(name)

    /** Adds the window room [name] to the house (see [getRoom]). */
    fun add(name: String): Room = getRoom(name)

    /** Takes the room named [name] out of the house. */
    fun removeRoom(name: String) {
        house.rooms.removeAll { it.name == name }
    }

    companion object
}
