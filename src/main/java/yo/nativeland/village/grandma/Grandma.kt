/*
 * Grandma is the village skeleton actor whose public run methods mostly wait for loadAsync and
 * then pass to a private companion builder, which puts together an ArenaScript and starts it.
 * After showing, a skin is chosen once from season, weather and region. In debug builds, taps
 * cycle through a skin list that depends on the region. doLoaded sets the walk and run parameters
 * once the skeleton is ready. Entering home goes through a nested command that plays grandma's
 * home-in track together with the door animation.
 */
package yo.nativeland.village.grandma

import rs.core.CoreConfig
import yo.nativeland.village.human.HomeInCommand
import rs.core.random.RandomUtils
import rs.core.time.TimeUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.context.LocationRegionTracker
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.cow.CowWanderScript
import yo.nativeland.village.grandpa.GrandmaKnit
import yo.nativeland.village.grandpa.RandomIdleActivity
import yo.nativeland.village.grandpa.tools.GrandpaMood
import yo.nativeland.village.grandma.tools.GrandmaHomeTracks
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.human.HumanActor
import yo.nativeland.village.human.ScriptHuman
import yo.nativeland.village.interactions.InteractionGrandmaCowMilk

class Grandma(arena: ArenaLandscape) : HumanActor(arena) {

    companion object {
        private val SWIM_ANIMATIONS = arrayOf("swim")

        /**
         * Wraps a coffee script through runScript3, so it ends up as the child of a
         * GrandmaWanderScript sequence after loading.
         */
        private fun buildIdleScript(flagMask: Int, grandma: Grandma, loaded: SkeletonActor) {
            val script: ArenaScript = GrandmaCoffeeScript()
            script.flagMask = flagMask
            grandma.runScript3(script)
        }

        private fun buildKnitScript(grandma: Grandma, flagMask: Int, loaded: SkeletonActor) {
            // Grandma walks to grandpa through GoToGrandpaCommand with a knit factory and starts
            // on "activity_knit".
            val script: ArenaScript = GoToGrandpaCommand(GrandmaKnit.KnitScriptFactory())
            script.setStartAnimation("activity_knit")
            script.flagMask = flagMask
            grandma.runScript3(script)
        }

        private fun buildEnterSequence(grandma: Grandma, flagMask: Int, loaded: SkeletonActor) {
            // Clears grandma's script first, then waits for the cow's own load;
            // runEntranceSequence runs only inside the cow's loadAsync callback.
            grandma.clearScript()
            grandma.cow.loadAsync { cowLoaded -> runEntranceSequence(grandma, flagMask, cowLoaded) }
        }

        private fun runEntranceSequence(grandma: Grandma, flagMask: Int, loaded: SkeletonActor) {
            val cow = grandma.cow
            cow.clearScript()
            // Puts the cow in the yard's walk area at x -1, 200 below the yard's worldZ, facing
            // direction 2, before showing it.
            cow.walkArea = grandma.villageArena.getLayout().getYard().getWalkArea()
            cow.worldX = -1f
            cow.worldZ = grandma.villageArena.getLayout().getYard().getWorldZ() - 200f
            cow.direction = 2
            cow.showActor()
            val cowScript: ArenaScript = CowWanderScript()
            cowScript.flagMask = flagMask
            // The cow's wander script begins with a delay of 500 before it moves.
            cowScript.addDelay(500L)
            cow.runScript(cowScript)
            val interaction = InteractionGrandmaCowMilk(grandma, cow)
            // The rolled interaction supplies one activity id for both grandma and the cow; if the
            // cow refuses it, check throws IllegalStateException and the sequence never starts.
            interaction.rollMilkingMode()
            grandma.goingActivity = interaction.activityId
            grandma.handItem = interaction
            check(cow.tryActivity(interaction.activityId)) { "Check failed." }
            val sequence = GrandmaWanderScript()
            // The milking command runs as a child of a GrandmaWanderScript sequence, not directly
            // on grandma.
            val milkScript: ArenaScript = GoToGrandpaCommand(interaction.GrandmaMilker())
            milkScript.flagMask = flagMask
            sequence.addScript(milkScript)
            grandma.runScript(sequence)
        }

        private fun playScriptSequence(grandma: Grandma, script: ArenaScript, callback: ((SkeletonActor) -> Unit)?, loaded: SkeletonActor) {
            // Replaces any running script; refreshAi runs on the child before it is attached, and
            // the callback goes along to setChildScript.
            grandma.clearScript()
            script.refreshAi()
            val sequence = GrandmaWanderScript()
            sequence.actor = grandma
            sequence.setChildScript(script, callback)
            grandma.runScript(sequence)
        }

        private fun runGreetingScript(grandma: Grandma, loaded: SkeletonActor) {
            // A GrandmaWanderScript used as a RandomIdleActivity is rescheduled before it runs.
            val idle: RandomIdleActivity = GrandmaWanderScript()
            idle.reschedule()
            grandma.runScript(idle)
        }
    }

