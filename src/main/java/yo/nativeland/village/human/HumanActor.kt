/*
 * Defines an abstract arena actor for village humans that drives a Spine skeleton. Body animations
 * play on track 0, and the hand pose on track 1 follows it. Tracks 3 and 4 carry head animations,
 * and a carried item is attached to a hand, centre or custom slot. When a body animation starts,
 * onTrackPlayed wires footstep events, syncs the hand track and chooses a head routine by
 * headVariation. After each script tick, updateBodyDirection rereads the body track. While the
 * actor is on stage, an environment listener reselects the skin, and changing direction detaches
 * and reattaches any carried item.
 */
package yo.nativeland.village.human

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.DirectionUtil
import rs.core.event.FunctionSignal
import rs.core.log
import rs.core.random.RandomUtils
import rs.core.severe
import rs.core.util.StringUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonDescriptor
import yo.nativeland.village.VillageArena
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.grandpa.tools.GrandpaHomeTracks
import rs.lib.mp.spine.frame

/**
 * Subclasses supply the walk timing thresholds and the home-in and home-out choices; everything
 * else here works through the ScriptHuman script when one is attached, and does nothing or returns
 * early otherwise.
 */
abstract class HumanActor(arena: ArenaLandscape) : ArenaActor(arena) {

    // Dispatches the foot index (0 - both, 1 - left, 2 - right) on every step
    val eventDispatcher = FunctionSignal<Int>()

    /**
     * Returned by getDefaultDirection; updateBodyDirection starts from it and uses it when the
     * body track is empty.
     */
    private val defaultDirection = 1

    /**
     * Seeded once, on first use, from the current time; only playCarryAnimation draws from it.
     */
    private val random by lazy { Random(App.currentTimeMillis()) }

    /**
     * Base animations for which alternativeAnimation replaces the skin while the environment's
     * alternative state is enabled.
     */
    var variantAnimations: Array<String> = emptyArray()

    /**
     * Slots that applySlotColors writes the colour transform to.
     */
    var colorSlotNames: Array<String> = emptyArray()

    /**
     * Looked up with the raw value passed to setSkeleton, so a null name looks up the null key
     * rather than "grandpa".
     */
    protected var skeletonTrackMap: Map<String?, Int> = emptyMap()

    /**
     * Mix time of the empty animation queued on track 3 before each random head animation.
     */
    var mixDuration = 0.3f
        private set

    /**
     * Chooses the head routine in onTrackPlayed; updateHeadLook sets it back to RANDOM when
     * carryTimer runs out.
     */
    var headVariation = HeadVariation.RANDOM
        private set

    private val trackCount = 8

    var handItem: Fight? = null

    /**
     * Starts false, so the setTintEnabled(true) in init counts as a change and runs
     * applySlotColors.
     */
    private var tintEnabled = false

    /**
     * Milliseconds left before updateHeadLook reverts to random head motion; setHeadVariation
     * defaults it to Int.MAX_VALUE.
     */
    private var carryTimer = 0

    /**
     * Actor that updateHeadLook turns the head toward on track 4; while null, updateHeadLook only
     * counts the timer down.
     */
    var headTarget: Actor? = null

    var behavior: HumanBehavior? = null

    /**
     * Hand side of the carried item, with 0 meaning none; a nonzero value alone makes hasCarryItem
     * true even when carryItem is null.
     */
    var carryDirection = 0

    /**
     * Kept after detaching so reattachCarryItem can rebuild the attachment; cleared only by
     * removeCarryItem with a matching name.
     */
    var carryItem: CarryItem? = null
        private set

    var isOccupied = false

    /**
     * Slot used for carry type 4; attachCarryItem throws if it is still null when that type is
     * attached.
     */
    private var slotName: String? = null

    private var boneName: String? = null

    /**
     * The skin is reselected only when the value really changes, so assigning the same name twice
     * does no work.
     */
    var baseAnimation: String? = null
        set(value) {
            if (field == value) return
            field = value
            refreshBaseAnimation()
        }

    /**
     * Read only by refreshBaseAnimation, so a new value shows at the next skin refresh.
     */
    private var alternativeAnimation: String? = null

    val hasCarryItem: Boolean
        get() = carryItem != null || carryDirection != 0

    /**
     * A human is turn-ready exactly when it holds or has a side set for a carried item.
     */
    override val isTurnReady: Boolean
        get() = hasCarryItem

    /** The hand track's pose for the carried item: "tracks/hand/<animation>/<handAnimationName>". */
    val handAnimationName: String
        get() = getHandPose()

    /** The walk animations' speed scale where the walk state gives none. */
    var speedScale = 1f
        set(value) {
            // Passed to setDefaultScale on every assignment, including the same value.
            field = value
            setDefaultScale(value)
        }

    var skeletonScale = 1f
        set(value) {
            // Pushed to setSpineScale on every assignment.
            field = value
            setSpineScale(value)
        }

    /** The frames a second the human's skeleton is keyed at; [frameScale] converts its frames to the player's 30. */
    var frameRate = 30f

    /**
     * With the frameRate of 10 set in init, this gives 30 / 10 = 3.
     */
    val frameScale: Float
        get() = 30f / frameRate

    /** The hand track an item's pose plays on, by skeleton (setSkeleton). */
    var defaultTrack = 1

    /**
     * The property setters run here, so setDefaultScale(2.2) and setSpineScale(5) are applied at
     * construction. colorSlotNames is still empty, so the tint touches no slot until onLoaded
     * applies it again.
     */
    init {
        walkSpeed = 50f
        speedScale = 2.2f
        skeletonScale = 5f
        standMode = SkeletonActor.StandMode.BY_ANIMATION
        frameRate = 10f
        setTintEnabled(true)
    }

