/*
 * Plays the reverse of an abduction: the UFO appears over a given ground point and the partner is
 * released there. On entry the UFO's x and z come from pos, and the partner is marked as going
 * into the release activity at once. The UFO is loaded asynchronously, and only then does
 * startRelease clear its current script, show it and start UfoAbductingArena toward the computed
 * height. Think steps and finishing follow AbductionArena, with ReleaseActivity as the
 * interaction.
 */
package yo.nativeland.village.ufo

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageArena
import yo.nativeland.village.ufo.UfoActivity.ReleaseActivity

class ReleaseArena(private val pos: Point2): ArenaScript("released_by_ufo") {
    val villageArena: VillageArena get() = arenaView as VillageArena
    val ufoActor: Ufo by lazy{ villageArena.ufo }
    val activity: ReleaseActivity by lazy{ ReleaseActivity(ufoActor, arenaActor) }
    /**
     * Must be set before ReleaseActivity.runActivity reads it, or the lateinit access throws.
     */
    lateinit var animRelease: String

    private fun startRelease(z: Float, it: SkeletonActor) {
        ufoActor.clearScript()
        ufoActor.showActor()
        ufoActor.goingActivity = activity.activityId
        ufoActor.updateHeight(z)
        ufoActor.runScript(UfoAbductingArena(arenaActor, activity.activityId, z)) { (::finishRelease)(it) }
    }

    private fun finishRelease(it: Any?) {
        ufoActor.resetActivity()
    }

    private fun endArena(it: Any?) {
        arenaActor.enterGoingActivity()
    }

    override fun onThinkStep() {
        if (ufoActor.isActivityActive(activity.activityId) && arenaActor.isActivityActive(activity.activityId)) {
            if (ufoActor.goingActivity == activity.activityId) {
                addDelay(500)
            } else {
                aiInteraction = activity
            }
        } else {
            addCommand(FinishCommand())
        }
    }

    override fun doFinish() {
        super.doFinish()
        arenaActor.resetActivity()
    }

    override fun onEnterHook() {
        // pos.data holds x at index 0 and z at index 1.
        ufoActor.worldX = pos.data[0]
        ufoActor.worldZ = pos.data[1]
        // Computed before loading and captured, so startRelease uses the height for this position.
        val z = ufoActor.requireProjector().heightToWorldY(Ufo.heightScale, ufoActor.worldZ)
        ufoActor.loadAsync { (::startRelease)(z, it) }
        arenaActor.goingActivity = activity.activityId
        enqueueCallback { (::endArena)(it) }
    }
}
