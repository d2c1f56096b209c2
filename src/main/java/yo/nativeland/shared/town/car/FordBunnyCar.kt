/*
 * Draws a car that carries three eggs linked to the egg-hunt model. Each target speed init gives
 * the eggs new random colors. The eggs show on stage only while they are unfound, and a tap marks
 * all three found and hides them. Model eggs pair by position with the children egg1 to egg3 under
 * "body", so both sides must stay at three.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.model.landscape.eggHunt.Egg
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.nativeland.shared.town.street.StreetLife
import kotlin.random.Random

class FordBunnyCar(streetLife: StreetLife) : Car(streetLife, "FordBunnySymbol") {
    companion object {
        private val eggColors = intArrayOf(0x4E9AC6, 0x5674E3, 0x9F6BA4, 0x73B56A, 0x53984F, 0xFF8468, 0xBB5752, 0xCA8FB4)
    }

    /**
     * List of eggs for easter egg hunt event.
     */
    private val eggs: Array<Egg>


    init {
        setBaseWidth(140f)
        setScale5(14.1f)
        addHeadLight(61f, -35f)
        colorLayer1Index = RandomUtils.randomElement(CarColors.bodyColors)
        symbolNames = arrayOf("entertainer-01", "entertainer-02", "entertainer-03")
        val model: EggHuntModel = context.eggHuntModel
        // Model eggs 8, 9 and 10 map to display children egg1, egg2 and egg3 in that order.
        eggs = arrayOf<Egg>(model.getEgg(8), model.getEgg(9), model.getEgg(10))
    }

    private fun setEggsVisible(b: Boolean) {
        for (i in 0..2) {
            val body = container.getChildByName("body") as DisplayObjectContainer
            val egg = body.getChildByName("egg" + (i + 1)) as DisplayObjectContainer
            egg.isVisible = b
        }
    }

    override fun initTargetSpeed() {
        super.initTargetSpeed()
        for (i in 0..2) {
            var color = RandomUtils.randomElement(eggColors)
            val roll = Random.nextDouble()
            // About one time in ten the palette pick is replaced by a fixed shell color. A second
            // independent roll, also one in ten, moves the shell color onto the spots and gives
            // the shell a fixed color.
            if (roll < 0.1) color = 14664192
            val spotsColor: Int
            if (Random.nextDouble() < 0.1) {
                spotsColor = color
                color = 16777215
            } else spotsColor = 15658734


            val body = container.getChildByName("body") as DisplayObjectContainer
            val egg: DisplayObjectContainer = body.getChildByName("egg" + (i + 1)) as DisplayObjectContainer
            egg.getChildByName("colorLayer").setColorLight(color)
            egg.getChildByName("spots").color = spotsColor
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Only the first egg is checked, since doTap sets all three flags together.
        setEggsVisible(!eggs[0].isFound)
    }

    override fun doTap(e: TouchEvent) {
        super.doTap(e)
        for (i in eggs.indices) {
            eggs[i].isFound = true
        }
        setEggsVisible(false)
    }
}
