/*
 * Configures a school bus more than twice the base width of the other cars here, whose seven kids
 * k1 to k7 each appear with an 80% chance when built. Cabin tinting lights the body and gives
 * visible kids the base tint. A tap plays applause in state 1 or an ouch otherwise, without the
 * base tap handling.
 */
package yo.nativeland.shared.town.car

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife

class SchoolBus(
    streetLife: StreetLife,
) : Car(
    streetLife = streetLife,
    symbolName = "SchoolBusSymbol",
) {
    companion object SchoolBusCompanion {
    }

    init {
        setBaseWidth(386f)
        setScale5(23.2f)
        setTargetSpeedRange(.1f, .1f)
        addHeadLight(178f, -39f)
        setHeadLightOffset(35f, 25f)
        fallbackSymbols = arrayOf(HonkSounds.instance.getHonkName(4))
        // The casts require cabin and kids to be containers, and they throw otherwise.
        val cont = ((container.getChildByName("cabin") as DisplayObjectContainer).getChildByName("kids") as DisplayObjectContainer)
        for (i in 1..7) {
            cont.getChildByName("k$i").isVisible = kotlin.random.Random.nextDouble() < 0.8
        }
    }

    override fun applyCabinTint(dob: DisplayObject) {
        dob as DisplayObjectContainer
        val body = dob.getChildByName("body")
        body.setColorTransform(lightColorTransform)
        val cont = dob.getChildByName("kids") as DisplayObjectContainer
        for (i in 1..7) {
            val kid = cont.getChildByName("k$i")
            // Hidden kids are skipped, so only those shown at build time get the base tint.
            if (!kid.isVisible) continue
            kid.setColorTransform(baseColorTransform)
        }
        body.setColorTransform(lightColorTransform)
    }

    override fun onTapped() {
        if (getState() == 1) {
            setSymbolWithScale("bus_applause", 1f)
            return
        }
        setSymbolWithScale("bus_ouch", 1f)
    }
}