    /**
     * The cast throws ClassCastException if the landscape is not a VillageLandscape.
     */
    val helper: GrandpaMood = GrandpaMood(getLandscape() as VillageLandscape)

    /**
     * Reads villageArena.cow on every access rather than storing it.
     */
    private val cow: Cow
        get() = villageArena.cow

    private val skinNames: List<String>
        get() {
            // Builds a new list on each access: the WEST region starts with "american", any other
            // region with "russian". "yoga" is then appended, so the list always has four entries.
            val list: MutableList<String> = if (getLandscape().context.locationTracker.region == LocationRegionTracker.Region.WEST) {
                mutableListOf<String>("american", "swim", "winter")
            } else {
                mutableListOf("russian", "swim", "winter")
            }
            list.add("yoga")
            return list
        }

    private var skinIndex = 0

    private var speed = 0f

    // In debug mode every tap switches to the next skin
    private fun onTap(event: TouchEvent) {
        if (!CoreConfig.isDebug) {
            return
        }
        // Example: skinIndex 3 becomes 4, then 4 % 4 gives 0, so the tap wraps back to the first
        // skin.
        skinIndex++
        val list = skinNames
        skinIndex %= list.size
        spineObject.getSkeleton().setSkin(list[skinIndex])
        // Resetting to the setup pose applies the new skin's attachments right away.
        spineObject.getSkeleton().setToSetupPose()
    }

    init {
        name = "grandma"
        skeletonName = "grandma"
        atlasFolder = "grandma"
        // Bounds are measured from the "walk/0" animation.
        setAtlasPages(arrayOf("grandma.skel"))
        setBoundsAnimation("walk/0")
        flipState = 1
        scale = 0.78124994f
        setAlternativeAnimation("rain")
        variantAnimations = arrayOf("russian", "american")
        strafeSpeed = 70f
        rawSpeed = 17.187498f
        backSpeed = 10.937499f
        setDefaultScale(1.3f)
        pinned = true
    }

    fun runIdleScript(flagMask: Int) {
        loadAsync { loaded -> buildIdleScript(flagMask, this, loaded) }
    }

    /**
     * The walk thresholds are read at call time: start at minSpeed (0.45), end ranging from speed
     * (starts at 0) to maxSpeed (0.6).
     */
    override val walkStartThreshold: Float
        get() = minSpeed

    override val walkEndStart: Float
        get() = speed

    override val walkEndEnd: Float
        get() = maxSpeed

    private val minSpeed = .45f

    /** A scene's pick of grandma's look (the winter shot's 3); nothing reads it yet. */
    var variant = 0u
    private val maxSpeed = .6f

    fun runKnitActivity(flagMask: Int) {
        loadAsync { loaded -> buildKnitScript(this, flagMask, loaded) }
    }

    /**
     * With no argument, flagMask is 0.
     */
    fun runEnterSequence(flagMask: Int = 0) {
        loadAsync { loaded -> buildEnterSequence(this, flagMask, loaded) }
    }

    fun runGreeting() {
        // Unlike the other run methods, this runs GrandmaTestScript at once, without loadAsync or
        // a wrapping sequence.
        runScript(GrandmaTestScript())
    }

    override fun doLoaded() {
        setSkin("russian")
        // The shadow attachment takes the arena's background colour.
        spineObject.setAttachmentColor("shadow", arena.getBackgroundColor())
        villageArena.setActorTraceVisible(this, getLandscape().requireInfo().getBoolean("show_actor_trace"))
        val walkParams = WalkParams()
        // Leg points are multiplied by the projected scale; minValue and maxValue both equal 10,
        // so that range is fixed.
        walkParams.startPoint = LegPair(10.8f * getProjectedScale())
        walkParams.endPoint = LegPair(16.3f * getProjectedScale(), 12.9f * getProjectedScale())
        val limit = 10
        walkParams.minValue = limit
        walkParams.maxValue = limit
        walkParams.reversed = true
        defaultWalkState = walkParams
        val runParams = WalkParams()
        // Running reuses WalkParams with the "run" animation and a speedScale of 3.
        runParams.animName = "run"
        runParams.speedScale = 3f
        runWalkState = runParams
    }