    /**
     * Takes effect only at the next refreshBaseAnimation: a change of baseAnimation, stage add or
     * environment change.
     */
    fun setAlternativeAnimation(value: String?) {
        alternativeAnimation = value
    }

    fun setSkeleton(value: String?) {
        // The comparison uses the raw value, so setSkeleton(null) still proceeds when the current
        // name is "grandpa".
        if (skeletonName == value) return
        // A null skeleton name loads "grandpa", and a name missing from skeletonTrackMap uses
        // track 1.
        skeletonName = value ?: "grandpa"
        defaultTrack = skeletonTrackMap[value] ?: 1
        updateAnimationFlags()
    }

    /**
     * Colours are rewritten only when the flag flips.
     */
    fun setTintEnabled(value: Boolean) {
        if (tintEnabled == value) return
        tintEnabled = value
        applySlotColors()
    }

    fun setSlotAndBone(slotName: String, boneName: String) {
        this.slotName = slotName
        this.boneName = boneName
    }

    /**
     * Runs when the actor is added to the stage and on every environment change, reselecting the
     * skin before the subclass hook.
     */
    private fun playAnimationCommand() {
        refreshBaseAnimation()
        refreshAfterLoad()
    }

    /**
     * Hook for subclasses after the skin is refreshed; empty here.
     */
    protected open fun refreshAfterLoad() {}

    private fun applySlotColors() {
        // Every listed slot gets the same eight values; only the fourth depends on tintEnabled (1
        // when enabled, 0 otherwise).
        val color = floatArrayOf(1f, 1f, 1f, if (tintEnabled) 1f else 0f, 0f, 0f, 0f, 0f)
        for (slot in colorSlotNames) {
            spineObject.setSlotColorTransform(slot, color)
        }
    }

    /**
     * The alternative skin is used only when all three conditions hold. For example, with
     * baseAnimation "a" listed in variantAnimations, an alternative "b" and the state enabled, the
     * skin is "b"; otherwise it is baseAnimation, which may be null.
     */
    private fun refreshBaseAnimation() {
        setSkin(
            if (context.environment.state.alternative.isEnabled() && alternativeAnimation != null &&
                variantAnimations.contains(baseAnimation)
            ) alternativeAnimation else baseAnimation
        )
    }

    val villageArena: VillageArena
        get() = arena as VillageArena

    protected val villageLandscape: VillageLandscape
        get() = getLandscape() as VillageLandscape

    /**
     * Walk start and end animations return a speed factor instead of the parent's angle.
     * "walk/end_right" and "walk/end_left" do not end with "_end", so they are matched by name.
     */
    override fun getAnimationAngle(name: String, time: Float): Float {
        when (name) {
            "walk/start" -> return walkStartFactor(time)
            "walk/end" -> return walkEndFactor(time)
            "walk/end_right" -> return walkEndFactor(time)
            "walk/end_left" -> return walkEndFactor(time)
        }
        // Catches every other walk end, such as "walk/90_end".
        if (name.contains("walk/") && name.endsWith("_end")) {
            return walkEndFactor(time)
        }
        return super.getAnimationAngle(name, time)
    }

    /**
     * The progress MathUtil.progress gives for t between walkStartThreshold and 1 is square-rooted
     * and scaled by walkSpeed. A progress of 0.25 with walkSpeed 50 gives 50 × 0.5 = 25, so the
     * factor rises fast at first.
     */
    private fun walkStartFactor(time: Float): Float {
        val t = time.coerceIn(0f, 1f)
        val progress = MathUtil.progress(t, walkStartThreshold, 1f)
        return (walkSpeed - 0f) * progress.pow(0.5f) + 0f
    }

    /**
     * Falls linearly from walkSpeed to 0 as progress goes from 0 to 1; with walkSpeed 50 and
     * progress 0.4 it gives 30.
     */
    private fun walkEndFactor(time: Float): Float {
        val t = time.coerceIn(0f, 1f)
        val progress = MathUtil.progress(t, walkEndStart, walkEndEnd)
        val speed = walkSpeed
        return speed + (0f - speed) * progress
    }

    /**
     * Binds the script to this actor. If the script has a controller, runs a GoToGrandpaCommand
     * for it with the same flagMask instead. The arrived callback goes to runScript either way.
     */
    fun goThenRun(script: ArenaScript, arrived: ((Script) -> Unit)? = null) {
        script.actor = this
        val targetScript = script.getController()?.let {
            GoToGrandpaCommand(it).apply {
                flagMask = script.flagMask
            }
        } ?: script
        runScript(targetScript, arrived)
    }

    /**
     * Slot colours are written again once the skeleton has loaded, since the write in init found
     * no slots.
     */
    override fun onLoaded() {
        super.onLoaded()
        applySlotColors()
    }

    /**
     * The idle pose matches the angle of whatever track 0 is playing, or "idle/0" when nothing is.
     */
    override fun onEnter() {
        super.onEnter()
        startAnimation(idleAnimation)
    }

    /**
     * Placed on walk path node 2 facing direction 2, hidden; the direction setter also moves any
     * carried item to the other hand.
     */
    fun hideAtStart() {
        worldPositionXZ = arena.getWalkPath().getNode(2).position.copy()
        direction = 2
        isVisible = false
    }

