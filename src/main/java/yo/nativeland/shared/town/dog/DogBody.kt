/*
 * A dog body that picks once from a two-entry palette and tints a fixed set of bones in the
 * mirrored "Profile" armature with that pick; other armatures are only mirrored.
 */
package yo.nativeland.shared.town.dog

import rs.core.random.requireRandomElement
import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.parts.creature.CreatureBody

class DogBody(dog: Dog, armatureFactory: ArmatureFactory) : CreatureBody(dog, armatureFactory) {
    /**
     * -1 means no pick yet; chooseColor replaces it only once, so later calls keep the first pick.
     */
    var colorIndex = -1

    fun chooseColor() {
        if (colorIndex == -1) {
            colorIndex = palettes.requireRandomElement().variant
        }
    }

    private fun applyLightColor(a: Armature) {
        applyLightColorTo(a, "BodyAll")
        applyLightColorTo(a, "L11")
        applyLightColorTo(a, "L12")
        applyLightColorTo(a, "L13")
        applyLightColorTo(a, "L21")
        applyLightColorTo(a, "L22")
        applyLightColorTo(a, "L23")
        applyLightColorTo(a, "L31")
        applyLightColorTo(a, "L32")
        applyLightColorTo(a, "L33")
        applyLightColorTo(a, "L41")
        applyLightColorTo(a, "L42")
        applyLightColorTo(a, "L43")
    }

    /**
     * Each listed bone needs a slot display, otherwise the !! throws.
     */
    private fun applyLightColorTo(a: Armature, boneName: String) {
        val bone = a.getBone(boneName)
        val mc = (bone.slotDisplay as DisplayObject?)!!
        mc.setColorLight(colorIndex)
    }

    override fun createArmature(name: String): Armature {
        val a = armatureFactory.getArmature(name)
        val mc = a.display
        // Mirror the armature horizontally
        mc.scaleX *= -1f
        // Only Profile is tinted, using whatever colorIndex holds when the armature is created,
        // which is -1 if chooseColor has not run yet.
        if (name == "Profile") {
            this.applyLightColor(a)
        }
        return a
    }

    companion object {
        private var instanceCounter = 0
        private val baseIndex = instanceCounter++
        private val pairIndex = instanceCounter++
        private val palettes by lazy {
            createPalettes()
        }

        private fun createPalettes(): Array<DogVariant> {
            val list = ArrayList<DogVariant>()
            list.add(DogVariant(0xeeeeee))
            list.add(DogVariant(0x303030))
            return list.toTypedArray()
        }
    }
}
