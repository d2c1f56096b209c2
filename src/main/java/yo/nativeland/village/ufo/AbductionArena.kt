/*
 * Runs the partner actor's side of a UFO abduction as an arena script. On entry it moves the UFO
 * over the partner, shows it and starts a UfoAbductingArena script on it, then queues the partner
 * to enter the shared abduction activity. Each think step then waits, installs the
 * AbductionActivity interaction, or finishes once either actor has left that activity. Subclasses
 * supply startAnimation2, endAnimation2, onStart2 and onEnd, which AbductionActivity reaches
 * through runStartHook and runEndHook.
 */
package yo.nativeland.village.ufo

import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.nativeland.village.VillageArena
import yo.nativeland.village.ufo.UfoActivity.AbductionActivity

open class AbductionArena : ArenaScript("abduction") {
    var startAnimation2: String? = null
    var endAnimation2: String? = null
    val villageArena: VillageArena get() = arenaView as VillageArena
    /**
     * Lazy because arenaView is only read through villageArena, so the UFO is looked up on first
     * use rather than at construction.
     */
    val ufoActor: Ufo by lazy{ villageArena.ufo }
    val abductionActivity: AbductionActivity by lazy{createActivity()}

    /**
     * Open so subclasses can return their own AbductionActivity, and lazy at abductionActivity, so
     * this runs once per script.
     */
    protected open fun createActivity() = AbductionActivity(ufoActor, arenaActor)

    fun runStartHook() {
        onStart2()
    }
    fun runEndHook() {
        onEnd()
    }
    open fun onStart2() {

    }

    open fun onEnd() {

    }

    private fun startUfo(it: Any?) {
        ufoActor.resetActivity()
    }

    private fun endArena(it: Any?) {
        arenaActor.enterGoingActivity()
    }

    override fun onThinkStep() {
        // When either actor is no longer in the abduction the script ends; while the UFO still
        // holds the id as its goingActivity, the partner checks again every 500 ms.
        if (ufoActor.isActivityActive(abductionActivity.activityId) && arenaActor.isActivityActive(abductionActivity.activityId)) {
            if (ufoActor.goingActivity == abductionActivity.activityId) {
                addDelay(500)
            } else {
                aiInteraction = abductionActivity
            }
        } else {
            addCommand(FinishCommand())
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Runs after the base finish so the partner leaves the abduction activity.
        arenaActor.resetActivity()
    }

    override fun onEnterHook() {
        arenaActor.goingActivity = abductionActivity.activityId
        ufoActor.goingActivity = abductionActivity.activityId
        ufoActor.level = arenaActor.level
        ufoActor.worldX = arenaActor.worldX
        ufoActor.worldZ = arenaActor.worldZ
        // The same height z goes to updateHeight and to UfoAbductingArena, so the height bone and
        // the flight target agree.
        val z = ufoActor.requireProjector().heightToWorldY(Ufo.heightScale, ufoActor.worldZ)
        ufoActor.showActor()
        ufoActor.updateHeight(z)
        // The UFO's activity is reset only when its abducting script finishes.
        ufoActor.runScript(UfoAbductingArena(arenaActor, abductionActivity.activityId, z), { (::startUfo)(it) })
        enqueueCallback { (::endArena)(it) }
    }
}
