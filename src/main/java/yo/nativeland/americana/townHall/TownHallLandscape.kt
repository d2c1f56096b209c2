/*
 * Sets up the town hall house landscape at parallax distance 310, which the smoke, both garlands
 * and the clock reuse so that they move with the building. The decorations are added once, in the
 * constructor. onRoomsReset then rebuilds the rooms through the inherited factory: room windows
 * with handlers, a night window in w1, and the two doors in room w14.
 */
package yo.nativeland.americana.townHall

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.parts.FireSmokePart
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.house.NightWindowPart
import yo.nativeland.shared.town.clock.ClockLandscapePart
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.house.HouseRoot

class TownHallLandscape(
    path: String,
) : HouseRoot(path, 310f) {

    /**
     * door1 and door2 are assigned only in onRoomsReset, so reading either one before that call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        FireSmokePart.spawn(this, 228f, 6f, 310f)

        val garlandStatic = GarlandPart("garlandStatic")
        garlandStatic.setParallaxDistance(310f)
        garlandStatic.setStyle(2)
        add(garlandStatic)

        val garland = GarlandPart("garland")
        garland.setParallaxDistance(310f)
        garland.setStyle(4)
        garland.flickerOverride = 0.5f
        add(garland)

        val clock = ClockLandscapePart("clock", 310f)
        add(clock)
    }

    override fun onRoomsReset() {
        val fa = factory
        fa.createRoom("w1").let {
            val nightLight = NightWindowPart(it, "w2")
            it.addChild(nightLight)
        }

        fa.createRoom("w3")
        fa.createRoom2("w4")

        // createWindowWithHandler attaches windows to the room it is given, so w7 ends up with two
        // windows, w8 and w9.
        val w5 = fa.createRoom2("w5")
        fa.createWindowWithHandler(w5, "w6")

        val w7 = fa.createRoom2("w7")
        fa.createWindowWithHandler(w7, "w8")
        fa.createWindowWithHandler(w7, "w9")

        val w10 = fa.createRoom2("w10")
        fa.createWindowWithHandler(w10, "w11")

        val w12 = fa.createRoom2("w12")
        fa.createWindowWithHandler(w12, "w13")

        val w14 = fa.createRoom2("w14")
        // Both doors share this unscaled y baseline, and each coordinate is multiplied by
        // getVectorScale(). At scale 2, door1's enter point becomes (1104, 2060).
        val y = 1030f
        door1 = Door(w14, "door1")
        door1.apply {
            nightSoundName = "door_open-02"
            daySoundName = "door_close-01"
            enterScreenPoint = Point2(552 * getVectorScale(), y * getVectorScale())
            doorWidth = 8
            mainDoorPart.setMode(2)
            w14.addChild(this)
        }
        door2 = Door(w14, "door2")
        door2.apply {
            nightSoundName = "door_open-02"
            daySoundName = "door_close-01"
            enterScreenPoint = Point2(594 * getVectorScale(), y * getVectorScale())
            doorWidth = 4
            // door2 differs from door1 only in its narrower width of 4 and a maxAngle of 120.
            mainDoorPart.maxAngle = 120f
            mainDoorPart.setMode(2)
            w14.addChild(this)
        }
        val w15 = fa.createRoom2("w15")
        fa.createWindowWithHandler(w15, "w16")
    }
}