    /**
     * Only body track 0 is handled. Walk animations get step-event listeners. The script's hand
     * track name for the animation decides whether track 1 is restarted with every loop, played
     * once, or cleared. Direct animations may then start a head routine; any other animation
     * clears head tracks 3 and 4.
     */
    override fun onTrackPlayed(trackIndex: Int, data: AnimationData, entry: SpineTrackEntry?) {
        val that = script as? ScriptHuman ?: return
        val name = trackNames[trackIndex]
        // Despite its name, this is the entry of track 0, the body track, which carries the loop
        // and step events.
        val handTrack = animationTracks[0]
        if (trackIndex != 0) return
        if (handTrack != null && data.name.contains(walkAnimationPrefix)) {
            handTrack.setListener { _, type, _, eventName ->
                // 5 is the spine event notification
                if (type == 5) {
                    when (eventName) {
                        "step_left" -> stepSoundFor(1)
                        "step" -> stepSoundFor(0)
                        "step_right" -> stepSoundFor(2)
                    }
                }
            }
        }
        // No hand name for this body animation means track 1 is faded out below.
        val trackName = that.getHandTrackName(data.name)
        if (handTrack != null && !trackName.isNullOrEmpty()) {
            if (data.isLoop) {
                // For looping bodies this listener also handles step events, so walk loops still
                // sound their steps.
                handTrack.setListener { _, type, _, eventName ->
                    // Restart the hand track together with every loop of the body track
                    if (type == 0) {
                        that.animator.playTrackAnimation(
                            1,
                            data.copy(name = trackName, delay = 0f)
                        )
                    }
                    // 5 is the spine event notification
                    if (type == 5 && data.name.contains(walkAnimationPrefix)) {
                        when (eventName) {
                            "step_left" -> stepSoundFor(1)
                            "step" -> stepSoundFor(0)
                            "step_right" -> stepSoundFor(2)
                        }
                    }
                }
            } else {
                // A one-shot body animation starts its hand pose once, immediately, with no
                // queueing.
                that.animator.playTrackAnimation(
                    1,
                    data.copy(name = trackName, queue = false, delay = 0f)
                )
            }
        } else {
            that.animator.clearTrack(1, 0.2f)
        }
        if (handTrack != null && that.isDirectAnimation(data.name)) {
            val prefix = that.getHandTrackPrefix(name)
            val last = that.getHandTrackPrefix(data.name)
            // The head routine restarts when track 3 is empty, or when the hand-track prefixes of
            // trackNames[0] and the new animation both exist and differ.
            if (trackNames[3].isEmpty() || (prefix != null && last != null && last != prefix)) {
                when (headVariation) {
                    // NONE leaves track 3 as it is; TARGET is served by updateHeadLook on track 4
                    // instead.
                    HeadVariation.NONE, HeadVariation.TARGET -> {}
                    HeadVariation.RANDOM -> playHeadAnimation(true)
                    HeadVariation.RANDOM_FORWARD -> playCarryAnimation()
                }
            }
        } else {
            that.animator.clearTrack(3, 0.08f)
            that.animator.clearTrack(4, 0.08f)
        }
    }

    /**
     * Picks a head folder from the skeleton profile and body angle, falling back to the walk
     * mapping and then "tracks/head2/0/". It plays a random left or right look there and chains
     * itself on completion, so looks keep coming until the track is replaced or cleared.
     */
    private fun playHeadAnimation(immediate: Boolean) {
        val that = script as? ScriptHuman
        if (that == null || !that.headEnabled) return
        val prefix = descriptor?.let { it.path + "/tracks/head/" + getAngleName() + "/" }
            ?: headTrackForWalk(trackNames[0])
            ?: "tracks/head2/0/"
        // Each call picks either side with equal chance.
        val animName = prefix + listOf("head_left", "head_right").random()
        if (that.spineObject.state.hasAnimation(animName)) {
            val current = trackNames[3].substringAfterLast('/')
            // An empty animation is queued first, so each look blends out of the previous one over
            // mixDuration after a random delay.
            that.spineObject.state.addEmptyAnimation(3, mixDuration, that.randomHeadDelay(current))
            val track = that.animator.playTrackAnimation(
                3,
                AnimationData(
                    animName, false, !immediate, false,
                    that.randomHeadDelay("head"), Float.NaN
                )
            ) ?: return
            // Chained calls pass false; immediate only changes the third AnimationData flag.
            track.runOnComplete { playHeadAnimation(false) }
        } else {
            // A missing look is logged only for profile or walk-specific folders; the default
            // folder fails quietly.
            if (prefix != "tracks/head2/0/" && !spineObject.state.hasAnimation(animName)) {
                severe("=== $name: Head animation not found: $animName")
            }
            that.animator.clearTrack(3, 0.08f)
        }
        // Track 4 is cleared on both branches, but not when playTrackAnimation returned null and
        // the method already returned.
        that.animator.clearTrack(4, 0.08f)
    }

    /**
     * Only name, type, a copy of the pivot and the angle are kept in carryItem. A later
     * reattachCarryItem therefore uses scale 1, zero offset and skew, and no actor.
     */
    fun addCarryItem(
        direction: Int, carryType: Int,
        itemName: String, actor: Actor?,
        scaleX: Float, scaleY: Float,
        pivot: Point2 = Point2(0f), startOffset: Point2 = Point2(0f),
        skew: Float = 0f, angle: Float = 0f
    ) {
        carryDirection = direction
        carryItem = CarryItem(itemName, carryType, Point2(pivot), angle)
        attachCarryItem(direction, carryType, itemName, actor, scaleX, scaleY, pivot, startOffset, skew, angle)
    }

