/*
 * Queues one PlayAnimationCommand for the given animation and clears track 2 on entry. For
 * sleigh/idle it also sets random forward head variation and lengthens head-turn delays. On finish
 * it clears the actor's script.
 */
package yo.nativeland.village.grandpa

import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.grandpa.tools.GrandpaHomeTracks
import yo.nativeland.village.human.HumanActor

class GrandpaSingleAnimation(
    private val animation: String,
) : GrandpaBase2("grandpa_single_animation") {
    /** The take a debug call asked for (GrandpaActor.playAnimation); this scene plays its one animation. */
    var variant = 0

    private val idleAnimations = arrayOf("sleigh/idle")

    override fun doFinish() {
        super.doFinish()
        this.arenaActor.clearScript()
    }

    override fun onEnterHook() {
        this.addCommand(
            PlayAnimationCommand(this.animation),
        )

        val animation = this.animation
        if (animation == idleAnimations[0]) {
            this.human.setHeadVariation(HumanActor.HeadVariation.RANDOM_FORWARD)
        }
        this.animationTracks.clearTrack(2)
    }

    /**
     * For sleigh/idle, the second head-turn track or head waits 7 to 14 s and any other head take
     * waits 1 s; other animations use the base delay.
     */
    override fun randomHeadDelay(headAnim: String): Float {
        val animation = this.animation
        if (animation == idleAnimations[0]) {
            if (headAnim == GrandpaHomeTracks.instance.headTurnTracks[1] ||
                headAnim == "head"
            ) {
                return RandomUtils.range(
                    7.0f,
                    14f,
                )
            }
            return 1f
        }
        return super.randomHeadDelay(headAnim)
    }
}
