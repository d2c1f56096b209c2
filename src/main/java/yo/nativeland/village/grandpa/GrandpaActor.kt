/*
 * Sets up the village grandpa character: his skeletons, atlases, walk and run gait, and, once the
 * skeleton has loaded, the sound and cue events bound to frames of his Spine animations. Each show
 * picks his skin from season, weather, region and holiday, unless an outfit set through putOn
 * takes precedence; taps cycle through a region-dependent list of skins. Behaviour runs as
 * scripts: a wander that can hand over to a queued script, single actions chosen from the
 * GrandpaMood level, and chicken scripts chosen from the flock. Home-in and home-out scenes pair
 * grandpa's animation with a door animation and, for some home-in scenes, with the pig or grandma.
 * doLoaded must run before any script plays, because the frame events it adds live in the
 * skeleton's state data.
 */
package yo.nativeland.village.grandpa

import yo.nativeland.village.human.HomeInCommand
import yo.nativeland.village.human.HomeOutCommand
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.json.JsonUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.math.Vec4
import yo.lib.mp.gl.RenderSettingsHelper
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.SpineAnimationController
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.context.LocationRegionTracker
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageArena
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.grandpa.tools.GrandpaHomeTracks
import yo.nativeland.village.grandpa.tools.GrandpaMood
import yo.nativeland.village.human.HumanActor
import yo.nativeland.village.human.ScriptHuman

class GrandpaActor(arena: ArenaLandscape) : HumanActor(arena) {

    /**
     * The one GrandpaMood instance shared by chooseHomeOutAnimations, anyAction and doReset;
     * healthCheck and getDigTools both return it.
     */
    val digTools = GrandpaMood(getLandscape() as VillageLandscape)

    init {
        name = "grandpa"
        skeletonName = "grandpa"
        atlasFolder = "grandpa"
        setAtlasPages(arrayOf("grandpa.skel", "fisherman.skel"))
        skeletonTrackMap = mapOf("grandpa" to 1, "fisherman" to 2)
        setBoundsAnimation("walk/0")
        flipState = 1
        scale = 0.78124994f
        setAlternativeAnimation("rain")
        variantAnimations = arrayOf("normal", "holiday", "american")
        colorSlotNames = arrayOf("hat", "hat_1", "hat_3_2", "hat_anfas", "hat_back", "hat_profil")

        setDefaultScale(109.37499f)
        setMinWalkDistance(20f)
        setTurnOffset(15f)
        setRunSpeedFactor(1.3f)
        setRunEnabled(true)
    }

    /** Walks shorter than this (world units) are not started; see [setMinWalkDistance]. */
    var minWalkDistance = 20f
        private set

    private fun setMinWalkDistance(value: Float) {
        minWalkDistance = value
    }

    /** How far (world units) grandpa steps aside when he turns on the spot. */
    var turnOffset = 15f
        private set

    private fun setTurnOffset(value: Float) {
        turnOffset = value
    }

    private var runSpeedFactor = 2f

    /** Grandpa runs [factor] times as fast as he walks. */
    private fun setRunSpeedFactor(factor: Float) {
        runSpeedFactor = factor
        // The run speed is derived from the current walk speed: a walk speed of 100 with factor
        // 1.3 gives 130.
        runSpeed = walkSpeed * factor
    }

    /** Without the run, grandpa's run gait moves at his walk speed. */
    private fun setRunEnabled(value: Boolean) {
        // When running is disabled, runSpeed equals walkSpeed and the factor is ignored; when
        // enabled, the factor stored by setRunSpeedFactor is applied.
        runSpeed = if (value) walkSpeed * runSpeedFactor else walkSpeed
    }

    @JvmName("landscapeContextOf")
    private fun getContext(): LandscapeContext = getLandscape().context

    /** Skin parts layered over the chosen skin; a show clears the first before applying it. */
    private val skinParts = arrayOf<String?>(null)

    private fun getSkinParts(): Array<String?> = skinParts

    private val runSpeed2 = 0.13333334f
    override val walkStartThreshold: Float get() {
        return runSpeed2
    }

