/*
 * Drives a village cat's idle life as a script that stays running. On each think step the cat
 * leaves past the level edge, heads for a special target chosen by level and active events, or
 * walks toward a walk target; a stop point on the way leads to a chill or a fight. Grandma
 * interactions come in through resolveActivity, which sets the interacting flag, blocks the
 * command queue and enqueues a callback that unblocks it and runs the go-script. While the cat is
 * not interacting, onAiUpdate hides it and starts an offscreen walk; arrival re-places the cat and
 * resets the wander.
 */
package yo.nativeland.village.cat

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.time.TimeUtil
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.animal.GoTargetAnimal
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.animal.WalkStopper
import yo.nativeland.village.interactions.CatFightInteraction
import yo.nativeland.village.interactions.GrandmaKnittingActivity
import yo.nativeland.village.interactions.GrandmaCatPlayInteraction
import yo.nativeland.village.map.VillageLevel

/**
 * When a cat is passed in, it becomes the actor at construction.
 */
class CatWanderScript(cat: Cat? = null) : CatBase("CatWander"), EventDispatcher.Listener {

    /**
     * Walk goal kept across think steps; null means the next step builds a new one, and
     * pickWalkTarget requires it to be null.
     */
    private var walkTarget: ArenaTarget? = null

    /**
     * Set by beginInteraction and cleared when the interaction's go-script completes; while true,
     * onAiUpdate does nothing.
     */
    private var interacting = false

    /**
     * onThinkStep asks this for a stop point toward the current target; a null answer sends the
     * cat straight to the target.
     */
    private val targetChooser = WalkStopper(this)

    init {
        setAutoFinish(false)
        if (cat != null) actor = cat
    }

    /**
     * Defers the idle choice through the callback queue instead of running it at once.
     */
    fun scheduleIdleAction() = enqueueCallback(this::runIdleAction)

    private fun runIdleAction(it: Script) = chooseIdleAction()

    // ------------------------------------------------------------------
    // WANDER SCRIPT
    // ------------------------------------------------------------------

    private fun pickWalkTarget() {
        val level = levelMap.levelId
        // A draw below 0.1 flips the direction, so about one walk in ten reverses and the rest
        // keep the current facing.
        val dir = if (Random.nextFloat() < .1f) AngleUtil.flip(animal.direction) else animal.direction
        check(walkTarget == null) { "walkTarget is $walkTarget" }
        // On arrival, restartWander re-places the cat and clears walkTarget.
        addOffscreenWalking(level, dir) { onWalkArrived() }
    }

    private fun onWalkArrived() = restartWander()

    /**
     * Used on walk arrival and by chooseIdleAction.
     */
    fun restartWander() {
        placeCatOnLevel()
        resetWander()
    }

    /** Starts the wander afresh: the old walk target is dropped, so the next think step picks a new one. */
    private fun resetWander() {
        walkTarget = null
    }

    private fun startKnitting(x: GrandmaKnittingActivity, s: String, it: Script) {
        // Undoes the block set in resolveActivity when the activity was accepted.
        commandQueue.blocked = false
        // A hidden cat is first put on the bench facing 1, just off the viewport, so the level
        // check below holds.
        if (!cat.isVisible) {
            cat.level = VillageLevel.LevelId.BENCH
            cat.direction = 1
            cat.worldX = cat.getOffViewportWorldX(2)
            cat.isVisible = true
        }
        check(cat.level == VillageLevel.LevelId.BENCH)
        // Leftover commands are reported with their names and the cat's activity is reset before
        // the go-script is added.
        if (!commandQueue.isEmpty2()) {
            CrashReporter.setString("commands", commandQueue.commands.map { command -> command.name3 }.joinToString(", "))
            CrashReporter.recordMessage("CommandProcessor is not empty")
            cat.resetActivity()
        }
        val goScript = GoTargetAnimal(x.CatOnBenchActivity())
        goScript.setStartAnimation(s)
        addScript(goScript) { endInteraction(it) }
    }

