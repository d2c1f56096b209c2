package yo.nativeland.village.chicken

import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.nativeland.village.VillageLandscape

/**
 * The landscape cast runs at construction, so a Chicken built outside a VillageLandscape throws
 * right away.
 */
class Chicken(arena: ArenaLandscape) : ArenaActor(arena) {
    var rooster = false

    private val landscape = landscapeView.landscape as VillageLandscape

    init {
        name = "chicken"
        skeletonName = "chicken"
        atlasFolder = "chicken"
        setAtlasPages(arrayOf("chicken.skel"))
        setBoundsAnimation("walk")
        flipState = 1
        scale = 0.1f
        isInteractive = false
        turnRate = 1f
        walkSpeed = 45f
        runSpeed = 300f
        strafeSpeed = 1f
        backSpeed = 1f
        rawSpeed = 1f
    }

    override fun doLoaded() {
        // This runs once on load, so a later change to the arena's backgroundColor does not reach
        // the "circle" attachment.
        spineObject.setAttachmentColor("circle", arena.backgroundColor)
    }
}
