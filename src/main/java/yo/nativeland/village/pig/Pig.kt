/*
 * Sets up a village animal as the pig, with its skeleton, atlas, "walk_1" bounds animation, flip
 * state and scale; once loaded it plays with all tracks cleared and the skeleton in setup pose.
 */
package yo.nativeland.village.pig

import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.nativeland.village.animal.VillageAnimal

class Pig(arena: ArenaLandscape) : VillageAnimal(arena) {

    init {
        name = "pig"
        skeletonName = "pig"
        atlasFolder = "pig"
        setAtlasPages(arrayOf("pig.skel"))
        setBoundsAnimation("walk_1")
        flipState = 2
        scale = 0.78124994f
    }

    override fun doLoaded() {
        spineObject.setPlaying(true)
        val state = spineObject.state
        state.clearTracks()
        state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
    }

    companion object
}
