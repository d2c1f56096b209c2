/*
 * Runs grandpa's idle loop. A scheduled action may send the horse on a cart walk, and a think step
 * may start a UFO abduction. Otherwise pickNextScript goes through chance-gated options (grandma
 * scenes, the chicken, the pig chase, three dog interactions) and falls back to a random human
 * script, rescheduling if nothing starts. The dog interactions share one pattern: prepare, give
 * the activity to grandpa as his hand item, and only if the dog accepts, set his start animation
 * and queue a walk to his spot. The hand item is cleared on refusal or when the interaction ends.
 * setNextScript and setHomeOutStart store one-shot setup that onEnterHook consumes.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.log
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.horse.Horse
import yo.nativeland.village.horse.HorseCart
import yo.nativeland.village.horse.HorseWander
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.human.HumanPartScript
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.VillageArena
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.human.ScriptHuman
import yo.nativeland.village.interactions.FeedDogActivity as DogInteraction
import yo.nativeland.village.interactions.DogSausageActivity
import yo.nativeland.village.interactions.FeedDogActivity
import yo.nativeland.village.interactions.PlayStickInteraction
import yo.nativeland.village.map.VillageLevel.LevelId
import yo.nativeland.village.pig.Pig
import yo.nativeland.village.ufo.AbductionArena
import yo.nativeland.village.ufo.Ufo

class GrandpaWander : RandomIdleActivity("grandpa_wander") {
    override fun runScheduledAction() {
        val script = villageArena.horse.script
        // Any script other than a hidden HorseWander counts as busy.
        val horseBusy = if (script is HorseWander) !script.isHidden else true
        val horseEvent = 0.05f
        // Only a free horse gets the 5% roll. On success the horse's script is cleared and
        // replaced by a wander carrying a newly created cart, and pickNextScript is skipped this
        // time.
        if (Random.nextFloat() < horseEvent && !horseBusy) {
            horse().clearScript()
            val s2 = HorseWander()
            val cart = HorseCart()
            cart.target = horse()
            cart.createCart()
            s2.addScript(cart)
            // When that walk ends, onWalkScript puts a new GrandpaWander on grandpa unless the
            // walk was cancelled or grandpa is disposed.
            horse().runScript(s2) { onWalkScript(it) }
            return
        }
        pickNextScript()
    }

    /**
     * A new array is built on each call, so GrandpaArtist's argument is redrawn each time. Bench,
     * workout and single-action scenes appear with several indices.
     */
    override fun getCandidateHumans(): Array<ScriptHuman> = arrayOf(
            GrandpaWorkout(0),
            GrandpaWorkout(1),
            GrandpaWorkout(2),
            GrandpaPullUps(),
            GrandpaBench(0),
            GrandpaBench(3),
            GrandpaBench(1),
            GrandpaBench(2),
            GrandpaCoffee2(),
            GrandpaAppleTree(),
            GrandpaWell(),
            MowingScene(),
            GrandpaWoodcutter(),
            GrandpaWander2(),
            GrandpaDigging(),
            GrandpaMushrooms(),
            GrandpaArtist(Random.nextInt(2)),
            GrandpaShaman(),
            GrandpaSingleAction(0),
            GrandpaSingleAction(3),
            GrandpaSunbathe(),
            GrandpaSwimming(),
            DuckSwimming(),
            GrandpaFishing(),
            GrandpaWinterFishing(),
            GrandpaPigSledding(),
            GrandpaSkiPart(),
            IceSkatingScene(),
            GrandpaSnowman()
        )

    override fun onAiUpdate() {
        // Advances grandpa's health check by elapsed seconds on each AI update. While the check is
        // running, pickNextScript starts nothing and only reschedules.
        grandpa().healthCheck.update(elapsedSeconds)
    }

    override fun onThinkStep() {
        val ufoAttackProbability = 0.1f
        // The 10% chance is scaled by the UFO's latitude scale, so a scale of 0.5 gives 5%. It is
        // skipped while the UFO has an activity, and the abduction begins only after the UFO
        // loads.
        if (Random.nextFloat() < ufo().getLatitudeScale() * ufoAttackProbability && !ufo().hasActivity()) {
            ufo().loadAsync { onUfoEvent(it) }
        } else {
            pickNextScript()
        }
    }

    fun startAbduction() {
        ufo().setStartAnimation("ufoAbduction")
        val s = AbductionArena()
        // Queues the abduction arena as a child script, then grandpa's scratch-head and
        // "nevermind" reactions, then chooses what follows.
        s.endAnimation2 = "ufo/default"
        // GrandpaActor is reset once the abduction scripts finish.
        addScript(s) { onAbductionEnd(it) }
        addPlayAnimation("mini_scene/scratch_head")
        addPlayAnimation("reaction/nevermind")
        pickNextScript()
    }

    fun ufo(): Ufo {
        return villageArena.ufo
    }

    private fun pickNextScript() {
        // When either gate fails, control skips to the reschedule after this block.
        if (!grandpa().healthCheck.isRunning() && !grandpa().isOccupied) {
            attachments.resetPose()
            // Grandma scenes are tried only while she is not visible. Each has its own roll in a
            // fixed order, so an earlier scene wins when several rolls pass, and the 10% winter
            // scene needs momentKey "winter".
            if (!villageArena.guest.isVisible) {
                if (Random.nextFloat() < 0.05f) {
                    villageArena.startGuestScene()
                    return
                }
                if (Random.nextFloat() < 0.05f) {
                    villageArena.startPassingScene()
                    return
                }
                if (Random.nextFloat() < 0.05f) {
                    villageArena.startVisitScene()
                    return
                }
                if (Random.nextFloat() < 0.1f && momentKey == "winter") {
                    villageArena.startWinterScene()
                    return
                }
            }
            // The 2% chicken roll counts only when grandpa has an active chicken. The pig chase
            // that follows also needs the pig to be free of any activity.
            if (Random.nextFloat() < 0.02f && grandpa().hasActiveChicken()) {
                actor.runScript(grandpa().createChickenScript())
                return
            }
            if (Random.nextFloat() < 0.02f && !pig().hasActivity()) {
                actor.runScript(GrandpaPigPursuit())
                return
            }
            // Short-circuiting means each try runs only after its own 2% roll passes, and a later
            // try runs only if the earlier ones did not start. With the dog above the road, the
            // stick game is considered before the sausage.
            if (Random.nextFloat() < 0.02f && tryStandInteraction()
                || Random.nextFloat() < 0.02f && tryAboveRoadInteraction()
                || Random.nextFloat() < 0.02f && tryBenchInteraction()
            ) {
                return
            }
            val script = pickRandomHuman()
            // A null pick, like every failed gate above, ends in reschedule.
            if (script != null) {
                log("Next script randomised for " + actor.name + " id=" + script.scriptId)
                // Sets the target to grandpa's attachments before prepare, and prepare runs before
                // the script is handed to the actor.
                script.target = attachments
                script.prepare()
                actor.runScript(script)
                return
            }
            reschedule()
            return
        }
        reschedule()
    }

    private fun tryBenchInteraction(): Boolean {
        // The dog qualifies on ABOVE_ROAD or TREE every time, on BENCH with 80% chance and in
        // BACKYARD with 10%. Any other level returns false before anything is created.
        if (dog().level != LevelId.ABOVE_ROAD && dog().level != LevelId.TREE
            && (dog().level != LevelId.BENCH || !(Random.nextFloat() < 0.8f))
            && (dog().level != LevelId.BACKYARD || !(Random.nextFloat() < 0.1f))
        ) {
            return false
        }
        val interaction: DogInteraction = FeedDogActivity(grandpa(), dog())
        interaction.prepare()
        grandpa().handItem = interaction
        // If the dog refuses, nothing is queued and the hand item set above is cleared before
        // returning false.
        if (dog().tryActivity(interaction.activity)) {
            grandpa().setStartAnimation(interaction.activity)
            // The end callback finishes grandpa's activity, if one is set, and empties his hand,
            // whichever way the walk ends.
            addScript(GoToGrandpaCommand(interaction.InteractionScript())) {
                grandpa().finishActivityIfSet()
                grandpa().handItem = null
            }
            return true
        }
        grandpa().handItem = null
        return false
    }

    private fun tryStandInteraction(): Boolean {
        // Eligibility is ABOVE_ROAD every time, TREE with 80% chance and BACKYARD with 10%.
        if (dog().level != LevelId.ABOVE_ROAD
            && (dog().level != LevelId.TREE || !(Random.nextFloat() < 0.8f))
            && (dog().level != LevelId.BACKYARD || !(Random.nextFloat() < 0.1f))
        ) {
            return false
        }
        val interaction = PlayStickInteraction(grandpa(), dog())
        interaction.prepare()
        grandpa().handItem = interaction
        if (dog().tryActivity(interaction.activity)) {
            grandpa().setStartAnimation(interaction.activity)
            // The stick's skeleton is spawned only after the dog accepts, so a refusal leaves
            // nothing to remove.
            interaction.spawnSkeleton()
            addScript(GoToGrandpaCommand(interaction.InteractionScript())) {
                grandpa().finishActivityIfSet()
                grandpa().handItem = null
            }
            return true
        }
        grandpa().handItem = null
        return false
    }

    private fun tryAboveRoadInteraction(): Boolean {
        if (dog().level != LevelId.ABOVE_ROAD) {
            return false
        }
        // Typing the value as the FeedDogActivity alias means DogSausageActivity is a subtype of
        // it, which lets InteractionScript build the walk target for it as well.
        val interaction: DogInteraction = DogSausageActivity(grandpa(), dog())
        interaction.prepare()
        grandpa().handItem = interaction
        if (dog().tryActivity(interaction.activity)) {
            grandpa().setStartAnimation(interaction.activity)
            addScript(GoToGrandpaCommand(interaction.InteractionScript())) {
                grandpa().finishActivityIfSet()
                grandpa().handItem = null
            }
            return true
        }
        grandpa().handItem = null
        return false
    }

    private fun onWalkScript(script: Script) {
        // A cancelled walk or a disposed grandpa leaves things as they are. Otherwise the new
        // wander starts with a scheduled pause.
        if (!script.isCancelled && !grandpa().isDisposed) {
            val next: RandomIdleActivity = GrandpaWander()
            grandpa().runScript(next)
            next.reschedule()
        }
    }

    private fun onAbductionEnd(script: Script) {
        grandpa().resetActivity()
    }

    private fun onUfoEvent(skeleton: SkeletonActor) {
        startAbduction()
    }

    private fun grandpa(): GrandpaActor {
        // The cast throws ClassCastException if this activity runs on any actor other than a
        // GrandpaActor.
        return actor as GrandpaActor
    }

    private fun dog(): Dog {
        return villageArena.dog
    }

    private fun horse(): Horse {
        return villageArena.horse
    }

    private fun pig(): Pig {
        return villageArena.pig
    }

    private var homeOutStart = false
    private var nextScript: Script? = null
    /**
     * One-shot state, set before the wander starts and read once in onEnterHook.
     */
    private var onNextScriptEnd: ((SkeletonActor) -> Unit)? = null

    /** A wander after a cart walk begins with a scheduled pause, as onWalkScript's does. */
    fun prepareWalk() = reschedule()

    /** The wander starts with grandpa stepping out of the house. */
    fun setHomeOutStart() {
        homeOutStart = true
    }

    /** The wander first runs [script]; [onEnd] gets grandpa when it ends, then the wander goes on. */
    fun setNextScript(script: Script, onEnd: ((SkeletonActor) -> Unit)?) {
        nextScript = script
        onNextScriptEnd = onEnd
    }

    override fun onEnterHook() {
        super.onEnterHook()
        // The entrance spawn happens before any preset script is queued, so that script starts
        // from the entrance.
        if (homeOutStart) spawnAtEntrance()
        val script = nextScript ?: return
        // Clearing it first means a later entry does not queue the same script again. The captured
        // callback then receives grandpa when the script ends.
        nextScript = null
        val onEnd = onNextScriptEnd
        addScript(script) { onEnd?.invoke(grandpa()) }
    }

    companion object
}