    /**
     * Moves the head through headTurnTracks with entry 1 as the hub. It first returns from the
     * current entry to 1: 0 goes straight, 2 goes directly, and 3 goes via 2. It then goes out to
     * a randomly chosen 0, 2 or 3, with 3 reached via 2. For example, from entry 3 with a roll of
     * 0, it queues 3, 2, 1, then 0, and repeats on completion.
     */
    private fun playCarryAnimation() {
        val that = script as? ScriptHuman
        if (that == null || !that.headEnabled) return
        val tracks = GrandpaHomeTracks.instance
        val name1 = tracks.headTurnTracks[1]
        // nextInt(3) gives each of entries 0, 2 and 3 a one-in-three chance.
        val name2 = when (random.nextInt(3)) {
            0 -> tracks.headTurnTracks[0]
            1 -> tracks.headTurnTracks[2]
            else -> tracks.headTurnTracks[3]
        }
        val name3 = trackNames[3]
        if (name3 == tracks.headTurnTracks[0]) {
            that.animator.playTrackAnimation(
                3, AnimationData(
                    name1, false, true, false,
                    that.randomHeadDelay(name3), Float.NaN
                )
            )
        } else if (name3 == tracks.headTurnTracks[2]) {
            that.animator.playTrackAnimation(
                3, AnimationData(
                    name3, false, true, true,
                    that.randomHeadDelay(name3), Float.NaN
                )
            )
            that.animator.playTrackAnimation(
                3, AnimationData(
                    name1, false, true, false,
                    0f, Float.NaN
                )
            )
        } else if (name3 == tracks.headTurnTracks[3]) {
            that.animator.playTrackAnimation(
                3, AnimationData(
                    name3, false, true, true,
                    that.randomHeadDelay(name3), Float.NaN
                )
            )
            that.animator.playTrackAnimation(
                3, AnimationData(
                    tracks.headTurnTracks[2], false, true, true,
                    0f, Float.NaN
                )
            )
            that.animator.playTrackAnimation(
                3, AnimationData(
                    name1, false, true, false,
                    0f, Float.NaN
                )
            )
        }
        val track = when (name2) {
            tracks.headTurnTracks[0] -> that.animator.playTrackAnimation(
                3, AnimationData(
                    name2, false, true, false,
                    that.randomHeadDelay(name1), Float.NaN
                )
            )

            tracks.headTurnTracks[2] -> that.animator.playTrackAnimation(
                3, AnimationData(
                    name2, false, true, false,
                    that.randomHeadDelay(name1), Float.NaN
                )
            )

            tracks.headTurnTracks[3] -> {
                that.animator.playTrackAnimation(
                    3, AnimationData(
                        tracks.headTurnTracks[2], false, true, false,
                        that.randomHeadDelay(name1), Float.NaN
                    )
                )
                that.animator.playTrackAnimation(
                    3, AnimationData(
                        name2, false, true, false,
                        0f, Float.NaN
                    )
                )
            }

            else -> null
        }
        // name2 is always one of the matched entries, so this throws only when playTrackAnimation
        // returned null.
        checkNotNull(track) { "track is null, name2=$name2" }
        track.runOnComplete { playCarryAnimation() }
        that.animator.clearTrack(4, 0.08f)
    }

    /**
     * Does nothing without a recorded item; otherwise rebuilds it on the side given by the current
     * direction.
     */
    fun reattachCarryItem() {
        val item = carryItem ?: return
        attachCarryItem(carryDirection, item.carryType, item.name, pivot = item.pivot, angle = item.angle)
    }

    /**
     * Chooses the slot and bone by carry type and hand side, adds the base rotation, and rotates
     * the pivot by the final angle. It then attaches either a skeleton actor or a named
     * attachment.
     */
    private fun attachCarryItem(
        direction: Int, carryType: Int, itemName: String,
        actor: Actor? = null, scaleX: Float = 1f, scaleY: Float = 1f,
        pivot: Point2 = Point2(0f), startOffset: Point2 = Point2(0f),
        skew: Float = 0f, angle: Float = 0f
    ) {
        var handDirection = direction
        // carryDirection is stored relative to facing direction 1, so any other facing mirrors the
        // hand.
        if (this.direction != 1) {
            handDirection = DirectionUtil.flip(handDirection)
        }
        val itemSlot = checkNotNull(
            when (carryType) {
                3 -> "center_obj"
                4 -> slotName
                else -> if (handDirection == 1) "object_l" else "object_r"
            }
        )
        val itemBone = checkNotNull(
            when (carryType) {
                3 -> "center_obj"
                4 -> boneName
                else -> if (handDirection == 1) "object_l" else "object_r"
            }
        )
        // Types 3 and 4 keep the given angle; every other type is turned 90 degrees.
        val itemAngle = angle + when (carryType) {
            1 -> 90f
            3, 4 -> 0f
            else -> 90f
        }
        val offset = pivot.copy()
        // Degrees to radians. For example, pivot (10, 0) with a type 1 item at angle 0 gives
        // itemAngle 90 and a rotated offset of about (0, 10).
        val rad = 0.017453292f * itemAngle
        val sin = sin(rad)
        val cos = cos(rad)
        val x = offset.v[0]
        val y = offset.v[1]
        offset.v[0] = x * cos - y * sin
        offset.v[1] = x * sin + y * cos
        if (CoreConfig.debug && trackDebug) {
            log(
                "===" + name + ".attachItemToHand(slot=" + itemSlot + " bone=" + itemBone + " item=" + itemName +
                    " angle=" + itemAngle + ")"
            )
        }
        if (actor != null) {
            // Only skeleton actors can be attached; any other actor type throws here.
            check(actor is SkeletonActor)
            attachSkeleton(
                itemSlot, itemBone,
                scaleX, scaleY,
                itemAngle,
                startOffset.v[0], startOffset.v[1],
                offset.v[0], offset.v[1],
                skew, true, actor
            )
            return
        }
        registerAttachment(
            itemSlot, itemBone,
            scaleX, scaleY,
            itemAngle,
            startOffset.v[0], startOffset.v[1],
            offset.v[0], offset.v[1],
            skew, true, itemName
        )
    }