    /**
     * Second cat passed to CatFightInteraction and driven alongside this script's cat in
     * startCatFight.
     */
    private val cat3: Cat
        get() = villageArena.cat


    private fun startCatFight(it: Script) {
        val interaction = CatFightInteraction(cat, cat3)
        // With flag 1 set, the cat is shown sitting and both go-scripts start paused.
        val hide = hasFlag(1)
        if (hide) {
            cat.showActor()
            cat.pose = AnimalPose.SIT
        }
        cat3.goingActivity = "cat_fight"
        log("Before go to interaction.TargetCat1(), cat.levelId=${cat.level}, target.levelId=${interaction.CatFightSpot()}")
        if (!commandQueue.isEmpty2()) {
            CrashReporter.recordMessage("no commands must be on stack here")
        }
        val script = GoTargetAnimal(interaction.CatFightSpot())
        script.flagMask = flagMask
        script.setStartAnimation("cat_fight")
        script.setPaused(hide)
        runScript(script)
        // The opponent goes to the interaction's level facing opposite to interaction.facing. Its
        // X comes from this cat's off-viewport position for the flip of that new direction.
        cat3.level = interaction.location
        cat3.direction = AngleUtil.flip(interaction.facing)
        cat3.worldX = cat.getOffViewportWorldX(AngleUtil.flip(cat3.direction))
        cat3.spineObject.skeleton.skin = "black"
        cat3.showActor()
        val catScript = GoTargetAnimal(interaction.OffsetCatFightSpot())
        catScript.setStartAnimation(interaction.tag)
        catScript.setPaused(hide)
        cat3.runScript(catScript)
    }

    /**
     * Returns REJECT while the cat already has an activity, ACCEPT for grandma play on TREE or
     * knitting on BENCH (or while hidden), and PASS for every other case.
     */
    override fun resolveActivity(activityId: String): ArenaResult {
        if (cat.hasActivity()) return ArenaResult.REJECT

        if (activityId == "cat_play_grandma" && cat.level == VillageLevel.LevelId.TREE) {
            val interaction = (villageArena.grandma.handItem as GrandmaCatPlayInteraction)
            cat.goingActivity = activityId
            beginInteraction()
            enqueueCallback { startGrandmaPlay(interaction, activityId, it) }
            // Stays blocked until the enqueued callback runs and clears it.
            commandQueue.blocked = true
            return ArenaResult.ACCEPT
        }

        if (activityId == "activity_knit" && (cat.level == VillageLevel.LevelId.BENCH || !cat.isVisible)) {
            val interaction = (villageArena.grandma.handItem as GrandmaKnittingActivity)
            cat.goingActivity = activityId
            beginInteraction()
            enqueueCallback { startKnitting(interaction, activityId, it) }
            commandQueue.blocked = true
            // Only the knitting path also calls setPrepared(false).
            setPrepared(false)
            return ArenaResult.ACCEPT
        }

        return ArenaResult.PASS
    }

    private fun startGrandmaPlay(d: GrandmaCatPlayInteraction, s: String, it: Script) {
        commandQueue.blocked = false
        // Play is accepted only on TREE; this check throws if the level changed before the
        // callback ran.
        check(cat.level == VillageLevel.LevelId.TREE)
        val script = GoTargetAnimal(d.TreeCatPlayCommand())
        script.setStartAnimation(s)
        addScript(script) { endInteraction(it) }
    }

    private fun chooseIdleAction() {
        // Half the time the cat is hidden on the current map level; otherwise it is placed again
        // and its wander restarted.
        if (Random.nextFloat() < 0.5f) {
            animal.level = levelMap.levelId
            animal.hideAnimal()
        } else {
            placeCatOnLevel()
            restartWander()
        }
    }

