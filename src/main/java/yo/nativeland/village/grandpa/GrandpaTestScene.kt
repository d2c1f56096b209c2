/*
 * Builds a test stage for the grandpa actor. On start it makes a hidden firewood actor from the
 * grandpa skeleton and adds it to the view once loaded. On entry it clears track 2, sets a base
 * animation and calls prepareStart. onThinkStep is empty, so no commands ever follow.
 */
package yo.nativeland.village.grandpa

import yo.lib.mp.gl.landscape.arena.ArenaActor

class GrandpaTestScene: GrandpaBase("grandpa_test") {

    var variant = 1

    override fun onThinkStep() {
    }

    override fun doStart() {
        super.doStart()

        val actor = ArenaActor(arenaView).apply {
            isVisible = false
            name = "firewood"
            skeletonName = "grandpa"
            atlasFolder = "grandpa"
            setAtlasPages(arrayOf("firewood.skel"))
            setBoundsAnimation("animation")
            scale = 1f
        }

        actor.loadAsync {
            // Loading finishes later, and the view may already be disposed by then; in that case
            // the actor is never attached.
            if (!arenaView.isDisposed) {
                arenaView.container.addChild(actor)
            }
        }
    }

    override fun onEnterHook() {
        animationTracks.clearTrack(2)
        grandpa.baseAnimation = "naked_flowers"
        prepareStart()
    }

    val grandpa: GrandpaActor
        get() {
            // Throws ClassCastException if the scene's actor is not a GrandpaActor.
            return actor as GrandpaActor
        }

    override fun doTick(millis: Long) {
        super.doTick(millis)
    }

    companion object {
    }
}