    /**
     * carryItem stays set, so the direction setter can reattach it right after.
     */
    fun detachCarryItem() {
        val item = carryItem ?: return
        detachItem(item.name)
    }

    /**
     * Every slot a carried item can use is emptied whatever the name; the name only selects the
     * entry removed from attachments.
     */
    fun detachItem(item: String) {
        slotName?.let { spineObject.removeSkeletonFromSlot(it) }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachments.remove(item)
    }

    fun removeCarryItem(itemName: String) {
        detachItem(itemName)
        // Only the matching item clears the carry record; another name just detaches the slots.
        if (carryItem?.name == itemName) {
            carryItem = null
            carryDirection = 0
        }
    }

    /**
     * A timer of Int.MAX_VALUE keeps the variation until it is set again; a target is needed for
     * TARGET to turn the head.
     */
    fun setHeadVariation(type: HeadVariation, target: Actor? = null, timer: Int = Int.MAX_VALUE) {
        headVariation = type
        headTarget = target
        carryTimer = timer
    }

    /**
     * Measures how many screen units one world step of distance spans along x and along z. It
     * scales the direction vector by those lengths around the actor's screen position, then
     * unprojects. The result is a world offset from worldPositionXZ, not a position.
     */
    fun getOffsetInDirection(angle: Int, distance: Float): Point2 {
        val projector = getLandscape().projector
        val vector = ArenaDirections.getDirectionVector(angle)
        val screenPosition = projector.project(worldPositionXZ)
        val dx = projector.project(worldPositionXZ.add(Point2(distance, 0f))).v[0] - screenPosition.v[0]
        val dz = projector.project(worldPositionXZ.add(Point2(0f, distance))).v[1] - screenPosition.v[1]
        // Vertical directions take their x length from the z step as well.
        val length = if (ArenaDirections.isVertical(angle)) dz else dx
        return projector.unproject(
            Point2(
                screenPosition.v[0] + abs(length) * vector.v[0],
                screenPosition.v[1] + abs(dz) * vector.v[1]
            )
        ).subtract(worldPositionXZ)
    }

    /**
     * Counts carryTimer down by deltaMs, and on expiry switches to random head motion. That also
     * clears headTarget, so the method then returns. Otherwise it blends a left or right head look
     * on track 4 by how far the target is from the body's forward angle.
     */
    fun updateHeadLook(deltaMs: Int) {
        val that = script as? ScriptHuman ?: return
        carryTimer -= deltaMs
        if (carryTimer <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            playHeadAnimation(true)
        }
        val target = headTarget ?: return
        val baseTrack = headTrackForWalk(trackNames[0]) ?: "tracks/head2/0/"
        val walkAngle = getAngleByAnimation(trackNames[0])
        // A zero walk angle is replaced by 30 as the neutral head angle.
        val topAngle = if (abs(walkAngle) < 1e-6f) 30 else walkAngle
        val originBottom = that.toImageSpace2(that.positionRelativeToOrigin.add(Point2(0f, 50f)))
        val lookVector = that.toImageSpace2(Point2(target.worldX, target.worldZ)).subtract(originBottom).normalize()
        // Mirrors the look vector for the facing side, so left and right mean the same thing
        // relative to the body.
        lookVector.v[0] = lookVector.v[0] * DirectionUtil.sign(direction)
        // The offset from topAngle is scaled to -1..1 over 45 degrees. A target at 75 degrees with
        // topAngle 30 gives 1 (head_left at full weight); one at 12 degrees gives -0.4 (head_right
        // at weight 0.4).
        val turn = min(max((atan2(lookVector.v[1], lookVector.v[0]) * 57.29578f - topAngle) / 45f, -1f), 1f)
        val side = if (turn > 0f) 0 else 1
        val animName = baseTrack + arrayOf("head_left", "head_right")[side]
        // The look is restarted only when the side changes; its weight is updated on every call.
        if (trackNames[4] != animName) {
            that.animator.playTrackAnimation(
                4,
                AnimationData(animName, false, false, false, 0f, Float.NaN)
            )
        }
        animationTracks[4]?.setAlpha(abs(turn))
    }

    /**
     * Flips the facing, which also reattaches any carried item. It then restarts hand track 1 with
     * the pose for the new side at the body's current frame, so hand and body stay in step. It
     * throws if track 0 is empty.
     */
    fun flipDirection() {
        direction = DirectionUtil.flip(direction)
        val current = checkNotNull(spineObject.state.getCurrent(0))
        current.frame = getEntryFrame(current, 1f)
        val animationName = checkNotNull(current.animationName)
        val pose = animationName.substringAfterLast("/")
        clearTrack(1)
        val entry = playTrack(1, "tracks/hand/" + pose + "/" + getHandPose())
        entry.setFrame(current.frame)
    }

