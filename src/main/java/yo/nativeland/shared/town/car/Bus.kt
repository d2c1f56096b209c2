/*
 * Bus car with a wide body, a fixed 0.1 target speed, its own headlight placement and a honk
 * fallback sound. Unless marked simplified before onInit runs, it hides the second-variant body,
 * overlay, roof and cabin parts, and a tap plays applause when standing or an "ouch" when driving.
 */
package yo.nativeland.shared.town.car

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class Bus(streetLife: StreetLife) : Car(streetLife, "BusSymbol") {
    private var simplified = false

    init {
        // 125 * 3 + 5 gives a base width of 380.
        setBaseWidth(125f * 3f + 5f)
        setScale5(23.2f)
        setTargetSpeedRange(0.1f, 0.1f)
        addHeadLight(63f * 3.0f, -32f)
        setHeadLightOffset(35f, 25f)
        // Index 4 of the honk list is the only fallback symbol for a bus.
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(4))
    }

    /**
     * Read only in onInit, so a change after initialisation has no effect on which parts are
     * shown.
     */
    fun setSimplified(value: Boolean) {
        simplified = value
    }

    override fun onInit() {
        // A simplified bus keeps every child visible and skips the name lookups, which would
        // otherwise require body and cabin containers with those children.
        if (simplified) {
            return
        }
        val body = container.getChildByName("body") as DisplayObjectContainer
        body.getChildByName("body2").isVisible = false
        body.getChildByName("backOverlay2").isVisible = false
        body.getChildByName("roof2").isVisible = false

        val cabin = container.getChildByName("cabin") as DisplayObjectContainer
        val cabin2 = cabin.getChildByName("cabin2")
        cabin2.isVisible = false
    }

    override fun onTapped() {
        // State 1 is standing.
        if (getState() == 1) {
            playSound("bus_applause", 1f)
            return
        }
        playSound("bus_ouch", 1f)
    }
}