/**
 * Grandpa's side of a dog activity as the target GoToGrandpaCommand walks him to: his own spot,
 * taken in prepare(), facing the dog's side; there he joins the activity as side A.
 */
private class InteractionSpot(private val interaction: FeedDogActivity) : BaseVillageActivity() {
    init {
        // The walk target comes from the prepared interaction: its base x, its place z, and its
        // side as the facing direction.
        targetX = interaction.baseX
        targetZ = interaction.placeZ
        direction = interaction.side
    }

    /**
     * Arriving at the spot runs grandpa's part of the interaction as a human part script.
     */
    override fun createScript(): Script = HumanPartScript(interaction.GrandpaPart())
}

/**
 * All three dog interactions in GrandpaWander build their walk target through this extension.
 */
private fun FeedDogActivity.InteractionScript(): BaseVillageActivity = InteractionSpot(this)

/*
 * Grandpa's joint scenes with grandma, which the wander starts while she is away (not shown):
 * patty-cake, the photo and the swings, and in winter the snowball fight.
 */
private val VillageArena.guest: Grandma get() = grandma

/**
 * pickNextScript uses these names in the order guest, passing, visit, winter. Each maps directly
 * to one arena scene starter.
 */
private fun VillageArena.startGuestScene() = startPattyCake()

private fun VillageArena.startPassingScene() = startPhoto()

private fun VillageArena.startVisitScene() = startSwings()

private fun VillageArena.startWinterScene() = startSnowball()