    /**
     * Maps a body animation to its head folder; other names give null, and callers fall back to
     * "tracks/head2/0/".
     */
    private fun headTrackForWalk(walkAnim: String): String? = when (walkAnim) {
        "home_in/scene" -> "tracks/head2/0/"
        "home_in/direct" -> "tracks/head2/0/"
        "walk/0" -> "tracks/head2/0/"
        "walk/from_45" -> "tracks/head2/from_45/"
        "walk/45" -> "tracks/head2/45/"
        "walk/from_90" -> "tracks/head2/from_90/"
        "walk/90" -> "tracks/head2/90/"
        "walk/0_to_45" -> "tracks/head2/45/"
        "walk/45_to_90" -> "tracks/head2/90/"
        "walk/90_to_90" -> "tracks/head2/45/"
        else -> null
    }

    /**
     * Prefers the script's rotation animation toward the requested side, then the one toward the
     * opposite side, and lets rotateThenPlay call lambda. Without either, or before loading, it
     * flips at once and calls lambda directly. Body animations ending in "90" flip silently; every
     * other case logs the warning. The cast throws if the script is not a ScriptHuman.
     */
    fun flipWithCallback(isRight: Boolean, nextAnim: String, lambda: () -> Unit) {
        val script = script
        if (isLoaded) {
            val that = script as ScriptHuman
            val rotateAnim = that.getRotationAnim(trackNames[0], isRight)
            if (rotateAnim != null && spineObject.state.hasAnimation(rotateAnim)) {
                that.rotateThenPlay(rotateAnim, nextAnim, isRight) { lambda() }
                return
            }
            val rotateBackAnim = that.getRotationAnim(trackNames[0], !isRight)
            if (rotateBackAnim != null && spineObject.state.hasAnimation(rotateBackAnim)) {
                that.rotateThenPlay(rotateBackAnim, nextAnim, !isRight) { lambda() }
                return
            }
            if (!trackNames[0].endsWith("90")) {
                severe(
                    "=== " + name + ": no way to flip from \"" + trackNames[0] + "\" to \"" + nextAnim +
                        "\". Animation can look weird"
                )
            }
            direction = DirectionUtil.flip(direction)
            lambda()
            return
        }
        severe(
            "=== " + name + ": no way to flip from \"" + trackNames[0] + "\" to \"" + nextAnim +
                "\". Animation can look weird"
        )
        direction = DirectionUtil.flip(direction)
        lambda()
    }

    /**
     * Derives the step-phase facing from track 0 and stores it through toBodyDirection;
     * afterScriptTick calls it every tick.
     */
    fun updateBodyDirection() {
        val name = trackNames[0]
        val entry = animationTracks[0]
        if (entry == null) {
            setBodyDirection(toBodyDirection(getDefaultDirection()))
            return
        }
        // The modulo gives the position within the current cycle; a trackTime of 2.4 over a
        // duration of 1 gives 0.4.
        val progress = entry.trackTime / entry.trackDuration % 1f
        val isTransition = name.contains("_to_")
        // For "walk/0_to_45_right" this gives "right", which flips the step side of transitions.
        val side = name.substringAfterLast("_")
        val isStraight = arrayOf(
            getWalkAnimation("default"), getWalkAnimation("0"), getWalkAnimation("45"),
            getWalkAnimation("90"), getWalkAnimation("from_45"), getWalkAnimation("from_90")
        ).contains(name)
        val isStart = name.endsWith("start")
        var dir = getDefaultDirection()
        if (isStraight || isTransition) {
            // The body faces the other way in the middle part of the step cycle
            val step = if (progress >= 0.3 && progress < 0.6) 2 else 1
            // At progress 0.4 a straight walk gets 2; a "_right" transition gets the flip of 2.
            dir = if (isTransition && side == "right") DirectionUtil.flip(step) else step
        } else if (isStart) {
            dir = 1
        }
        // This animation is forced to side 1 whatever the checks above chose.
        if (name == "home_out/default") {
            dir = 1
        }
        setBodyDirection(toBodyDirection(if (dir != 0) dir else 1))
    }

    /**
     * Falls back to the "grandpa" skeleton and a null skin; baseAnimation's setter refreshes the
     * skin only if it was set.
     */
    override fun doReset() {
        super.doReset()
        setSkeleton(null)
        baseAnimation = null
    }

    /**
     * Leaving resets the actor the same way an explicit reset does.
     */
    override fun doExited() {
        doReset()
    }

    /**
     * Kept as one field so the same function object that is added in doStageAdded can be removed
     * in doStageRemoved.
     */
    private val environmentListener: (Any?) -> Unit = { playAnimationCommand() }

    /**
     * Registers for environment changes, then applies the skin once for the current state.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        getLandscape().context.environment.onChange.add(environmentListener)
        playAnimationCommand()
    }

    /**
     * Without this removal, environment changes would keep refreshing an actor that is off stage.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        getLandscape().context.environment.onChange.remove(environmentListener)
    }

    /**
     * Distance is half the speed times the animation's scaled duration times factor, 35% more with
     * inertia. For example, speed 100, a scaled duration of 2 and factor 1 give 100, or 135 with
     * inertia. It throws when the duration is about 0 and returns 0 without a ScriptHuman script.
     */
    protected fun getAnimationDistance(animName: String, speed: Float, factor: Float): Float {
        val that = script as? ScriptHuman ?: return 0f
        val half = speed * 0.5f
        val duration = spineObject.state.getAnimationDuration(animName) * that.getAnimationSpeed(0, animName)
        check(duration > 1e-6f) {
            "probably animation " + animName + " not found, skeleton=" + spineObject.skelHash +
                ", loaded=" + spineObject.isLoaded
        }
        val distance = half * duration * factor
        return when (that.cmdTransition.inertia) {
            SkeletonActor.InertiaMode.INERTIA -> distance * 1.35f
            SkeletonActor.InertiaMode.NO_INERTIA -> distance
        }
    }

