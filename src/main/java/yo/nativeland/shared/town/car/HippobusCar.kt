/*
 * Draws a bus that picks its two color layers at construction and, when flowered is set before it
 * is added, decorates itself with four or five random flower sprites. doAdded fills the flowers
 * list and adds each sprite as a child. updateColorTransform then gives every stored flower the
 * base color transform. While flowered, onTapped plays a random "hippi-" clip instead of the base
 * tap behavior.
 */
package yo.nativeland.shared.town.car

import rs.core.random.RandomUtils
import rs.core.util.StringUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.nativeland.shared.sound.HonkSounds
import yo.nativeland.shared.town.street.StreetLife
import kotlin.math.PI
import kotlin.random.Random

class HippobusCar(streetLife: StreetLife) : Car(streetLife, "HippobusSymbol") {
    /**
     * One flower slot: position in unscaled vector units plus a uniform scale.
     */
    private class Placement(val x: Float, val y: Float, val scale: Float)

    companion object {


        private val baseColors = intArrayOf(
            0xE3D1C0,
            0xD3BFA1,
            0x98CCE7,
            0x98CDB2
        )

        private val accentColors = intArrayOf(
            0x5AE3FC,
            0x6991BE,
            0x98CCE7,
            0xFC8482,
            0xE95C5C,
            0x95CD69,
            0xF5CE92
        )

        private val petalColors = intArrayOf(
            0xA0DBEE,
            0xA0DBEE,
            0xC0BFDF,
            0xFCC825,
            0xF0C3C3,
            0xFCE025
        )

        private val centerColors = intArrayOf(
            0xC0BFDF,
            0xFFF9C6,
            0xFCC825,
            0xA0DBEE,
            0xF0C3C3,
            0xFFE92C,
            0xCEEAE7,
            0xffffff,
            0xffffff
        )

        /**
         * In doAdded, x and y are multiplied by landscapeVectorScale times 0.85, while scale is
         * used unchanged.
         */
        private val flowerPlacements = arrayOf(
            Placement(-44f, -37f, 0.75f),
            Placement(-12f, -35f, 1.0f),
            Placement(19f, -34f, 0.65f),
            Placement(48f, -41f, 0.65f),
            Placement(72f, -31f, 0.57f)
        )

        private val flowerNames = arrayOf("HippoFlower", "HippoPacific", "HippoHeart")

        /**
         * These weights pair with flowerNames by index, so the first name is picked ten times as
         * often as either other one, about 1/1.2 ≈ 83% of the time.
         */
        private val flowerWeights = floatArrayOf(1f, 0.1f, 0.1f)
    }

    var flowered = false
    private var flowers: ArrayList<DisplayObject>? = null

    init {
        setBaseWidth(183f)
        addHeadLight(87f, -33f)
        // About 80% of buses get a fixed main color with a random accent. The rest use one base
        // color on both layers.
        if (Random.nextDouble() < 0.8) {
            colorLayer1Index = 14997960
            colorLayer2Index = RandomUtils.randomElement(accentColors)
        } else {
            colorLayer1Index = RandomUtils.randomElement(baseColors)
            colorLayer2Index = this.colorLayer1Index
        }
        fallbackSymbols = HonkSounds.instance.honkNames
    }

    override fun doAdded() {
        super.doAdded()
        // flowered must be set before the bus is added. Otherwise flowers stays null and no
        // decoration is created.
        if (!this.flowered) return
        val scale = landscapeVectorScale * 0.85f
        flowers = ArrayList()
        for (i in flowerPlacements.indices) {
            // The fifth slot is dropped with probability 0.2, so about 80% of flowered buses carry
            // five flowers and the rest four.
            if (i == 4 && Random.nextDouble() < 0.2) continue
            val placement = flowerPlacements[i]
            val index = RandomUtils.weightedIndex(flowerWeights)
            val name = flowerNames[index]
            val flower: DisplayObject = streetLife.actorsSpriteTree.getDisplayObject(name)
            flower.x = placement.x * scale
            flower.y = placement.y * scale
            flower.scaleX = placement.scale
            flower.scaleY = placement.scale
            // Indices 1 and 2 only get a random tilt between the two bounds. Index 0 is treated as
            // a container: its color1, color2 and color3 children are recolored, with color3
            // taking a center color half the time, and it gets a full random turn.
            when (index) {
                1, 2 -> flower.rotation = RandomUtils.interpolate(
                    -1.0471976f,
                    1.0471976f
                )

                else -> {
                    val content = flower as DisplayObjectContainer
                    content.getChildByName("color1").setColorLight(RandomUtils.randomElement(petalColors))
                    content.getChildByName("color2").setColorLight(RandomUtils.randomElement(centerColors))
                    (content.getChildByName("color3"))
                        .setColorLight(if (Random.nextDouble() < 0.5) RandomUtils.randomElement(centerColors) else 16777215)
                    // Turns a random angle in [0, 360) degrees into radians. For example, a roll
                    // of 0.25 gives 90 degrees, about 1.571.
                    content.rotation = (Random.nextDouble() * 360 * PI / 180f).toFloat()
                }
            }
            checkNotNull(flowers).add(flower)
            this.addChild(flower)
        }
    }

    override fun onTapped() {
        if (this.flowered) {
            playSound(
                "hippi-" + StringUtil.formatInt(
                    RandomUtils.randomIntIn(
                        1,
                        4
                    )
                ),
                1.0f
            )
        } else super.onTapped()
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        // flowers stays null unless doAdded ran with flowered set, so undecorated buses skip this
        // loop.
        if (flowers != null) {
            for (flower in flowers!!) {
                flower.setColorTransform(baseColorTransform)
            }
        }
    }
}