    /**
     * Registers every animation event first, so that event frames exist before any track plays.
     * Then it gives the skeleton an initial "holiday" skin, which onAfterShow replaces, and sets
     * three slot colour transforms with brightness 0.
     */
    override fun doLoaded() {
        addAnimationEvents()
        spineObject.skeleton.skin = "holiday"
        spineObject.setSlotColorTransform("hat", ColorUtil.brightnessTransform(0f))
        spineObject.setSlotColorTransform("hat_1", ColorUtil.brightnessTransform(0f))
        spineObject.setSlotColorTransform("wite", ColorUtil.brightnessTransform(0f))
        // The glare attachment takes the landscape's current light colour through getGlareColor at
        // the end of this file.
        spineObject.setAttachmentColor("fx_0003_glare_1", arena.getGlareColor())
        // Actor traces appear only when the landscape's custom JSON sets "show_actor_trace" to
        // true; a missing key counts as false.
        villageArena.setActorTraceVisible(this, JsonUtil.getBoolean(getLandscape().requireInfo().customJson, "show_actor_trace", false))

        // Default walk parameters: a leg pair scaled by screenScale at the start and at the end, a
        // value range of 4 to 15, reversed and looping.
        var b = WalkParams()
        // Leg length and offsets are in asset units, so they scale with screenScale.
        b.startPoint = LegPair(screenScale * 19.8f)
        b.endPoint = LegPair(screenScale * 28.59f, screenScale * 11.15f)
        b.minValue = 4
        b.maxValue = 15
        b.reversed = true
        b.looping = true
        defaultWalkState = b

        // The run state uses the "run" animation played at three times its normal speed.
        b = WalkParams()
        b.animName = "run"
        b.speedScale = 3f
        runWalkState = b
    }

    private val walkSpeed2: Float = 0f
    override val walkEndStart: Float get() {
        return walkSpeed2
    }

    private val wanderSpeed = 0.6f
    override val walkEndEnd: Float get() {
        return wanderSpeed
    }

    val walkBehavior = WalkParams().apply {
        speedScale = 2f
    }
    @JvmName("requireWalkBehavior")
    fun getWalkBehavior(): WalkParams {
        return walkBehavior
    }

    private fun addHoleShovelEvents() {
        val stateData = spineObject.stateData
        // i runs over 0 and 1, so "snd_ru/hoo" fires at frames 30 and 60 of the shovel animation.
        for (i in 0..1) {
            stateData.addEvent("diging/hole_shovel", 30 * (1 + i), "snd_ru/hoo")
        }
    }