    fun getHandPose(): String {
        // checkNotNull throws when carryDirection is nonzero but no carryItem is recorded.
        if (!hasCarryItem) return "default"
        val item = checkNotNull(carryItem)
        val pose = when (item.carryType) {
            // Type 3 returns early with no side suffix; types 1 and 2 get "_" plus the side name,
            // mirrored when facing is not 1.
            3 -> return "hand_carry"
            1 -> "hand_carry"
            2 -> "hand_lowered"
            else -> error("carry type=" + item.carryType + " is unexpected")
        }
        val side = if (direction == 1) carryDirection else DirectionUtil.flip(carryDirection)
        return pose + "_" + DirectionUtil.getName(side)
    }

    /**
     * Only a real change runs; the item is detached and reattached so it moves to the hand that
     * matches the new facing.
     */
    override var direction: Int
        get() = super.direction
        set(value) {
            if (super.direction == value) return
            super.direction = value
            detachCarryItem()
            reattachCarryItem()
        }

    /**
     * Tries the plain name and then the "_left", "_right", "_start" and "_end" suffixes, stopping
     * at the first nonzero angle. "walk/45_left" yields 45 on the second try. A transition at an
     * angle of 0 falls through to the later suffixes.
     */
    override fun getAngleByAnimation(anim: String, time: Float, duration: Float): Int {
        var angle = directionAngleFor(anim, "", time, duration)
        if (angle == 0) angle = directionAngleFor(anim, "_left", time, duration)
        if (angle == 0) angle = directionAngleFor(anim, "_right", time, duration)
        if (angle == 0) angle = directionAngleFor(anim, "_start", time, duration)
        if (angle == 0) return directionAngleFor(anim, "_end", time, duration)
        return angle
    }

    fun getDefaultDirection(): Int = defaultDirection

    /**
     * 45 and 135 share one folder, as do 225 and 315; any other angle uses "0".
     */
    fun getAngleName(): String = when (getBodyAngle()) {
        0 -> "0"
        45, 135 -> "45"
        90 -> "90"
        225, 315 -> "from_45"
        270 -> "from_90"
        else -> "0"
    }

    /**
     * Steps 100 screen units along the body angle's direction, unprojects, and normalizes the
     * world difference.
     */
    fun getForwardVector(): Point2 {
        val projector = getLandscape().projector
        val angle = getBodyAngle()
        val vector = ArenaDirections.getDirectionVector(angle)
        return projector.unproject(Point2(x, y).add(vector.scale(100f))).subtract(worldPositionXZ).normalize()
    }

    val idleAnimation: String
        get() {
            // Thresholds sit halfway between poses: an angle of 30 gives "idle/45" and -30 gives
            // "idle/from_45".
            val current = spineObject.state.getCurrent(0) ?: return "idle/0"
            val angle = getAngleByTrack(current)
            return when {
                angle >= 60 -> "idle/90"
                angle >= 20 -> "idle/45"
                angle >= -20 -> "idle/0"
                angle >= -60 -> "idle/from_45"
                else -> "idle/from_90"
            }
        }

    /**
     * The foot is dispatched even without a sound controller; the sound plays only with a
     * ScriptHuman script that has one.
     */
    private fun stepSoundFor(foot: Int) {
        eventDispatcher.dispatch(foot)
        val script = script as? ScriptHuman
        script?.soundController?.play(RandomUtils.pick(FOOTSTEP_SOUNDS) + ".ogg")
    }

    /**
     * The leading "/" keeps names apart, so "/0_to_45" does not match "/45" and "/from_45_to_0"
     * does not match "/45_to_0". Transitions interpolate by time / duration, truncated toward
     * zero: "/0_to_90" at 0.5 of 2 gives 22. The flip turns peak mid-way, so "/45_to_flip_45"
     * gives 45 at either end and 90 at the halfway point. Unmatched names give 0.
     */
    private fun directionAngleFor(anim: String, anchor: String, time: Float, duration: Float): Int {
        return when {
            anim.endsWith("/45$anchor") || anim.endsWith("/diagonal_walk_45$anchor") -> 45
            anim.endsWith("/90$anchor") -> 90
            anim.endsWith("/from_45$anchor") || anim.endsWith("/diagonal_walk_from_45$anchor") -> -45
            anim.endsWith("/from_90$anchor") -> -90
            anim.endsWith("/0_to_45$anchor") -> (time / duration * 45f).toInt()
            anim.endsWith("/0_to_from_45$anchor") -> -(time / duration * 45f).toInt()
            anim.endsWith("/45_to_0$anchor") -> ((1f - time / duration) * 45).toInt()
            anim.endsWith("/from_45_to_0$anchor") -> -((1f - time / duration) * 45).toInt()
            anim.endsWith("/0_to_90$anchor") -> (time / duration * 90).toInt()
            anim.endsWith("/0_to_from_90$anchor") -> -(time / duration * 90).toInt()
            anim.endsWith("/90_to_0$anchor") -> ((1f - time / duration) * 90).toInt()
            anim.endsWith("/from_90_to_0$anchor") -> -((1f - time / duration) * 90).toInt()
            anim.endsWith("/45_to_90$anchor") -> (time / duration * 45).toInt() + 45
            anim.endsWith("/from_45_to_from_90$anchor") -> -45 - (time / duration * 45).toInt()
            anim.endsWith("/90_to_45$anchor") -> 90 - (time / duration * 45).toInt()
            anim.endsWith("/from_90_to_from_45$anchor") -> (time / duration * 45).toInt() - 90
            anim.endsWith("/45_to_flip_45$anchor") -> (90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/from_45_to_flip_from_45$anchor") -> -(90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/90_to_flip_45$anchor") -> 90 - (time / duration * 45).toInt()
            anim.endsWith("/from_90_to_flip_from_45$anchor") -> (time / duration * 45).toInt() - 90
            else -> 0
        }
    }

