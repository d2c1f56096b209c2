/*
 * A test setup that places the cat on the bench at x 0 with walk activity and no transition
 * inertia. It then runs a wander script that ends with an exit-offscreen script; its think step
 * does nothing.
 */
package yo.nativeland.village.cat

import yo.nativeland.village.map.VillageLevel
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.map.VillageMap

class CatTestScene() : CatBase("cat_test") {

    override fun onThinkStep() {}


    override fun onEnterHook() {
        allowPause = true
        cmdTransition.inertia = SkeletonActor.InertiaMode.NO_INERTIA
        cat.clearAllTracks()
        cat.level = VillageLevel.LevelId.BENCH
        cat.worldX = 0f
        level = 2
        cat.activityType = "walk"
        val catActor = cat
        val wanderScript = CatWanderScript()
        wanderScript.addScript(AnimalWalker.ExitOffscreenScript())
        catActor.runScript(wanderScript)
    }
}
