/*
 * Drives a grandpa who wanders the village landscape looking for mushrooms. Each think step either
 * plays a random pause, pluck or kick animation, or walks a random step. Every move is a command
 * (walk, delay, callback, animation) added to the base class's queue, so the order in which
 * methods add them is the order they run. Before each walk, the step is tested against the
 * viewport edges and the slanted, top and ground borders. A hard impact replaces the step with a
 * turn or an off-viewport respawn, and a soft one shortens it. onEnterHook installs the mushroom
 * skeleton and home animations, and doFinish removes them.
 */
package yo.nativeland.village.grandpa

import kotlin.math.sqrt
import kotlin.random.Random

import rs.core.AngleUtil
import rs.core.Direction
import rs.core.MathUtil
import rs.core.CoreConfig
import rs.core.log
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.core.service.ErrorReporter
import rs.core.severe
import rs.core.util.StringUtil
import rs.lib.mp.geom.GeomUtil
import rs.lib.mp.geom.LineSegment
import rs.lib.mp.math.Point2

import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.ArenaDirections.Orientation.DIAGONAL
import yo.lib.mp.gl.landscape.arena.ArenaDirections.Facing.BACK
import yo.lib.mp.gl.landscape.arena.ArenaDirections.Facing.FRONT
import yo.lib.mp.gl.landscape.arena.walk.ArenaWalkLookup
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonDescriptor
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.StopMoveCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.HomeInCommand
import yo.nativeland.village.human.HomeNames
import yo.nativeland.village.human.HomeOutCommand
import yo.nativeland.village.human.HumanActor
import yo.nativeland.village.human.RotateHumanCommand
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand

class GrandpaMushrooms : GrandpaBase2("grandpa_mushrooms") {
    /**
     * Rolled at 50% after each walking step, so the next think step runs doRandomAction instead of
     * walking; it is cleared first, so two random actions never follow each other.
     */
    private var idleTurn = false
    /**
     * Milliseconds (180000 = 3 minutes) compared with elapsedMillis in ViewportImpact: once
     * exceeded, leaving the view while facing direction 1 sends grandpa home instead of respawning
     * him.
     */
    private val timeout = 180000L

    /**
     * These two values only reach viewportBounds: 360 - 50 = 310 and 250 - 50 = 200 become the x
     * values of its two ends.
     */
    private val fullCircle = 360f
    private val maxDistance = 250f

    /**
     * Built on first use and then kept, so later changes to the map's z range do not move this
     * border.
     */
    private val viewportBounds: LineSegment by lazy { createViewportBounds() }

    /**
     * With 20% chance it first queues a 1 to 3 s pause (80%) or the look_for animation (20%), and
     * then returns in 80% of those cases; a pluck or kick therefore follows with 0.8 + 0.2 × 0.2 =
     * 84% chance.
     */
    private fun doRandomAction() {
        val r = Random.Default
        if (r.nextFloat() < 0.2f) {
            if (r.nextFloat() < 0.8f) {
                val ms = (RandomUtils.range(1f, 3f) * 1000).toLong()
                addDelay(ms)
            } else {
                prepareForAnimation()
                addPlayAnimation("mushrooms/look_for")
            }
            if (r.nextFloat() < 0.8f) {
                return
            }
        }
        // 70% plucks a mushroom; otherwise a kick and "it_seemed" are drawn with equal weights.
        val plucking = r.nextFloat() < 0.7f
        var anim: String
        var pickedMushroom: String? = null
        if (plucking) {
            // The fun mushroom only comes from this 5% branch, because mushroomNames leaves it
            // out.
            var mushroom = if (r.nextFloat() < 0.05f) {
                funMushroomName
            } else {
                mushroomNames[r.nextInt(mushroomNames.size)]
            }
            pickedMushroom = mushroom
            val isSpecial = specialMushroomNames.contains(mushroom)
            // For the fun mushroom: pluck_fun 80%, pluck_surprise 0.2 × 0.4 = 8%, pluck 12%; other
            // ordinary mushrooms get surprise 40% and pluck 60%.
            if (!isSpecial) {
                anim = if (mushroom == funMushroomName && r.nextFloat() < 0.8f) {
                    "mushrooms/pluck_fun"
                } else {
                    if (r.nextFloat() < 0.4f) {
                        "mushrooms/pluck_surprise"
                    } else {
                        "mushrooms/pluck"
                    }
                }
            } else {
                // Names in specialMushroomNames get plain pluck or throw_away, weighted 0.4 to
                // 0.1.
                anim = WeightedRandom(
                    Pair(0.4f, "mushrooms/pluck"),
                    Pair(0.1f, "mushrooms/throw_away")
                ).next() as String
            }
        } else {
            anim = WeightedRandom(
                Pair(0.5f, pickKickAnim()),
                Pair(0.5f, "mushrooms/it_seemed")
            ).next() as String
        }
        // The stop command goes in before the attachment callback, so the mushroom shows only once
        // the walk has halted.
        prepareForAnimation()

        if (plucking) {
            // Every plucking branch assigns pickedMushroom, so this check holds whenever it is
            // reached.
            checkNotNull(pickedMushroom)
            enqueueCallback {
                spineObject.setAttachment("mushroom", pickedMushroom)
            }
        }

        addPlayAnimation(anim)

        if (plucking) {
            // Runs after the animation command, setting the attachment back to an empty name.
            enqueueCallback {
                spineObject.setAttachment("mushroom", "")
            }
        }

    }

