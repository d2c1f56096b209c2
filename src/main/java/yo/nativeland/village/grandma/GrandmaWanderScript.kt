/*
 * Runs grandma's wander loop, choosing her next activity each time a scheduled action fires.
 * runNextActivity tries, in order: cow milking when due, a 10% chance of cat play, serving or
 * collecting the milk bowl, and a 10% chance of knitting. Otherwise it uses pickRandomHuman, whose
 * candidates here are the bench, coffee and idle scripts, and it stops at the first option that
 * starts. The cow and cat attempts first store the interaction on grandma and undo that if the
 * animal's tryActivity refuses. Between picks, onIdleThink keeps her in an idle pose.
 */
package yo.nativeland.village.grandma

import rs.lib.mp.script.Script
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import kotlin.random.Random
import rs.core.mpLog
import rs.core.time.TimeUtil
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.grandpa.GrandmaKnit
import yo.nativeland.village.grandpa.RandomIdleActivity
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.human.ScriptHuman
import yo.nativeland.village.interactions.GrandmaCatPlayInteraction
import yo.nativeland.village.interactions.InteractionGrandmaCowMilk
import yo.nativeland.village.map.VillageLevel

class GrandmaWanderScript : RandomIdleActivity("grandma_wander") {
    private val cow: Cow
        get() = villageArena.cow
    private val grandma: Grandma
        get() = actor as Grandma

    /**
     * Fresh script instances are created on every call.
     */
    override fun getCandidateHumans(): Array<ScriptHuman> {
        return arrayOf(
            GrandmaBenchScript(),
            GrandmaCoffeeScript(),
            GrandmaIdleScript()
        )
    }

    override fun onThinkStep() {
        onIdleThink()
    }

    override fun runScheduledAction() {
        runNextActivity()
    }

    private fun runNextActivity() {
        // While grandma.helper reports idle, nothing is chosen and another random delay is
        // scheduled instead.
        if (grandma.helper.isIdle) {
            scheduleRandomDelay()
            return
        }
        human.moveOffstage()
        val cat = villageArena.cat
        val now = TimeUtil.now()
        // every 12 hours grandma milks the cow
        if (TimeUtil.now() - arenaActor.getLandscapeInfo().getTimestamp("cow_milking_timestamp") > 43200000L &&
            cow.level == villageArena.levelManager.currentLevel.id && !cow.isShown) {
            // handItem and goingActivity are set before asking the cow. If tryActivity refuses,
            // resetActivity undoes them and the cat check follows.
            val a = InteractionGrandmaCowMilk(grandma, cow)
            a.rollMilkingMode()
            grandma.handItem = a
            grandma.goingActivity = a.activityId
            if (cow.tryActivity(a.activityId)) {
                runScript(GoToGrandpaCommand(a.GrandmaMilker()))
                return
            }
            grandma.resetActivity()
        }
        // Cat play happens only with the cat on the tree level, 1 time in 10. On refusal handItem
        // is cleared and the bowl check follows.
        if (cat.level == VillageLevel.LevelId.TREE && Random.nextFloat() < 0.1f) {
            val a = GrandmaCatPlayInteraction(grandma, cat)
            grandma.handItem = a
            if (cat.tryActivity(a.playName)) {
                grandma.goingActivity = a.playName
                val c = GoToGrandpaCommand(a.CatPlayCommand())
                // Clears grandma's activity and hand item once the cat play command finishes.
                c.setOnFinish {
                    grandma.resetActivity()
                    grandma.handItem = null
                }
                addScript(c)
                return
            }
            grandma.handItem = null
        }
        val bowlTaken = villageArena.milkBowl.isAttached
        // A bowl that is not attached is taken out 1 time in 8, stamping the take-out time for the
        // later take-in check.
        if (!bowlTaken && Random.nextInt(8) == 0) {
            grandma.getLandscapeInfo().setGmtTimestamp("milk_bowl_takeout_timestamp")
            startScript(GrandmaMilkBowlServeScript("take_out"))
            return
        } else if (bowlTaken) {
            // The bowl is taken back when no bowl scene is running and either 900000 ms (15
            // minutes) have passed since take-out or it has no milk. For example, 10 minutes with
            // milk left keeps the bowl out.
            if (!villageArena.milkBowl.isActive() && (now - grandma.getLandscapeInfo().getTimestamp("milk_bowl_takeout_timestamp") > 900000L || !villageArena.milkBowl.getHasMilk())) {
                grandma.getLandscapeInfo().resetTimestamp("milk_bowl_takeout_timestamp")
                startScript(GrandmaMilkBowlServeScript("take_in"))
                return
            }
        }
        if (Random.nextFloat() < 0.1f) {
            val c: GoToGrandpaCommand = GoToGrandpaCommand(GrandmaKnit.KnitScriptFactory())
            c.setStartAnimation("activity_knit")
            addScript(c)
            return
        } else {
            val next = pickRandomHuman()
            if (next == null) {
                scheduleRandomDelay()
            } else {
                mpLog("Grandma next script randomised id=${next.scriptId}")
                // The picked script is bound to grandma and its AI refreshed before it starts.
                next.actor = human
                next.refreshAi()
                startScript(next)
            }
        }
    }

    /** Between picks, an idle grandma with no body animation holds her idle pose. */
    private fun onIdleThink() {
        if (arenaActor.trackNames[0].isEmpty()) human.startAnimation(human.idleAnimation)
    }

    /** Runs [script] as this wander's child; [callback] gets grandma when it ends. */
    fun setChildScript(script: ArenaScript, callback: ((SkeletonActor) -> Unit)?) {
        addScript(script) { callback?.invoke(grandma) }
    }

    /** Grandma's next activity runs as this wander's child script. */
    private fun startScript(script: Script) = runScript(script)

    companion object
}

/**
 * Grandma stands idle where she is for 5 to 20 seconds, then the wander picks her next activity.
 */
class GrandmaIdleScript : ScriptHuman("grandma_idle") {
    override fun onEnterHook() {
        human.startAnimation(human.idleAnimation)
        addDelay(RandomUtils.range(5000f, 20000f).toLong())
    }
}