    /**
     * Checks in order: a full bowl whose target is already finished, the grandma bench after a
     * random delay, then an empty bowl after a longer random delay. Returns null if none applies.
     */
    private fun pickBenchTarget(): TargetScriptAnimal? {
        val bowl = villageArena.milkBowl
        if (eventDispatcher.hasActiveEvent("milk_bowl") && bowl.getHasMilk()) {
            val target = CatMilkBowlTarget(this)
            if (target.isFinished()) {
                return target
            }
        }
        if (eventDispatcher.hasActiveEvent("grandma_bench")) {
            val lastPlayTime = cat.lastActionTime
            // nextInt(10, 100) gives 10–99 seconds in ms. For example, if the last action was 40 s
            // ago and the draw is 25, then 40000 > 25000 and the bench target is chosen.
            val randomTimePassed = Random.nextInt(10, 100) * 1000L
            val timePassed = TimeUtil.now() - lastPlayTime > randomTimePassed
            if (timePassed) {
                return CatGrandmaBenchTarget(this)
            }
        }
        if (eventDispatcher.hasActiveEvent("milk_bowl") && !bowl.getHasMilk()) {
            // The empty bowl draws a fresh 30–59 s threshold against lastMilkTime on every call.
            if (TimeUtil.now() - cat.lastMilkTime > Random.nextInt(30, 60) * 1000L) {
                return CatMilkBowlTarget(this)
            }
        }
        return null
    }



    private fun pickSpecialTarget(): BaseVillageActivity? {
        // Only BENCH and TREE have special targets; every other level yields null.
        if (levelId == VillageLevel.LevelId.BENCH) {
            return pickBenchTarget()
        } else if (levelId == VillageLevel.LevelId.TREE) {
            val target = CatFishingTarget(this)
            if (target.isFinished()) {
                return target
            }
        }
        return null
    }

    private fun createWalkTarget(): ArenaTarget {
        // On BACKYARD, a roof target in front of the cat is taken with a 20% chance. "In front"
        // means dx·sign(direction) > 0; for example, a target at 500 and a cat at 300 with sign +1
        // gives 200 > 0.
        if (cat.level == VillageLevel.LevelId.BACKYARD) {
            val roofTarget = CatRoofLife.CatRoofLifeFactory()
            val dx = roofTarget.targetX - cat.worldX
            if (dx * AngleUtil.sign(cat.direction) > 0 && Random.nextFloat() < 0.2f) {
                return roofTarget
            }
        }
        if (cat.level == VillageLevel.LevelId.TREE) {
            val treeTarget = CatTreeShakeTarget(this)
            // Requires no active "tree_shake" event, a 20% draw and the target ahead of the actor.
            if (!eventDispatcher.hasActiveEvent("tree_shake") && Random.nextFloat() < 0.2f && treeTarget.isAhead(arenaActor)) {
                return treeTarget
            }
        }
        // Half the time a turn target is tried before the edge fallback.
        if (Random.nextFloat() < 0.5f) {
            val target = findTurnTargetsOrNull()
            if (target != null) {
                return target
            }
        }
        val edge = levelEdge
        val levelId = levelMap.levelId
        // Fallback target at the level edge whose script is CatIdleScript.
        return object : BaseVillageActivity(edge, levelId) {
            override fun createScript(): Script {
                return CatIdleScript(this@CatWanderScript)
            }
        }
    }

    /**
     * On start, 70% of runs make the owning script exit offscreen and the rest queue a turn to the
     * opposite direction. It then finishes immediately.
     */
    inner class CatIdleScript(private val cat: CatWanderScript) : Script() {
        override fun doStart() {
            if (Random.nextFloat() < 0.7f) {
                this@CatIdleScript.cat.runScript(AnimalWalker.ExitOffscreenScript())
            } else {
                this@CatIdleScript.cat.addCommand(this@CatIdleScript.cat.TurnCommand(AngleUtil.flip(this@CatIdleScript.cat.direction2)))
            }
            finish()
        }
    }

    /**
     * Clears walkTarget before pickWalkTarget so its null check passes.
     */
    override fun onAiUpdate() {
        if (interacting) return
        animal.isVisible = false
        walkTarget = null
        pickWalkTarget()
    }

