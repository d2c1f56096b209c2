/*
 * Defines the spine actor for butterflies, moths and fireflies spawned by ButterflySpawner.
 * Construction loads the butterfly skeleton with the white skin, at a scale of 0.04 for fireflies
 * and 0.09 otherwise. applySkin then chooses the skin from the type, drawing daytime butterflies
 * from a weighted list. Fireflies override the color transform: the whole object gets the light
 * variant, and the listed body slots get the plain one.
 */
package yo.nativeland.village.butterfly

import rs.core.random.WeightedRandom
import rs.lib.mp.color.ColorUtil
import yo.lib.mp.gl.landscape.arena.ArenaActor

class ButterflyActor(part: ButterflySpawner, type: ButterflyType) : ArenaActor(part.villageArena) {
    var type: ButterflyType = type
        private set

    override fun doLoaded() {
        isVisible = true
    }

    /** A new butterfly starts anywhere across the viewport, facing either way. */
    fun placeRandomly() = randomizePosition()

    override fun updateColorTransform() {
        if (type == ButterflyType.FIREFLY) {
            // Light strength follows depth: worldZ divided by the projector zoom.
            val scale = worldZ / landscapeView.projector.zoom
            var transform = spineObject.requestColorTransform()
            context.findColorTransform(transform, scale, "light")
            spineObject.setColorTransform(transform)
            spineObject.applyColorTransform()
            // These slots then receive the transform found without the light key, which replaces
            // the light version for them.
            val slots = arrayOf("body2", "head", "wing_1_up", "wing_1_up2", "wing_1", "wing_2", "us_3", "us_4")
            transform = ColorUtil.createColorTransform()
            context.findColorTransform(transform, scale)
            for (name in slots) spineObject.setSlotColorTransform(name, transform)
            return
        }
        super.updateColorTransform()
    }

    fun applySkin() {
        val skeleton = spineObject.skeleton
        val skin = when (type) {
            ButterflyType.MOTH -> "moth"
            ButterflyType.FIREFLY -> "firefly"
            else -> {
                val items = arrayOf(
                    1f to "kapustniza",
                    0.3f to "krapivniza",
                    0.2f to "white",
                    0.2f to "yellow",
                    0.1f to "blue",
                    0.05f to "morfa"
                )
                // Weights are relative to one another; for example, kapustniza carries 20 times
                // the weight of morfa.
                WeightedRandom(*items).next() as String
            }
        }
        skeleton.setSkin(skin)
    }

    init {
        name = "butterfly"
        autodispose = true
        isInteractive = false

        skeletonName = "butterfly"
        atlasFolder = skeletonName
        setAtlasPages(arrayOf("butterfly.skel"))
        scale = 0.09f
        setBoundsAnimation("fly_loop")
        setDefaultSkin("white")
        spineObject.skeleton.setSkin("white")
        // This later assignment wins, replacing the 0.09 set above with the scale for the type.
        scale = if (type == ButterflyType.FIREFLY) 0.04f else 0.09f
    }

    enum class ButterflyType {
        BUTTERFLY,
        MOTH,
        FIREFLY
    }

    companion object {
    }
}
