package yo.nativeland.village.dragonfly

import rs.core.random.WeightedRandom
import yo.lib.mp.gl.landscape.arena.ArenaActor

/**
 * Renders and animates the dragonfly sprite, including its looping fly track
 * and randomized skin selection.
 *
 * @param part owning dragonfly part instance
 */
class DragonflyActor(private val part: DragonflyPart) : ArenaActor(part.village) {
    init {
        name = "dragonfly"
        isInteractive = false
        skeletonName = "dragonfly"
        atlasFolder = skeletonName
        setAtlasPages(arrayOf("dragonfly.skel"))
        // Skins are weighted; the weights total 1.6.
        scale = .15f

        /* Skeleton is preinitialized with default skin. */
        spineObject.skeleton.setSkin("black")
    }

    /**
     * Starts track 1 looping.
     */
    private fun startTrack() {
        // Uses track 1, so it runs alongside the trail commands, which use track 0.
        setAnimation(1, "tracks/fly", true)
    }

    /**
     * Stops track 1.
     */
    private fun stopTrack() {
        stopAnimation(1)
    }

    /**
     * Chooses a new weighted random dragonfly skin.
     */
    fun randomizeSkin() {
        // With a total weight of 1.6, black comes out 44% of the time, blue and green about 19%
        // each, red 12.5%, and yellow about 6%.
        spineObject.skeleton.setSkin(
            WeightedRandom(
                *arrayOf(
                    0.7f to "black",
                    0.3f to "blue",
                    0.3f to "green",
                    0.2f to "red",
                    0.1f to "yellow"
                )
            ).next() as String)

    }

    override fun doLoaded() {
        isVisible = true
    }

    override fun onAfterShow() {
        // Looping starts only after the actor is shown.
        startTrack()
    }

    override fun doDispose() {
        super.doDispose()
        stopTrack()
    }
}