    override fun createHomeInCommand(): HomeInCommand {
        return EnterHomeAction()
    }

    override fun onAfterShow() {
        // The base animation is picked only while it is null, in order: winter season gives
        // "winter"; warm weather without rain picks from SWIM_ANIMATIONS, whose only entry is
        // "swim"; the WEST region gives "american"; anything else gives "russian".
        if (baseAnimation == null) {
            val selected: String = if (getLandscape().context.momentEvent.getSeasonId() == "winter") {
                "winter"
            } else if (context.weather.isWarm && !context.weather.sky.precipitation.isRain()) {
                RandomUtils.requireRandomElement(SWIM_ANIMATIONS)
            } else if (getLandscape().context.locationTracker.region == LocationRegionTracker.Region.WEST) {
                "american"
            } else {
                "russian"
            }
            baseAnimation = selected
        }
        // checkNotNull throws IllegalStateException if no skin is set.
        spineObject.getSkeleton().setSkin(checkNotNull(getSkin()))
        spineObject.getSkeleton().setToSetupPose()
    }

    override fun getAnimationOffset(name: String): Float {
        var animName = name
        if (animName == "walk/end") {
            // The end-walk offset uses MathUtil.distance over (walkEndStart, walkSpeed) and
            // (walkEndEnd, 0).
            val distance = MathUtil.distance(walkEndStart, walkSpeed, walkEndEnd, 0f)
            // Falls back from "walk/end" to "walk/end_left", then to "walk/end_right", if the
            // skeleton lacks each one. The duration is taken at walkSpeed times walkScale and
            // multiplied by 4.
            if (!spineObject.getState().hasAnimation(animName)) {
                animName = "walk/end_left"
            }
            return computeMoveDuration(if (!spineObject.getState().hasAnimation(animName)) "walk/end_right" else animName,
                walkSpeed * this.walkScale, distance) * 4.0f
        }
        return super.getAnimationOffset(animName)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler is added on stage add, and doStageRemoved calls remove with the same
        // method.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    inner class EnterHomeAction : HomeInCommand() {
        init {
            // Home-in pairs the first home-in track with the door's "grandma/open_home_in".
            animPair = Pair(GrandmaHomeTracks.instance.homeInTracks[0], "grandma/open_home_in")
        }

        override fun onStepFinished() {
            // Throws IllegalStateException if animPair has been cleared.
            val pair = animPair ?: throw IllegalStateException("Required value was null.")
            pZTime = 1f
            // Grandma's track 0 and the door animation start together at the owner's time factor;
            // they are recorded as a pending transition only when both return a track.
            val track0 = owner.animationTracks.playAnimation(0, pair.first, false)
            val track1 = this@Grandma.villageArena.doorController.playAnimation(pair.second, owner.timeFactor)
            if (track0 != null && track1 != null) {
                owner.pendingTransitions.add(Pair(track0, track1))
            }
            // Afterwards the door's "idle" animation is played with arguments 1f and true.
            this@Grandma.villageArena.doorController.playAnimation("idle", 1f, true)
        }
    }

    fun runScript3(script: ArenaScript, callback: ((SkeletonActor) -> Unit)? = null) {
        // The actor is set right away, before loading finishes, so the script knows grandma even
        // before it runs.
        script.actor = this
        loadAsync { loaded -> playScriptSequence(this, script, callback, loaded) }
    }

    override fun chooseHomeOutAnimations(index: Int): Pair<String, String> {
        // Index 1 picks the second home-out track and any other index picks the first; for
        // example, 0 or 2 gives track 0.
        val track = GrandmaHomeTracks.instance.homeOutTracks[if (index != 1) 0 else 1]
        return Pair(track, "grandma/open_home_out")
    }

    val isInteractionScript: Boolean
        get() {
            // True for a coffee script, or for a bench script whose current command type is
            // BenchActionCommand. With no script, it is false.
            val script = script ?: return false
            if (script is GrandmaBenchScript) {
                if (listOf(GrandmaBenchScript.BenchActionCommand::class).contains(script.commandQueue.currentType)) return true
            }
            if (script is GrandmaCoffeeScript) return true
            return false
        }

    fun onMilkBowlTap() {
        // Resets the milk bowl only when its takeout timestamp is within 900000 of TimeUtil.now();
        // the idle greeting script runs in either case.
        if (TimeUtil.now() - getLandscapeInfo().getTimestamp("milk_bowl_takeout_timestamp") <= 900000L) {
            villageArena.milkBowl.reset()
        }
        loadAsync { loaded -> runGreetingScript(this, loaded) }
    }

}
