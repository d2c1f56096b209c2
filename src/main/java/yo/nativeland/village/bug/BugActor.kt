/*
 * Defines the non-interactive spine actor that BugSpawner adds to the village arena. It is set up
 * from the "bug" skeleton at 0.05 scale with fly_loop bounds, and becomes visible when doLoaded
 * runs.
 */
package yo.nativeland.village.bug

import yo.lib.mp.gl.landscape.arena.ArenaActor

class BugActor(private val villagePart: BugSpawner) : ArenaActor(villagePart.villageArena) {
    private var type = BugType.MELOLONTHA

    init {
        name = "bug"
        isInteractive = false

        skeletonName = "bug"
        atlasFolder = skeletonName
        setAtlasPages(arrayOf("bug.skel"))
        scale = 0.05f
        setBoundsAnimation("fly_loop")
    }

    override fun doLoaded() {
        isVisible = true
    }

    enum class BugType {
        MELOLONTHA
    }

    companion object {
    }
}