    private fun addDigHoleEvents() {
        val stateData = spineObject.stateData
        val s = "snd_spade_tick"
        val s2 = "snd_ground_drop"
        // Each offset starts one dig cycle, with a spade tick 20 frames in and a ground drop 50
        // frames in; offset 70 gives frames 90 and 120. Nine offsets give 18 events.
        for (i in intArrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)) {
            stateData.addEvent("diging/dig_hole", i + 20, s)
            stateData.addEvent("diging/dig_hole", i + 50, s2)
        }
    }

    private fun addDigEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addFishingEvents() {
        // The fishing events are added while the fisherman skeleton is set, and the grandpa
        // skeleton is set back afterwards, so events added after this call run with grandpa's
        // skeleton current again.
        setSkeleton("fisherman")
        val stateData = spineObject.stateData
        stateData.addEvent("fishing_start", 378, "float")
        stateData.addEvent("fishing_success", 189, "water_catch")
        stateData.addEvent("fishing_success", 200, "snd")
        stateData.addEvent("fishing_success", 290, "bucket")
        stateData.addEvent("fishing_success", 390, "float")
        stateData.addEvent("fishing_fail", 185, "water_catch")
        stateData.addEvent("fishing_fail", 370, "throw")
        stateData.addEvent("fishing_fail", 395, "ground_touch")
        stateData.addEvent("fishing_fail", 488, "float")
        stateData.addEvent("fishing_fail_cola", 188, "water_catch")
        stateData.addEvent("fishing_fail_cola", 370, "drinking_cola")
        stateData.addEvent("fishing_fail_cola", 424, "throw")
        stateData.addEvent("fishing_fail_cola", 438, "ground_touch")
        stateData.addEvent("fishing_fail_cola", 525, "float")
        setSkeleton("grandpa")
    }

    /**
     * Debug-only bar: a 100-wide quad centred on x by the -50 offset, with a white child named
     * "mood_indicator" that is the same size.
     */
    private fun addMoodIndicator() {
        val rect = Quad()
        rect.width = 100f
        rect.height = 5f
        rect.x = -50f
        // Sits above the actor at 1.3 times the hit rectangle's height; a hit rectangle 100 high
        // puts it at -130, and with no hit rectangle it sits at 0.
        rect.y = -1.3f * (hitRect?.height ?: 0f)
        val i = (255 * 0f).toInt()
        val min = min(i, 255)
        val min2 = min(i, 255)
        val min3 = min(i, 255)
        rect.color = min3 or (min shl 16 or (min2 shl 8))
        arena.getContainer().addChild(rect)
        val arrow = Quad()
        arrow.name = "mood_indicator"
        arrow.width = rect.width
        arrow.height = rect.height
        arrow.x = 0f
        arrow.y = 0f
        arrow.color = 0xFFFFFF
        rect.addChild(arrow)

        isVisible = false
    }

    private fun addPattyCakeEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")
        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")
        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addSkatesEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("skates/start", 112, "snd")
        stateData.addEvent("skates/skating", 0, "snd")
        stateData.addEvent("skates/skating", 35, "snd")
        stateData.addEvent("skates/skating", 60, "snd")
        stateData.addEvent("skates/skating", 97, "snd")
        stateData.addEvent("skates/skating", 123, "snd")
        stateData.addEvent("skates/skating", 130, "turn")
        stateData.addEvent("skates/skating", 178, "snd")
        stateData.addEvent("skates/skating", 202, "snd")
        stateData.addEvent("skates/skating", 238, "snd")
        stateData.addEvent("skates/skating", 267, "turn")
        stateData.addEvent("skates/skating", 281, "snd")
        stateData.addEvent("skates/skating2", 5, "snd")
        stateData.addEvent("skates/skating2", 37, "snd")
        stateData.addEvent("skates/skating2", 64, "snd")
        stateData.addEvent("skates/skating2", 96, "snd")
        stateData.addEvent("skates/skating2", 125, "snd")
        stateData.addEvent("skates/skating2", 131, "turn")
        stateData.addEvent("skates/skating2", 150, "snd")
        stateData.addEvent("skates/skating2", 178, "snd")
        stateData.addEvent("skates/skating2", 203, "snd")
        stateData.addEvent("skates/skating2", 240, "snd")
        stateData.addEvent("skates/skating2", 267, "snd")
        stateData.addEvent("skates/skating2", 276, "turn")
        stateData.addEvent("skates/lastochka", 5, "snd")
        stateData.addEvent("skates/lastochka", 43, "snd_long")
        stateData.addEvent("skates/lastochka", 135, "turn")
        stateData.addEvent("skates/lastochka", 150, "snd_long")
        stateData.addEvent("skates/lastochka", 260, "snd")
        stateData.addEvent("skates/lastochka", 274, "turn")
        stateData.addEvent("skates/toe_loop", 5, "snd")
        stateData.addEvent("skates/toe_loop", 60, "snd")
        stateData.addEvent("skates/toe_loop", 90, "turn")
        stateData.addEvent("skates/toe_loop", 102, "snd")
        stateData.addEvent("skates/toe_loop", 134, "snd")
        stateData.addEvent("skates/toe_loop", 155, "snd")
        stateData.addEvent("skates/toe_loop", 194, "snd")
        stateData.addEvent("skates/toe_loop", 220, "snd")
        stateData.addEvent("skates/toe_loop", 231, "turn")
        stateData.addEvent("skates/toe_loop", 245, "snd")
        stateData.addEvent("skates/finish", 0, "snd")
        stateData.addEvent("skates/finish", 12, "turn")
    }

    private fun addAnimationEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("tree/kick_tree", 13, "snd")
        stateData.addEvent("tree/kick_winter_tree", 15, "snd")
        stateData.addEvent("tree/shake_apple_tree", 16, "snd")
        stateData.addEvent("tree/shake_apple_tree", 39, "snd")
        stateData.addEvent("tree/shake_apple_tree", 62, "snd")
        stateData.addEvent("tree/shake_apple_tree", 82, "snd")
        stateData.addEvent("tree/shake_apple_tree_mega", 30, "snd")
        stateData.addEvent("dog/whistle", 15, "snd")
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        stateData.addEvent("duck/krya_krya", 30, "snd")

        addPattyCakeEvents()
        addDigEvents()
        addDigHoleEvents()
        addThrowOutShovelEvents()
        addHoleShovelEvents()
        addWellEvents()
        stateData.addEvent("schaman/dance", 64, "snd")
        stateData.addEvent("ski/push2", 0, "snd")
        stateData.addEvent("ski/push2", 48, "snd")
        stateData.addEvent("ski/walk2", 0, "snd")
        stateData.addEvent("ski/walk2", 25, "snd")
        stateData.addEvent("ski/walk", 0, "snd")
        stateData.addEvent("ski/walk", 25, "snd")
        // The fishing events come after the tree, dig, well and ski events and before the
        // winter-fishing and skates events, which are therefore added with the grandpa skeleton
        // set back.
        addFishingEvents()
        addWinterFishingEvents()
        addSkatesEvents()
    }

    private fun addThrowOutShovelEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addWellEvents() {
        val stateData = spineObject.stateData
        // buckets
        stateData.addEvent("well/take_water2", 50, "put_buckets")
        stateData.addEvent("well/take_water2", 231, "put_buckets")
        stateData.addEvent("well/take_water2", 330, "put_buckets")
        stateData.addEvent("well/take_water2", 556, "put_buckets")
        // handle
        val handleRotateEvent = "rotate_well_handle"
        stateData.addEvent("well/take_water2", 77, handleRotateEvent)
        stateData.addEvent("well/take_water2", 115, handleRotateEvent)
        stateData.addEvent("well/take_water2", 378, handleRotateEvent)
        stateData.addEvent("well/take_water2", 406, handleRotateEvent)
        stateData.addEvent("well/take_water2", 449, handleRotateEvent)
        stateData.addEvent("well/take_water2", 670, handleRotateEvent)
        // pour water
        stateData.addEvent("well/take_water2", 280, "pour_water")
        stateData.addEvent("well/take_water2", 609, "pour_water")
        // footstep with bucket
        stateData.addEvent("well/walk_empty_bucket", 2, "step_left")
        stateData.addEvent("well/walk_empty_bucket", 18, "step_right")
    }

    private fun addWinterFishingEvents() {
        val stateData = spineObject.stateData

        // One variable names each winter-fishing animation in turn, and the events below it go to
        // that animation.
        var e = "winter_fishing/success"
        stateData.addEvent(e, 65, "snd")
        stateData.addEvent(e, 64, "water_catch")
        stateData.addEvent(e, 120, "snd")
        stateData.addEvent(e, 175, "bucket")

        e = "winter_fishing/fail"
        stateData.addEvent(e, 64, "water_catch")

        e = "winter_fishing/fail_cola"
        stateData.addEvent(e, 64, "water_catch")
        stateData.addEvent(e, 190, "drinking_cola")
        stateData.addEvent(e, 279, "throw")
    }

    private val skinNames
            = arrayOf("sport2", "sport", "winter", "winter2", "american", "rain")

    /**
     * Taps change the skin only when high-quality rendering is allowed. The index wraps over the
     * region's list: with the five-entry WEST list, index 4 becomes 5 % 5 = 0, which is
     * "american".
     */
    private fun onTap(e: TouchEvent) {
        if (!RenderSettingsHelper.canUseHighQuality()) return

        skinIndex++
        val skinNames = getTapSkins()
        skinIndex %= skinNames.size
        spineObject.skeleton.skin = skinNames[skinIndex]
        // Resets bones and slots to the setup pose so the new skin's attachments show at once.
        spineObject.skeleton.setToSetupPose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The listener is a bound reference to onTap; doStageRemoved removes the same bound
        // reference, so the listener is attached only while the actor is on stage.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    private var skinIndex = 0

    private fun getTapSkins(): List<String> {
        // The WEST list has "american" where the other list has "holiday" and "normal"; both lists
        // share the naked skins and "winter".
        if (getLandscape().context.locationTracker.region == LocationRegionTracker.Region.WEST) {
            return listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        }
        return listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter");
    }

    fun getNakedSkin(): String {
        val context = getContext()
        // The "_p" variant is used only when the national holiday and the RUSSIA region both hold;
        // otherwise the plain naked skin is used.
        if (context.momentEvent.isHoliday(NATIONAL_HOLIDAY)
            && context.locationTracker.region == LocationRegionTracker.Region.RUSSIA
        ) {
            return "naked_flowers_p"
        }
        return "naked_flowers";
    }

    private var skinOverride: String? = null

    /**
     * The override counts only in the last branch of onAfterShow, so winter, warm dry weather and
     * the WEST region all take precedence over it.
     */
    fun setSkinOverride(choice: String?) {
        skinOverride = choice
    }

    /**
     * Chooses and applies the skin each time grandpa is shown. Winter gives "winter", or
     * "winter_american" in WEST. Warm weather without rain gives the naked skin. Otherwise WEST
     * gives "american", and anywhere else the override is used, falling back to "holiday" or
     * "normal".
     */
    override fun onAfterShow() {
        val landscape = getLandscape()
        val regionId = landscape.context.locationTracker.region
        // An outfit set through putOn (baseAnimation) skips the choice, so the skin already set
        // stays in place.
        if (baseAnimation == null) {
            val seasonId = landscape.context.momentEvent.getSeasonId()
            val choice =
                if (seasonId == "winter") "winter" +
                        ((if (regionId == LocationRegionTracker.Region.WEST) "_american" else ""))
                else if (getLandscape().context.weather.isWarm &&
                    !getLandscape().context.weather.sky.precipitation.isRain()
                ) {
                    getNakedSkin()
                } else if (regionId == LocationRegionTracker.Region.WEST) {
                    "american";
                } else {
                    skinOverride ?:
                    if (getContext().momentEvent.isHoliday(NATIONAL_HOLIDAY)) "holiday" else "normal"
                }
            setSkin(choice)
        }

        getSkinParts()[0] = "";
        // Throws IllegalStateException if no skin has been set yet.
        spineObject.skeleton.skin = getSkin() ?: throw IllegalStateException("Required value was null.")
        spineObject.skeleton.setToSetupPose()
    }

    override fun doReset() {
        digTools.reset()
    }

    /**
     * The script does not run at once: after the async load, the current script is cleared and the
     * given script is prepared. It is then queued, with the optional callback r, as the next
     * script of a fresh GrandpaWander, and that wander is what runs.
     */
    fun runScriptViaWander(script: ArenaScript, r: ((SkeletonActor) -> Unit)? = null) {
        script.actor = this
        loadAsync {
            clearScript()
            script.prepare()
            val dest = GrandpaWander()
            dest.actor = this;
            dest.setNextScript(script, r)
            runScript(dest)
        }
    }

    /**
     * Mood tracks and these extra tracks are preloaded on top of the base set (no base set stands
     * yet: nothing preloads by these names).
     */
    fun getPreloadAnimationNames(): Set<String> {
        // The set union removes duplicates between the home-out tracks and the extra names.
        return GrandpaHomeTracks.instance.homeOutTracks.toSet() +
                listOf("run/run",
                    "umbrella/start_left",
                    "umbrella/end_left",
                    "joy/joy_jump",
                    "stretch")
    }

    /** The wander ticks grandpa's mood (it relaxes over time) and idles while he is low. */
    val healthCheck: GrandpaMood
        get() = digTools

    @JvmName("requireDigTools")
    fun getDigTools(): GrandpaMood {
        return digTools
    }

    override fun createHomeInCommand(): HomeInCommand {
        return HomeInBehavior(this)
    }

    // выбирает анимацию выхода из дома по настроению и подходящую анимацию двери
    override fun chooseHomeOutAnimations(i: Int): Pair<String, String> {
        // Mood type 1 gives the happy exit and 2 the sad one; any other value gives the plain
        // exit, and if the chosen animation is missing the bare "home_out" is used. The parameter
        // i is not read.
        val mood = digTools.getMoodType()
        var s = when (mood) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        if (!spineObject.state.hasAnimation(s)) {
            s = "home_out"
        }
        // The door animation is chosen by comparing the body animation with the first two entries
        // of homeOutTracks; any other name gets "open_home_out".
        val doorAnimation = when (s) {
            GrandpaHomeTracks.instance.homeOutTracks[0] -> "open_home_out_happy"
            GrandpaHomeTracks.instance.homeOutTracks[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        // If the door controller lacks the chosen door animation, "open_home_out" is used instead.
        val door = if (villageArena.doorController.hasAnimation(doorAnimation)) doorAnimation else "open_home_out"
        return Pair(s, door)
    }

    fun isInDoorScene(): Boolean {
        if (isInvisible()) return false
        // Only a visible actor running a GrandpaBase2 script can be in a door scene. The peep
        // commands count only under GrandpaSingleAction, while home-in and home-out count for any
        // GrandpaBase2.
        val s = script ?: return false
        val s2 = s as? GrandpaBase2 ?: return false
        return (s2 is GrandpaSingleAction && s2.commandQueue.currentType in listOf(
            GrandpaSingleAction.DoorPeepCommand::class,
            GrandpaSingleAction.PeepOutCommand::class,
            GrandpaSingleAction.PeepOutCandleCommand::class,)
                || s2.commandQueue.currentType in listOf(
            HomeInBehavior::class,
            HomeOutCommand::class
        ))
    }


    companion object {
        private val joyAnimations = arrayOf("joy/joy", "joy/joy2", "joy/joy3")
        fun getJoyAnimations(): Array<String> {
            return joyAnimations;
        }
    }

    class HomeInBehavior(private val grandpa: GrandpaActor, private val direction: Int = 1)
        : HomeInCommand() {

        /**
         * Scenes are tried only when grandpa is not in a hurry. Case 1 needs "home_in/scene".
         * Cases 2 and 3 both need "home_in/scene_pig2" and differ only in the door animation. A
         * missing animation, or any other i, falls through to the plain entry.
         */
        private fun chooseHomeInAnimations(i: Int): Pair<String, String> {
            val grandpa = grandpa
            val state = grandpa.spineObject.state
            if (!grandpa.isInHurry()) {
                when (i) {
                    1 -> {
                        if (state.hasAnimation("home_in/scene")) {
                            return Pair("home_in/scene", "open_home_in_scene")
                        }
                    }
                    2 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_scene_pig2")
                    }
                    3 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_with_pan")
                    }
                }
            }
            // Prefers "home_in/direct" and falls back to the bare "home_in" when the skeleton
            // lacks it.
            return Pair(
                if (!state.hasAnimation("home_in/direct")) "home_in"
                else "home_in/direct",
                "open_home_in")
        }

        fun getController(): VillageArena {
            return grandpa.villageArena
        }

        override fun play() {
            grandpa.direction = direction
            // nextInt(4) yields 0, 1, 2 or 3, and 0 is the plain entry. Scenes need both
            // isSceneAllowed() and no hurry.
            val i = if (isSceneAllowed() && !grandpa.isInHurry()) Random.nextInt(4) else 0
            val p1 = getController().doorController.doorSprite
                ?: throw IllegalStateException("Required value was null.")
            val door = p1.worldPositionXZ
            // Forced animations replace the chosen pair, but i still sets the duration and starts
            // the pig or grandma scene below.
            val pair = getForcedAnimations() ?: chooseHomeInAnimations(i)
            // Sets the duration only if it is still unset (NaN): scene 1 gives 3, scenes 2 and 3
            // give 286 / 30 ≈ 9.53, and the plain entry gives 1.
            if (duration.isNaN()) {
                val scale = when (i) {
                    1 -> 3f
                    2 -> 286 / 30f
                    3 -> 286 / 30f
                    else -> 1.0f
                }
                duration = scale
            }
            val track =
                    grandpa.spineObject.setAnimation(0, pair.first, false, false)

            // door
            val door_trck =
                getController().doorController.playAnimation(pair.second, state2.timeFactor)

            // Grandpa's track and the door track are recorded as a pending transition pair only
            // when both calls returned a track.
            if (track != null && door_trck != null) {
                state2.pendingTransitions.add(Pair(track, door_trck))
            }

            // scene
            when (i) {
                2 -> {
                    val pig = getController().pig
                    pig.isVisible = true
                    pig.direction = 2
                    pig.setFlipX(false)
                    pig.worldX = grandpa.worldX
                    pig.worldY = grandpa.worldY
                    // The pig is placed at grandpa's x and y, with its z one unit past the door's
                    // second coordinate.
                    pig.worldZ = door.coords()[1] + 1
                    pig.spineObject.setPlaying(true)

                    // nextInt(3, 6) excludes 6, so the sound is pig3.ogg, pig4.ogg or pig5.ogg,
                    // delayed by 120000 / 30 = 4000 ms.
                    val number = Random.nextInt(3, 6)
                    grandpa.sound.playVillageSoundDelayed((120000 / 30f).toLong(), "pig$number.ogg")

                    // One of two door-opening animations is picked at random; it plays at the
                    // script's time factor, and the pig is hidden when it completes.
                    val pigTrack = pig.spineObject.setAnimation(0, listOf("scene/open_door", "scene/open_door2")
                            .random(Random), false, true)
                    pigTrack.timeScale = state2.timeFactor
                    pigTrack.runOnComplete {
                        pig.isVisible = false
                    }
                    if (track != null) {
                        state2.pendingTransitions.add(Pair(track, pigTrack))
                    }

                    // A zero-length update applies the new animation to the pig right away.
                    pig.spineObject.update(0.0f)
                }
                3 -> {
                    val grandma = getController().grandma
                    grandma.direction = 2
                    // In scene 3, grandma runs the pan scene, which places her next to the door
                    // position.
                    grandma.runScript(HomeInPanFrom(grandma, door))
                }
            }

            getController().doorController.playAnimation("idle", 1f, true)
        }

        class HomeInPanFrom(grandma: Grandma, private val pig: Point2)
            : GrandmaBase("pan") {
            /** How long the pan scene lasts, in ms of script time, once startTimer() runs. */
            private var delay = 0L
            /**
             * Until startTimer runs, the end time stays at Long.MAX_VALUE, so doTick never
             * finishes the script early.
             */
            private var endMillis = Long.MAX_VALUE

            private fun startTimer() {
                endMillis = elapsedMillis + delay
            }

            override fun doTick(dt: Long) {
                super.doTick(dt)
                if (elapsedMillis >= endMillis) finish()
            }

            /**
             * The delay must be set before startTimer runs, because startTimer reads it: elapsed 0
             * gives an end time of 4100 ms.
             */
            override fun onEnterHook() {
                delay = 4100L
                grandma.finishActivityIfSet()
                // Grandma stands 5 units along x and 1 unit along the second coordinate from the
                // point passed as pig.
                grandma.worldPositionXZ = Point2(pig.data[0] + 5, pig.data[1] + 1)
                addPlayAnimation("door_open/pan")
                startTimer()
            }
        }

    }

    /**
     * Debug builds add the mood indicator only outside tests. The wander begins with the home-out
     * start.
     */
    fun startWandering() {
        if (CoreConfig.debug && !CoreConfig.isTesting) {
            addMoodIndicator()
        }
        loadAsync {
            val dest = GrandpaWander()
            dest.setHomeOutStart()
            runScript(dest)
        }
    }

    // выбирает сценарий по самому частому типу кур
    fun createChickenScript(): GrandpaBase2 {
        // Counts how many chicken scripts have each behaviour value; the LinkedHashMap keeps the
        // order in which values are first seen.
        val map = LinkedHashMap<Int, Int>()
        villageArena.chickenFlock.forEachScript {
            val x = it.behavior
            val i = map[x] ?: 0
            map[x] = 1 + i
        }
        // Throws IllegalStateException when the flock has no chicken scripts.
        check(map.isNotEmpty())
        // On a tie, maxByOrNull returns the first maximum in insertion order. Behaviours [25, 3,
        // 25] count as {25: 2, 3: 1}, which gives GrandpaSingleAction(1).
        val chickens = map.maxByOrNull { it.value }
        return if (chickens!!.key == 25)
            GrandpaSingleAction(1) else
            GrandpaBenchChickenFeed()
    }

    // true, если на сцене есть курица со сценарием и загруженной анимацией
    fun hasActiveChicken(): Boolean {
        // Returns false while grandpa has an activity. Otherwise it needs a child named "chicken"
        // that is a SkeletonActor with a script and a loaded Spine object.
        if (hasActivity()) {
            return false
        }
        val ch = arena.getContainer().getChildByNameOrNull("chicken") as? SkeletonActor
        if (ch == null || ch.script == null) return false
        return ch.spineObject.isLoaded
    }

    /** Dresses grandpa in [outfit] (a skin), kept over the weather's choice until taken off. */
    fun putOn(outfit: String) {
        baseAnimation = outfit
    }

    /** Takes [outfit] off again; another outfit he wears stays. */
    fun takeOff(outfit: String) {
        // Compares by value, so taking off anything other than the current outfit leaves it on.
        if (baseAnimation == outfit) baseAnimation = null
    }

    /** Back to the clothes the weather and season choose (onAfterShow). */
    fun resetClothes() {
        baseAnimation = null
    }

    /** Grandpa's body track plays a walk or run. */
    fun isWalking(): Boolean {
        // Reads only the body track (index 0). "walk/0" and "run/run" both count as walking.
        val name = trackNames[0]
        return name.startsWith("walk") || name.contains("walk/") || name.startsWith("run")
    }

    /** Grandpa sits on the bench while his script is a bench scene. */
    fun isSitting(): Boolean = script is GrandpaBench

    /** Sends grandpa to the bench; his wander goes on afterwards. */
    fun sit() {
        runScriptViaWander(GrandpaBench(0))
    }

    /** Grandpa is in a hurry while his gait is the run (a script's "run" mode). */
    fun isInHurry(): Boolean = activityType == "run"

    /**
     * Does nothing once the actor is disposed.
     */
    fun anyAction() {
        if (isDisposed) {
            return
        }
        // The script is chosen from the mood level before it is lowered below. The first action
        // chooses between 3 and 0 by a random draw around the mood level. Later actions choose 5
        // (peeping out with a candle) after dusk, otherwise 4.
        val script =
            if (digTools.getActionCount() == 0) {
                // With a mood level of 0.6 and spread 0.1, the draw usually exceeds 0.5 and leads
                // to GrandpaSingleAction(3).
                val r = MathUtil.gaussianRandom(digTools.getMoodLevel(), 0.1f, 0f)
                if (r > 0.5f)
                    GrandpaSingleAction(3) else
                    GrandpaSingleAction(0)
            } else if (isSunBelowTwilight())
                GrandpaSingleAction(5) else
                GrandpaSingleAction(4)
        // The first action sets the mood to 0.05. Later actions lower it by 0.1 with a floor of
        // 0.05, so 0.3 becomes 0.2 and 0.1 becomes 0.05.
        if (digTools.getActionCount() == 0) {
            digTools.setMoodLevel(0.05f)
        } else {
            digTools.setMoodLevel(max(0.05f, digTools.getMoodLevel() - 0.1f))
        }
        runScript(script)
    }

    /**
     * Runs one named animation as its own script; i becomes the script's variant.
     */
    fun playAnimation(animation: String, i: Int = 0) {
        val script = GrandpaSingleAnimation(animation)
        script.variant = i
        runScript(script)
    }

    fun playTestScene(i: Int = 0) {
        val script = GrandpaTestScene()
        script.variant = i
        runScript(script)
    }

    fun isInvisible(): Boolean {
        // A disposed actor reports false, not invisible, so callers such as isInDoorScene go on to
        // check its script.
        if (isDisposed) {
            return false
        }
        return !isVisible
    }

}

/** The holiday the flag effect also dresses up for (MomentDay.isHoliday's id). */
private const val NATIONAL_HOLIDAY = 5

/** The glint on grandpa's glasses takes the landscape's current light colour, opaque. */
private fun ArenaLandscape.getGlareColor(): Vec4 {
    // Starts from an all-ones Vec4 and then fills it with the sky's light colour at alpha 1.
    val color = Vec4(1f)
    ColorUtil.fillRgba(color.data, getLandscape().context.sky.lightColor, 1f)
    return color
}