    /**
     * Called whenever a non-plucking action is built, even when "it_seemed" wins the draw.
     */
    private fun pickKickAnim(): String {
        return RandomUtils.pick(arrayOf(
            "mushrooms/kick_muhomor",
            "mushrooms/kick_poganka"
        ))
    }

    /**
     * Used by ViewportImpact after the timeout: walk to x 0, z 0, wait for the door, go home, then
     * ask the queue to process these commands at once.
     */
    private fun addInitialCommands() {

        val e = GoCommand(2, Point2(0f, 0f))
        e.setFollowDirection(1)
        addCommand(e)


        addCommand(WaitDoorCommand())
        addCommand(HomeInCommand())

        commandQueue.processQueue()


    }

    /**
     * Walking steps: horizontal angles move 100 to 400 units, any other angle 50 to 75 units,
     * measured from the current position.
     */
    override fun onThinkStep() {
        if (idleTurn) {
            idleTurn = false
            doRandomAction()
            return
        }

        idleTurn = Random.nextFloat() < 0.5f

        checkOutOfBounds(null)
        val nextAngle: Int = pickNextAngle()
        var delta: Point2

        if (ArenaDirections.isHorizontal(nextAngle)) {
            delta = human.getOffsetInDirection(nextAngle, 100f + Random.nextFloat() * 300f)
        } else {
            delta = human.getOffsetInDirection(nextAngle, 50f + Random.nextFloat() * 25f)
        }

        val pos = human.worldPositionXZ

        val actor = arenaActor as? HumanActor
        val currentAngle = actor?.getAngleName()

        log("doThinking(), delta=$delta, pos=$pos, currentAngle=$currentAngle, nextAngle=$nextAngle")

        // A hard impact queues its own move and this step is dropped; a soft one replaces delta
        // with the shortened step to the border, which is then walked.
        val impact = findViewportImpact(delta)
        if (impact != null) {
            val isHard = impact.hard
            log("impact=$impact, isHard=$isHard")
            delta = impact.delta
            // An approaching impact whose step is still longer than 500 units is logged as severe
            // but walked anyway.
            if (impact.isApproaching && sqrt(delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1]) > 500f) {
                severe("impact delta length is too long")
            }
            if (impact.hard) {
                impact.perform()
                return
            }
        }

        log("before stepgo")

        addStepGoFrom(arenaActor.worldPositionXZ.add(delta))

