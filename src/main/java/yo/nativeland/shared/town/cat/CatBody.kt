/*
 * Builds cat armatures mirrored horizontally and tints their parts from a body/stripe color pair
 * held per instance. createArmature chooses the coloring path by armature name: the side profile
 * colors each body and limb part, and the two sitting poses color a body bone and a stripe bone.
 * Colors are applied only when an armature is created, so a palette must be chosen first.
 */
package yo.nativeland.shared.town.cat

import rs.core.random.requireRandomElement
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.parts.creature.CreatureBody

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : CreatureBody(cat, armatureFactory) {

    /**
     * Both colors stay 0 until a palette is chosen; a stripe color of 0 is not -1, so stripes are
     * shown in that case.
     */
    private var bodyColor = 0
    private var stripeColor = 0

    /**
     * Paints the parts of the profile armature.
     */
    private fun colorParts(a: Armature) {
        colorPart(a, "Head")
        colorPart(a, "Body")
        colorPart(a, "Tail")
        colorPart(a, "L11")
        colorPart(a, "L12")
        colorPart(a, "L13")
        colorPart(a, "L14")
        colorPart(a, "L21")
        colorPart(a, "L22")
        colorPart(a, "L23")
        colorPart(a, "L24")
        colorPart(a, "L31")
        colorPart(a, "L32")
        colorPart(a, "L33")
        colorPart(a, "L41")
        colorPart(a, "L42")
        colorPart(a, "L43")
    }

    /**
     * A container part tints its "body" child if there is one, else the container itself, and
     * hides its "stripe" child when stripeColor is -1. A plain display object is tinted as a
     * whole.
     */
    private fun colorPart(a: Armature, partName: String) {
        val displayObject = a.getBone(partName).slotDisplay as DisplayObject
        if (displayObject is DisplayObjectContainer) {
            val container = displayObject

            val body = container.getChildByNameOrNull("body")
            val partLayer = body ?: displayObject

            val stripe = container.getChildByNameOrNull("stripe")
            if (stripe != null) {
                stripe.isVisible = stripeColor != -1
                if (stripe.isVisible) {
                    stripe.color = stripeColor
                }

            }
            partLayer.color = bodyColor
            return
        }
        displayObject.color = bodyColor

    }

    private fun colorStripe(a: Armature) {
        val body = a.getBone("body").slotDisplay as DisplayObject
        val stripeBone = a.getBone("stripe")
        val stripe = stripeBone.slotDisplay as DisplayObject
        body.color = bodyColor

        // Visibility is toggled on the stripe bone, while the color goes on its slot display.
        stripeBone.isVisible = stripeColor != -1
        if (stripeBone.isVisible) {
            stripe.color = stripeColor
        }
    }

    override fun createArmature(name: String): Armature {
        val a = armatureFactory.getArmature(name)
        val display = a.display
        // Negating scaleX mirrors the armature. Names other than these three are returned
        // uncolored.
        display.scaleX = display.scaleX * -1
        when (name) {
            "Profile" -> colorParts(a)
            "SitUp", "SitDown" -> colorStripe(a)
        }
        return a
    }

    fun pickRandomPalette() {
        val pair = requireRandomElement(palettes)
        bodyColor = pair.bodyColor
        stripeColor = pair.stripeColor
    }

    /**
     * index must fall within the five palettes, 0..4.
     */
    fun setPalette(index: Int) {
        val pair = palettes[index]
        bodyColor = pair.bodyColor
        stripeColor = pair.stripeColor
    }

    companion object {
        private var nextBaseId = 0
        private val baseId: Int
        @JvmField
        val secondId: Int
        private val thirdId: Int
        private val fourthId: Int
        @JvmField
        val fifthId: Int

        /**
         * Because nextBaseId starts at 0, this gives ids 0 through 4 and leaves nextBaseId at 5.
         */
        init {
            baseId = nextBaseId
            secondId = baseId + 1
            thirdId = baseId + 2
            fourthId = baseId + 3
            nextBaseId = baseId + 5
            fifthId = baseId + 4
        }

        /**
         * The last two pairs use the default stripe of -1, so cats with those palettes show no
         * stripes.
         */
        private val palettesLazy = lazy {
            arrayOf(
                    ColorPair(0xD59A56, 0xC9772D),
                    ColorPair(0x8A8A8A, 0x707070),
                    ColorPair(0xDDDDDD, 0xAAAAAA),
                    ColorPair(0xeeeeee),
                    ColorPair(0x303030)
            )
        }

        private val palettes: Array<ColorPair> by palettesLazy
    }
}
