/*
 * Sets up the non-interactive migratory_flock actor from the migratory_birds skeleton at scale
 * 0.4, shows it once loaded, and recomputes its bounds on every real skin change. scaleWeights
 * holds the skin names that spawning draws from, weighted from 1.0 for "3" down to 0.05 for "all".
 */
package yo.nativeland.village.migratoryBirds

import rs.core.random.WeightedRandom
import yo.lib.mp.gl.landscape.arena.ArenaActor

class Flock(part: MigratoryBirdsController): ArenaActor(part.getArena()) {
    init {
        name = "migratory_flock"
        isInteractive = false
        skeletonName = "migratory_birds"
        atlasFolder = skeletonName
        setAtlasPages(arrayOf("migratory_birds.skel"))
        scale = .4f
        setBoundsAnimation("loop")
        scale = .4f
    }

    override fun doLoaded() {
        isVisible = true
    }

    override fun setSkin(s: String?) {
        if (super.getSkin() == s) return
        super.setSkin(s)
        bounds.copyFrom(computeBounds())
    }

    companion object {
        val scaleWeights = WeightedRandom(
            1.0f to "3",
            0.7f to "5",
            0.5f to "7",
            0.2f to "12",
            0.2f to "15",
            0.1f to "18",
            0.05f to "all"
        )
    }
}