        log("after stepgo")
    }

    /**
     * && binds tighter than ||, so this is (walk and not ending in "home_") or any idle animation.
     */
    override fun isDirectAnimation(baseAnim: String): Boolean {
        return baseAnim.startsWith("mushrooms/walk") && !baseAnim.endsWith("home_") || baseAnim.startsWith("mushrooms/idle")
    }


    /**
     * Only x above 500 or z above getMaxZ count as lost. In debug mode the landscape stops
     * playing. Otherwise grandpa is put back at x 0 on the porch, the position is reported, and,
     * if crash-on-error is set, the same exception is thrown on the render thread 500 ms later.
     */
    private fun checkOutOfBounds(pos: Point2?) {
        val pos = pos ?: arenaActor.worldPositionXZ

        if (pos.values[0] > 500 || pos.values[1] > getMaxZ()) {
            if (CoreConfig.isDebugMode) {
                val o = landscapeView
                val nest = o.landscape
                nest.isPlay = false
            } else {
                val e = IllegalStateException("DEFERRED 500 ms. GrandpaActor gone way too far")
                if (CoreConfig.isCrashOnError) {
                    val s = landscapeView.stage
                    // If the stage, renderer or thread controller is null, nothing is posted and
                    // only the report happens.
                    s?.renderer?.threadController?.postAfter({
                        throw e
                    }, 500)
                }
                // The reset happens whether or not a crash is scheduled.
                arenaActor.worldX = 0f
                arenaActor.worldZ = getStartZ()
                val r = ErrorReporter
                r.putFloat("x", pos.values[0])
                r.putFloat("z", pos.values[1])
                r.report(e)
            }
        }

    }

    /**
     * Only when facing direction 2 with positive worldX: a 100-unit ray to the right is tested
     * against viewportBounds. A hit turns grandpa back with a probability interpolated from the
     * hit distance, impact × 100 units, over the range 0 to 250.
     */
    private fun pickNextAngle(): Int {
        var a = human.currentAngle
        var randomlyBackOnNetPosition = false
        val dir = arenaActor.direction
        if (dir == 2 && human.worldX > 0) {

            val r = LineSegment(Point2(human.worldX, human.worldZ), Point2(human.worldX + 100f, human.worldZ))
            val impact = r.intersect(viewportBounds)

            if (impact != null) {
                // the closer to the viewport bounds, the more likely to turn back
                val i = MathUtil.interpolate(impact * 100f, 0f, 250f, 1f, 0.01f)
                if (Random.nextFloat() < i) {
                    randomlyBackOnNetPosition = true
                }
            }
        }
        // Turning back adds 180 modulo 360, e.g. 45 becomes 225. Otherwise a 50% draw either keeps
        // a diagonal angle or turns a horizontal one by ±45 (180 gives 135 or 225), or else snaps
        // the angle to horizontal.
        val doUp = Random.nextFloat() < 0.5f


        if (randomlyBackOnNetPosition) {
            a += 180
            return a % 360
        }

        if (doUp) {

            val diagonal = ArenaDirections.isDiagonal(a)
            if (diagonal) {
                return a
            }

            val horizontal = ArenaDirections.isHorizontal(a)
            if (horizontal) {
                a += if (Random.nextBoolean()) 45 else -45
                return a
            }
            // Reached only for an angle that is neither diagonal nor horizontal.
            throw IllegalStateException("Check failed.")
        } else {
            return ArenaDirections.toHorizontal(a)
        }

    }

    override val speed: Float get() {
        return 2f
    }

    /**
     * While walking, a non-local direction is negated and shifted into 0..360 (30 becomes 330). It
     * is then snapped to an arena angle whose id names the mushrooms walk animation.
     */
    override fun getAnimationName(direction: Float, local: Boolean): String? {
        if (arenaActor.activityType == "walk") {
            val dir = 360f
            val a = (360f + direction * (if (local) 1f else -1f)) % dir
            val i = ArenaDirections.snapAngle(a);
            val r = ArenaDirections.byAngle(i)
            return "mushrooms/walk/" + r.getId()
        }
        return super.getAnimationName(direction, local)
    }


    /**
     * The start of the map's z range; getTopZ returns its end, and both bound the borders in
     * findImpactFrom.
     */
    private fun getGroundZ(): Float {
        return villageArena.villageMap.zRange.start
    }

    /** Beyond the farthest level by more than the level gap, grandpa has gone astray. */
    private fun getMaxZ(): Float = getTopZ() + villageArena.villageMap.gap

    /** Where a lost grandpa is put back: the porch, in front of the house he came out of. */
    private fun getStartZ(): Float = villageArena.villageMap.porchLevel.offset

    /** A standing animation starts from a stand: a walk in progress is stopped first. */
    private fun prepareForAnimation() = addCommand(StopMoveCommand())

    /** The state a resumed walk restores (1: on the way to [targetPosition]). */
    private var state = 0

    /** Where the resumed walk heads; setting it queues the walk there. */
    private var targetPosition: Point2? = null
        set(value) {
            field = value
            // Setting null only stores the value and queues nothing.
            if (value != null) addStepGoFrom(value)
        }

    /**
     * The mushroom walk has horizontal and diagonal animations only (its walk lookup holds
     * diagonal offsets and pickNextAngle never turns vertical).
     */
    private val isVerticalWalk = false

    private fun getLimitX(): Float {
        return maxDistance - 50f
    }

    private fun getTopZ(): Float {
        return villageArena.villageMap.zRange.end
    }

    private fun getAngleLimit(): Float {
        return fullCircle - 50f
    }

    /**
     * The slanted border runs from x 310 at the top z to x 200 at the ground z, so the allowed x
     * shrinks towards the ground.
     */
    private fun createViewportBounds(): LineSegment {
        val h0 = getAngleLimit()
        val z0 = getTopZ()

        return LineSegment(Point2(h0, z0), Point2(getLimitX(), getGroundZ()))
    }

    /**
     * The base class finishes first; then the profile and home animations set in onEnterHook are
     * cleared.
     */
    override fun doFinish() {
        super.doFinish()
        log("GrandpaMushrooms.doFinish()")
        arenaActor.setActorProfile(null)
        human.homeNames = null
    }

    /**
     * Installs the mushroom skeleton with a walk lookup scaled by the actor's scale, sets the home
     * animations, and starts walking facing direction 2. With flag 1, the targetPosition setter
     * queues a walk to 200 below the top z. Otherwise grandpa waits for the door, spawns, leaves
     * the house and rotates to his direction.
     */
    override fun onEnterHook() {
        log("GrandpaMushrooms.onEnterHook()")

        val actor = arenaActor
        val descriptor = SkeletonDescriptor()
        descriptor.setName("mushrooms")


        val walkLookup = ArenaWalkLookup()
        walkLookup.speedScale = 0.55f
        walkLookup.minValue = 7
        walkLookup.maxValue = 5
        walkLookup.startPoint = LegPair(arenaActor.scale * 8f)
        walkLookup.endPoint = LegPair(arenaActor.scale * 6.1f)
        // Leg offsets are given per facing for diagonal walks only and are scaled by the actor's
        // scale.
        walkLookup.setClosestToDstMap(mapOf(
                DIAGONAL to mapOf(
                        FRONT to LegPair(Point2(0.55f, 4.95f).scale(arenaActor.scale)),
                        BACK to LegPair(Point2(11.13f, 3.5f).scale(arenaActor.scale))
                )
        ))
        walkLookup.setAfterDstMap(mapOf(
                DIAGONAL to mapOf(
                        FRONT to LegPair(Point2(3.57f, 3f).scale(arenaActor.scale)),
                        BACK to LegPair(Point2(2.17f, 1.28f).scale(arenaActor.scale))
                )
        ))

        descriptor.walkPart = walkLookup

        val flags = SkeletonDescriptor.SkeletonFlags()
        with(flags) {
            flipped = false
            setInterpolated(true)
        }
        descriptor.setFlags(flags)

        actor.setActorProfile(descriptor)

        human.homeNames = HomeNames("mushrooms/home_out", "mushrooms/home_in")
        actor.activityType = "walk"
        actor.direction = 2

        if (hasFlag(1)) {
            state = 1
            targetPosition = Point2(0f, getTopZ() - 200f)
        } else {
            addCommand(WaitDoorCommand())
            enqueueCallback { prepareSpawn() }
            addCommand(HomeOutCommand())
            // The rotation runs as a script command at the angle of the current direction 2.
            addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(actor.direction).toInt())))
        }
    }


    /**
     * Moves only without precipitation and only in the "summer" or "autumn" moment.
     */
    override fun canMove() = !weatherModel.hasPrecipitation() && (momentKey == "summer" || momentKey == "autumn")


    /**
     * e is an absolute destination; the walk is exact and continuous.
     */
    private fun addStepGoFrom(e: Point2) {
        log("addStepGo(), dst=$e")
        val command = GoCommand(e)
        command.setExact(true)
        command.setContinuous(true)
        addCommand(command)
    }

    /**
     * Casts the step, lengthened by 50 units, against the slanted, top and ground borders,
     * skipping any whose bounds the step's box misses. A hit at t ≤ 0 (at or behind the start)
     * returns at once as a hard impact. Otherwise the line is cut at t and shortened by 50 again,
     * and the shortest cut over all borders wins. The result is hard when it is under 50 units.
     */
    private fun findImpactFrom(delta: Point2): Impact? {

        val line = LineSegment(arenaActor.worldPositionXZ, arenaActor.worldPositionXZ.add(delta)).copy()
        line.extend(50f)

        val topLine = LineSegment(Point2(0f, getTopZ()), Point2(100f, getTopZ()))
        val groundLine = LineSegment(Point2(100f, getGroundZ()), Point2(0f, getGroundZ()))

        val borders = arrayOf(viewportBounds, topLine, groundLine)

        var impact: Point2? = null
        var vistime = 0f
        for (border in borders) {
            if (!GeomUtil.intersects(border, line.getBounds())) {
                continue
            }
            val t = line.intersect(border)
            // t is a fraction along the lengthened line, so t above 1 lies beyond the step.
            if (t == null || t > 1f) {
                continue
            }
            if (t <= 0f) {
                val i = BorderImpact(t, delta.scale(t))
                i.hard = true
                return i
            }
            val cut = line.copy()
            cut.scale(t)
            cut.extend(-50f)
            val current = impact
            if (current != null) {
                val d = cut.getDelta()
                val closer = sqrt(d.values()[0] * d.values()[0] + d.values()[1] * d.values()[1]) <
                        sqrt(current.values[0] * current.values[0] + current.values[1] * current.values[1])
                if (!closer) {
                    continue
                }
            }
            impact = cut.getDelta()
            vistime = t
        }

        val a = impact
        if (a != null) {
            val i = BorderImpact(vistime, a)
            i.hard = sqrt(a.values[0] * a.values[0] + a.values[1] * a.values[1]) < 50f
            return i
        }
        return null
    }

    /**
     * When both kinds exist, the viewport impact is used only if the border impact is approaching
     * and the viewport one is either not approaching or shorter; otherwise the border impact is
     * used.
     */
    private fun findViewportImpact(delta: Point2): Impact? {
        val l = findViewportImpactInternal(delta)
        val i = findImpactFrom(delta)

        val result: Impact? =
                if (l == null) i
                else if (i == null) l
                else if (i.isApproaching && (!l.isApproaching || sqrt(l.delta.values[0] * l.delta.values[0] + l.delta.values[1] * l.delta.values[1]) <
                                sqrt(i.delta.values[0] * i.delta.values[0] + i.delta.values[1] * i.delta.values[1]))) {
                    l
                } else i

        return result
    }

    /**
     * Side 1 for steps towards negative x, side 2 otherwise. The test line lies 300 units inward
     * from that viewport edge. A hit at t in (0, 1] gives a soft impact with the step scaled by t;
     * beyond 1 there is none.
     */
    private fun findViewportImpactInternal(delta: Point2): Impact? {
        val side = if(delta.values[0] < 0) 1 else 2
        val lim = 300f
        val viewportLine = getViewportLine(side, lim)
        val caminoLine = LineSegment(arenaActor.worldPositionXZ, arenaActor.worldPositionXZ.add(delta))
        val intersects = GeomUtil.intersects(viewportLine, caminoLine.getBounds())
        if (!intersects) {
            return null
        }
        val impact = caminoLine.intersect(viewportLine)
        if(impact == null || (impact > 1)) return null
        if(impact > 0 && impact <= 1) {
            return ViewportImpact(side, impact, delta.scale(impact))
        } else {
            // already at the viewport border: hard impact
            val newDelta = Point2(Direction.sign(arenaActor.direction) * 100f, 0f)
            // The 100-unit probe in the actor's direction is tested against the edge line itself
            // (lim 0); checkNotNull throws if the probe misses it.
            val impact2 = checkNotNull(LineSegment(arenaActor.worldPositionXZ, arenaActor.worldPositionXZ.add(newDelta)).intersect(getViewportLine(side, 0f)))
            val i = ViewportImpact(side, impact2, newDelta.scale(impact2))
            i.hard = true
            return i
        }
    }

    /**
     * Spans depths camR to camR + 500. When the viewport edge minus lim lies at or beyond ±300 on
     * this side, the edge positions at both depths are used; otherwise the line starts at ±300 and
     * its far end is projected. Lines for side 2 are reversed.
     */
    private fun getViewportLine(side: Int, lim: Float): LineSegment {
        val field = landscapeView.projector
        val camR = landscapeView.nearDistance
        val c1 = camR + 500f
        var start = Direction.sign(side) * 300f
        var end = field.worldToScreenY(field.screenToWorldY(start, camR), c1)
        val end1 = arenaActor.getViewportSideWorldX(side, camR) - Direction.sign(side) * lim
        val end2 = arenaActor.getViewportSideWorldX(side, c1) - Direction.sign(side) * lim
        if (!(Direction.sign(side) * (end1 - start) < 0f)) {
            start = end1;
            end = end2
        }
        val viewportLine = LineSegment(Point2(start, camR), Point2(end, c1))
        if (side == 2) viewportLine.reverse()
        return viewportLine
    }

    /**
     * distance is the intersection fraction; only a positive one counts as approaching. hard
     * decides whether onThinkStep performs the impact instead of walking the shortened step.
     */
    private abstract class Impact(private val distance: Float, val delta: Point2) {
        var hard = false
        fun perform() {
            apply()
        }
        abstract fun apply()
        val isApproaching: Boolean
            get() = distance > 0
        override fun toString(): String {
            return "delta=$delta"
        }
    }

    private inner class ViewportImpact(private val side: Int, impact: Float, delta: Point2) : Impact(impact, delta) {

        /**
         * Walks to the edge, waits 500 ms, then reads the elapsed time in a callback. Past the
         * timeout while facing direction 1, grandpa is placed at the top z and sent home.
         * Otherwise he reappears at spawnX facing away from that side and walks 200 units back
         * into view.
         */
        override fun apply() {
            addStepGoFrom(arenaActor.worldPositionXZ.add(delta))
            addDelay(500)
            enqueueCallback {
                log("Off Viewport spawn, impact.side=" + Direction.getName(side) + ",  pos=" + arenaActor.worldPositionXZ)

                var remainingTime = elapsedMillis
                if(arenaActor.direction == 1 && remainingTime > timeout) {
                    arenaActor.worldZ = getTopZ()
                    arenaActor.worldX = spawnX
                    checkOutOfBounds(null)
                    addInitialCommands()
                    return@enqueueCallback
                }

                arenaActor.direction = Direction.opposite(side)
                arenaActor.worldX = spawnX

                log("new offViewportWorldX=" + arenaActor.worldX + ", direction=" + arenaActor.direction + ", viewportSideWorldX.left=" +
                        arenaActor.getViewportSideWorldX(1))

                checkOutOfBounds(null)

                // The stand angle follows the new direction: 0 for direction 2, 180 otherwise.
                arenaActor.standDirection = if(arenaActor.direction == 2) 0 else 180
                addCommand(GoCommand(Point2(arenaActor.worldX + Direction.sign(arenaActor.direction) * 200f, arenaActor.worldZ)))

            }
        }

        val spawnX: Float
            get() {
                // E.g. when sign(side) is +1 and the off-viewport x is 250, then 250 - 300 < 0 and
                // 300 is used instead.
                val viewportSideWorldX = Direction.sign(side) * 300f
                val offViewportWorldX = arenaActor.getOffViewportWorldX(side)
                // stay at the viewport side if the off-viewport position lies inside of it
                if (Direction.sign(side) * (offViewportWorldX - viewportSideWorldX) < 0f) {
                    return viewportSideWorldX
                }
                return offViewportWorldX
            }

        override fun toString(): String {
            return "View, " + super.toString() + ", side=" + Direction.getName(side)
        }
    }

    private inner class BorderImpact(impact: Float, delta: Point2) : Impact(impact, delta) {



        /**
         * Tries turns relative to the current angle in list order and skips vertical results
         * unless vertical walks exist. It keeps a turn only if a 50-unit probe in that direction
         * meets no border. The first kept entry, the smallest turn listed, is then walked.
         */
        override fun apply() {

            // weight to relative angle
            val angles = kotlin.arrayOf<Pair<Float, Int>>(
                    4f to -45,
                    4f to 45,
                    3f to -90,
                    3f to 90,
                    2f to -135,
                    2f to 135,
                    1f to 180)
            val angle = human.currentAngle

            val hasVertical = isVerticalWalk
            log("searching for way out...")
            // determine possible routes

            val pass: List<Pair<Float, Int>> = angles.mapNotNull {
                // Normalises into 0..359, e.g. current 0 with -45 gives 315.
                val newAngle = (angle + it.second + 360) % 360
                if(!ArenaDirections.isVertical(newAngle) || hasVertical) {
                    val startPos = human.getOffsetInDirection(newAngle, 50f)
                    val impactOutline = findImpactFrom(startPos)
                    if (impactOutline != null) {
                        log("relAngle=" + it.second + ", impact=" + impactOutline + ", reactionDelta=" + startPos)
                    }
                    if(impactOutline == null) {
                        it.first to newAngle
                    } else {
                        null
                    }
                } else {
                    log("vertical angle skipped, angle=$newAngle")
                    null
                }
            }

            // With no free direction, the position and angle are recorded in the reporter and the
            // impact throws.
            if (pass.isEmpty()) {
                val reporter = ErrorReporter
                reporter.putString("pos", arenaActor.worldPositionXZ.toString())
                reporter.putInt("currentAngle", angle)
                throw IllegalStateException("Border hard impact. No way out found.")
            }

            var maxImpact = pass.first()

            // When the chosen diagonal changes side, a free horizontal angle (multiple of 180) is
            // preferred; it must be on the chosen diagonal's side, or the check throws.
            if(!hasVertical && ArenaDirections.isDiagonal(maxImpact.second) && ArenaDirections.getSide(angle) != ArenaDirections.getSide(maxImpact.second)) {
                val element = pass.find { it.second % 180 == 0 }
                if(element != null) {
                    if (!(ArenaDirections.getSide(element.second) == ArenaDirections.getSide(maxImpact.second))) {
                        throw IllegalStateException("Check failed.")
                    }
                    maxImpact = element
                }
            }

            val index = maxImpact.second
            val reactionDelta = human.getOffsetInDirection(index, 50f)
            log("after hard impact, delta=$reactionDelta, bestAngle=$index")

            addStepGoFrom(arenaActor.worldPositionXZ.add(reactionDelta))
        }

        override fun toString(): String {
            return "Border, " + super.toString()
        }
    }


    companion object {
        private val allMushroomNames = StringUtil.createSequence("mushroom_", 16, 0)
        // all but the fun mushroom
        private val mushroomNames = allMushroomNames.copyOfRange(1, allMushroomNames.size)
        private val funMushroomName = "mushroom_0"
        /**
         * These nine names get the pluck-or-throw_away choice in doRandomAction instead of the
         * surprise and fun variants.
         */
        private val specialMushroomNames = arrayOf("mushroom_1", "mushroom_2", "mushroom_4", "mushroom_6", "mushroom_7", "mushroom_8", "mushroom_12", "mushroom_13", "mushroom_14")
    }
}