    override fun onThinkStep() {
        // Must be called only while the actor is shown and on a defined level; otherwise it
        // throws.
        check(arenaActor.isShown)
        if (cat.level == ArenaLevel.LevelId.undefined) throw IllegalStateException("level undefined")
        // Once past the edge, the only action this step is exiting offscreen.
        if (isPastEdge()) {
            runScript(AnimalWalker.ExitOffscreenScript())
            return
        }
        val special = pickSpecialTarget()
        // A ready special target takes priority; the walk target is dropped so it is rebuilt
        // later.
        if (special != null && special.isFinished()) {
            walkTarget = null
            runScript(GoTargetAnimal(special))
            return
        }
        var target = walkTarget
        if (target == null) {
            target = createWalkTarget()
            walkTarget = target
        }
        val stopTarget = targetChooser.findStopPoint(target)
        // With no stop point, the cat goes straight to the target, and walkTarget is cleared so
        // the next step builds another.
        if (stopTarget == null) {
            walkTarget = null
            runScript(GoTargetAnimal(target))
            return
        }
        // With a stop point, walkTarget is kept so a later step resumes toward it.
        addScript(GoTargetAnimal(stopTarget)) { onStopPointReached(it) }
    }

    private fun onStopPointReached(it: Script) {
        // After a successful stop, a 10% chance requests a fight and otherwise CatChill runs; a
        // failed stop runs nothing here.
        if (it.isSuccess) {
            if (Random.nextFloat() < 0.1f) {
                requestCatFight()
                return
            }
            runScript(CatChill())
        }
    }

    override fun doStart() {
        // Paired with the removal in doFinish, so the listener is only registered while the script
        // runs.
        eventDispatcher.addListener("beware_road", this)
        super.doStart()
    }

    override fun doFinish() {
        eventDispatcher.removeListener("beware_road", this)
        super.doFinish()
    }

    override fun onEvent(o: Any) {
        // Every event is cast to EventDispatcher.Event; only "beware_road" is registered.
        onBewareRoad(o as EventDispatcher.Event)
    }

    fun onBewareRoad(event: EventDispatcher.Event) {
        if (debugLogging || arenaActor.trackDebug) log("===${actor.name}.onEvent(${event.type})")
        if (event.type == "beware_road") {
        }
    }

    fun requestCatFight() {
        // The fight starts only after the opponent's skeleton has loaded asynchronously.
        cat3.loadAsync { onCatSkeletonReady(it) }
    }

    private fun onCatSkeletonReady(skeleton: SkeletonActor) {
        // A shown opponent drops its current script before being pulled into the fight.
        if (cat3.isShown) cat3.clearScript()
        // Deferred through the callback queue rather than started inside the load callback.
        enqueueCallback { startCatFight(it) }
    }

    fun placeCatOnLevel() {
        // place cat on level
        if (!animal.isShown) animal.clearAllTracks()
        animal.isVisible = true
        // A random direction and the map level are defaults. A bowl that is attached with milk, or
        // an active "grandma_bench" event, moves the cat to BENCH; otherwise an active "fishing"
        // event moves it to TREE facing 2.
        animal.direction = if (Random.nextBoolean()) 1 else 2
        animal.level = levelMap.levelId
        val bowl = villageArena.milkBowl
        if (bowl.isAttached && bowl.getHasMilk()
            || eventDispatcher.hasActiveEvent("grandma_bench")
        )  {
            animal.level = VillageLevel.LevelId.BENCH
        } else if (eventDispatcher.hasActiveEvent("fishing")) {
            animal.direction = 2
            animal.level = VillageLevel.LevelId.TREE
        }
        // X is set last, from the flipped final direction, so it matches the level and facing
        // chosen above.
        animal.worldX = animal.getOffViewportWorldX(AngleUtil.flip(animal.direction))
    }

    private fun beginInteraction() {
        // Sub-scripts are aborted first; endInteraction clears the flag when the interaction script ends.
        interrupt()
        interacting = true
    }

    private fun endInteraction(it: Script) {
        interacting = false
    }
}