    /**
     * Used by walkStartFactor as the start of the progress range, and handed to scripts by
     * getScriptConfig.
     */
    abstract val walkStartThreshold: Float

    /**
     * Start of the walk-end progress range in walkEndFactor.
     */
    abstract val walkEndStart: Float

    /**
     * End of the walk-end progress range in walkEndFactor.
     */
    abstract val walkEndEnd: Float

    /** The walk timing this human's scripts go by. */
    fun getScriptConfig(): ScriptHuman.Config = ScriptHuman.Config(walkStartThreshold, walkEndStart, walkEndEnd)

    /**
     * Subclasses return the pair of home-out animations for the given index.
     */
    abstract fun chooseHomeOutAnimations(index: Int): Pair<String, String>

    /** The command that takes the human back into the house. */
    abstract fun createHomeInCommand(): HomeInCommand

    /**
     * Holds what reattachCarryItem needs to rebuild an attachment after a direction change.
     */
    class CarryItem(val name: String, val carryType: Int, val pivot: Point2, val angle: Float)

    /**
     * NONE runs no head routine, RANDOM runs playHeadAnimation, RANDOM_FORWARD runs
     * playCarryAnimation, and TARGET relies on updateHeadLook and headTarget.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET,
    }

    companion object {
        private val TRACK_VALUES = arrayOf(50f, 50f, 50f, 50f, 50f, 50f, 50f, 50f)
        /**
         * stepSoundFor picks one of these at random and appends ".ogg".
         */
        private val FOOTSTEP_SOUNDS = StringUtil.createSequence("footsteps", 7, 1)
    }

    /** Plays [name] on body track [index] at once, replacing what the track played. */
    fun playTrack(index: Int, name: String, loop: Boolean = true): SpineTrackEntry = spineObject.setAnimation(index, name, loop, false)

    /** The home-out/home-in animations HomeOutCommand and HomeInCommand play; scripts set them. */
    var homeNames: HomeNames? = null

    /** The body animations whose names hold this play the step events. */
    val walkAnimationPrefix: String
        get() = "walk/"

    /** The skeleton profile; its path is the folder of the human's head tracks. */
    val descriptor: SkeletonDescriptor?
        get() = getActorProfile()

    /** The frame of [entry] scaled by [scale], in the entry's own frames. */
    fun getEntryFrame(entry: SpineTrackEntry, scale: Float): Int =
        ((entry.frame * scale).toInt()).coerceIn(0, maxOf(0, entry.frameCount - 1))

    /** Which way the body faces within a step (1 or 2), as [updateBodyDirection] reads the body track. */
    private var bodyDirection = 1

    /**
     * Only stores the value; updateBodyDirection sets it on every tick.
     */
    fun setBodyDirection(value: Int) {
        bodyDirection = value
    }

    /** [dir] seen from the way the human faces. */
    fun toBodyDirection(dir: Int): Int = getToDirectionalAngle(dir)

    /** The body's screen angle (0..315) from the body track's animation. */
    fun getBodyAngle(): Int = Math.floorMod(currentAngle, 360)

    /**
     * Resolved through the current activity, so the straight-walk names that updateBodyDirection
     * compares against change with the activity.
     */
    fun getWalkAnimation(name: String): String = getActivityPath(name)

    /**
     * Runs after each script tick, so body direction reflects whatever the script just played.
     */
    override fun afterScriptTick() {
        super.afterScriptTick()
        updateBodyDirection()
    }

    /** The side the human faces, as a name ("left", "right"). */
    val directionSuffix2: String
        get() = DirectionUtil.getName(direction)

    /** The gait the human moves in ("walk", "run"). */
    fun currentGait(): String = currentActivityType

    /** Faces the other way. */
    fun turnAround() {
        // Goes through the direction setter, so any carried item switches hands.
        direction = DirectionUtil.flip(direction)
    }

    /** Plays [name] looped on the body track. */
    fun startAnimation(name: String) {
        // Replaces track 0 at once with a looping animation, which also fires onTrackPlayed's
        // body-track handling.
        playTrack(0, name)
    }


    /** Seconds a move of [distance] takes at [speed] in the animation [animName]; 0 when the speed is none. */
    fun computeMoveDuration(animName: String, speed: Float, distance: Float): Float =
        if (speed > 1e-6f) distance / speed else 0f

    /** Takes the human off the stage: hidden, with nothing playing, until a script shows it again. */
    fun moveOffstage() {
        // Tracks are cleared before hiding, so nothing keeps animating off screen.
        clearAllTracks()
        isVisible = false
    }

    /** Shows the human in the activity [activityType] (its gait or pose set, e.g. "yoga"). */
    fun showActor(activityType: String) {
        // The activity is set before showing, so the shown pose belongs to it.
        this.activityType = activityType
        showActor()
    }

    /** Dresses the human in the outfit (skin) [name]. */
    fun setOutfit(name: String) {
        // Goes straight to setSkin, bypassing baseAnimation, so the next skin refresh can replace
        // it.
        setSkin(name)
    }

}

/** A behaviour a village human follows between scripts. */
interface HumanBehavior
