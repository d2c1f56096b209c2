/*
 * Runs grandma's knitting session on the bench. On entry she starts a knitting activity that she
 * holds as her hand item. Each think step either hands control to that shared activity once the
 * cat has joined it, or plays one idle knitting loop. After enough idle steps she wraps up and
 * walks home. onEnterHook must run before the first onThinkStep, because it assigns the lateinit
 * knitInteraction that the think step reads. KnitScriptFactory builds a new GrandmaKnit each time
 * its looped activity starts.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.lib.mp.script.Script
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.controllers.VillageActorOffsets
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.human.HumanPartScript
import yo.nativeland.village.interactions.GrandmaKnittingActivity

class GrandmaKnit : GrandmaBase("grandma_knit") {
    /**
     * Chooses which of the two end animations finishKnitting plays. It is drawn once in init with
     * even odds and never changes for this instance.
     */
    private var fatal = false
    /**
     * Counts think steps that ended in the idle animation, meaning the cat had not joined. It is
     * never reset within an instance.
     */
    private var idleCount = 0
    private lateinit var knitInteraction: GrandmaKnittingActivity
    /**
     * With 10, the wrap-up is queued on the 11th idle step, when idleCount first exceeds the
     * limit.
     */
    private val maxIdleCount = 10

    init {
        fatal = Random.nextFloat() < 0.5f
    }

    private fun finishKnitting() {
        // Queues the whole exit in order: the chosen knitting end animation, getting up from the
        // bench, an immediate walk home wrapped so it starts from grandpa, and the exit command.
        addPlayAnimation(if (fatal) "bench/knitting/fatality" else "bench/knitting/end")
        addPlayAnimation("bench/end")
        val script = GoHouseActor()
        script.immediate = true
        addScript(GoToGrandpaCommand(script))
        addCommand(ExitCommand())
    }

    /** Grandma plays her side of [interaction] as a child script; the cat joins by tryActivity. */
    private fun startInteraction(interaction: GrandmaKnittingActivity) {
        runScript(HumanPartScript(interaction.GrandmaPart()))
    }

    private fun catPet(): Cat {
        return villageArena.cat
    }

    override fun isDirectAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun onThinkStep() {
        // Once the activity reaches FINISH, the cat is no longer recruited and every step falls
        // through to the idle animation and counter.
        if (knitInteraction.mode != GrandmaKnittingActivity.KnitMode.FINISH) {
            val activity = knitInteraction.activityName
            // The cat is asked only when the activity is not already active for it, so repeated
            // steps do not restart its part.
            if (!catPet().isActivityActive(activity)) {
                catPet().tryActivity(activity)
            }
            // check throws IllegalStateException if grandma is not in the knitting activity at
            // this point.
            check(grandma.activity == activity)
            if (catPet().activity == activity) {
                // Returning here skips the idle animation and leaves idleCount unchanged for this
                // step.
                startInteraction(knitInteraction)
                return
            }
        }
        addPlayAnimation("bench/knitting/default")
        idleCount++
        if (idleCount > maxIdleCount) {
            finishKnitting()
        }
    }

    override fun onEnterHook() {
        grandma.enterGoingActivity()
        direction2 = 1
        // When flag 1 is set, the bench and knitting start animations are not queued.
        if (!hasFlag(1)) {
            addPlayAnimation("bench/start")
            addPlayAnimation("bench/knitting/start")
        }
        // Built fresh on each entry. Both grandma and the cat are taken now, and onThinkStep later
        // compares their activities against its name.
        knitInteraction = GrandmaKnittingActivity(grandma, catPet())
        grandma.handItem = knitInteraction
    }

    companion object

    class KnitScriptFactory : BaseVillageActivity() {
        init {
            priority = 34
            // getValue throws if the offsets map has no GRANDMA entry.
            startDistance = VillageActorOffsets.offsets.getValue(ElderVillager.GRANDMA)
            maxDistance = 65f
            isLooped = true
        }

        override fun createScript(): Script = GrandmaKnit()
    }
}
