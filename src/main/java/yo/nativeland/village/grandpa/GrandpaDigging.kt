/*
 * Scripts a village grandpa who carries a shovel out to one of two dig spots, digs there in rows
 * or a deep hole, and goes home, all as commands queued on GrandpaBase2. onEnterHook picks the
 * spot and queues the walk there, and onThinkStep queues the next batch of inner commands. Those
 * commands share state: BeginLineCommand marks the start of a row for the turn check, DigCommand
 * measures its own distance, and DigDeepCommand moves the oil jet and sets the fade that doTick
 * applies. doStart must create the oil jet skeleton before DigDeepCommand uses it, and doDispose
 * removes the carried items and the listener.
 */
package yo.nativeland.village.grandpa

import rs.core.AngleUtil
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.StopMoveCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.ScriptHuman
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.human.RotateHumanCommand

/**
 * Each instance follows one of two scripts through branch. In branch 0 he digs row after row, with
 * random sweating, turns and a possible treasure. In branch 1 he digs one short row and then a
 * deep hole with a random ending.
 */
class GrandpaDigging() : GrandpaBase2("grandpa_digging"), EventDispatcher.Listener {
    /**
     * Fixed for the life of the instance, and onThinkStep handles only the values 0 and 1.
     */
    private val branch = RandomUtils.requireRandomElement(arrayOf(0, 1))
    /**
     * onEnterHook sets this to the chosen spot. Each DigCommand then overwrites it with the
     * actor's position, so its travelled distance is measured from there.
     */
    private var digPosition = Point2(0f, 0f)
    /**
     * Start of the current row, set only by BeginLineCommand. onThinkStep compares the actor's x
     * with it to decide when to turn.
     */
    private var lastDigPosition = Point2(0f, 0f)
    /**
     * These flags mirror what the human carries, so the setters below add or remove an item only
     * when the state actually changes.
     */
    private var shovelFirstLayerShown = false
    private var shovelSecondLayerShown = false
    private var chestShown = false
    /**
     * When true, onThinkStep takes the finishing path and any running DigCommand ends on its next
     * update.
     */
    private var digDone = false
    /**
     * Set by afterDig, after which doTick lowers the oil jet alpha on every tick.
     */
    private var fading = false
    /**
     * getRotationAnim gives these animations the rotation/0 turn, except dig and dig_sweat, which
     * it matches first.
     */
    private val diggingAnimations = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val spineAnimations = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Navigation node id of the dig spot, 36 or 20. MoveActorCommand uses it as the target when he
     * leaves.
     */
    private var variant = 0
    /**
     * Created in doStart and disposed in doDispose, and null before doStart.
     */
    private var oilJet: SkeletonActor? = null

    override fun onEnterHook() {
        headEnabled = false
        // The actor's speed comes from digSpeedScale, so during the dig loop he only moves in its
        // push part.
        arenaActor.setAnimationFilter { animation, deltaTime ->
            digSpeedScale(this, animation, deltaTime)
        }
        var offset = Point2(0f)
        val digNode = listOf(36, 20).random()
        variant = digNode
        // For node 20 the spot is pushed past the node, away from node 3. With node 20 at (100, 0)
        // and node 3 at (60, 0), the offset is (39.6, 0) and digPosition is (139.6, 0).
        if (variant == 20) {
            val nodePos = nav.getNode(variant).position
            val helperPos = nav.getNode(3).position
            offset = nodePos.minus(helperPos).times(0.99f)
            digPosition = nav.getNode(variant).position.plus(offset)
        } else {
            digPosition = nav.getNode(variant).position
        }
        // With flag 1 he starts at the dig spot, facing direction 2 at node 20, and no walk is
        // queued.
        if (hasFlag(1)) {
            arenaActor.worldPositionXZ = digPosition
            if (variant == 20) {
                direction2 = 2
            }
        } else {
            // One time in five the walk is preceded by the intro, in which he goes part way, acts
            // out forgetting something, and goes back inside.
            if (random.nextInt(5) == 0) {
                spawnAtEntrance()
                queueIntroCommands(variant)
                addCommand(ShowSpadeCommand(true))
                spawnAtEntrance()
            } else {
                addCommand(ShowSpadeCommand(true))
                spawnAtEntrance()
            }
            // Node 20 needs node 3 as a waypoint, then a direct move with the same offset so that
            // he ends at digPosition rather than on the node.
            if (variant == 20) {
                addCommand(RouteToNodeCommand(3))
                val moveCommand = MoveActorCommand(variant)
                moveCommand.offset = offset
                addCommand(moveCommand)
            } else {
                addCommand(RouteToNodeCommand(variant))
            }
            addCommand(StopMoveCommand())
        }
    }

    override fun doStart() {
        super.doStart()
        // The oil jet skeleton is scaled like the actor, flipped, and kept for DigDeepCommand to
        // place and animate.
        villageArena.parts.createSkeleton("grandpa", "chest", "animation", 1f)
        villageArena.parts.createSkeleton("grandpa", "shovel", "animation", 1f)

        val skeletonActor3 =
            villageArena.parts.createSkeleton("grandpa", "diging_add", "oil_jet", actor.scale)
        skeletonActor3.flipState = 1
        oilJet = skeletonActor3
    }

    override fun doTick(deltaTime: Long) {
        super.doTick(deltaTime)
        val spineObject = oilJetSpineObject
        // The oil jet fades out over about nine seconds
        if (fading && spineObject != null) {
            // Each tick removes deltaTime/9000 of alpha, so a 16 ms tick lowers it by about
            // 0.0018.
            spineObject.alpha -= deltaTime / 1000f / 9f
        }
    }

    private fun queueIntroCommands(variant: Int) {
        // On an overcast sky, if he carries nothing, a stretch comes first. The first stop is node
        // 3 or node 34, depending on the dig spot.
        val skyState = weatherModel.sky.clouds
        if (skyState.isOvercast() && !human.hasCarryItem) {
            addCommand(StretchCommand())
        }
        if (variant == 20) {
            addCommand(RouteToNodeCommand(3))
        } else {
            addCommand(RouteToNodeCommand(34))
        }
        addCommand(StopMoveCommand())
        addCommand(ActionCommand("mini_scene/forgot_something"))
        addCommand(RouteToNodeCommand(2))
        // After he goes through the door, the 1000 ms delay holds him home before the commands
        // that onEnterHook queues next.
        addCommand(WaitDoorCommand())
        addCommand(human.createHomeInCommand())
        addCommand(DelayCommand(1000))
    }

    override fun doDispose() {
        super.doDispose()
        // The carried chest and shovel and the listener are removed here too, so none of them
        // outlives the script.
        oilJet?.dispose()
        human.removeCarryItem("chest")
        human.removeCarryItem("shovel")
        eventDispatcher.removeListenerEverywhere(this)
    }


    override fun onThinkStep() {
        // True only while track 0 plays the dig loop, which is when branch 0 continues a row
        // instead of starting one.
        val needDig = listOf("diging/dig").contains(arenaActor.trackNames[0])
        val done = digDone
        // After 180 seconds, or once digDone is set, the else path ends the dig and sends him
        // home.
        val isLongTime = elapsedSeconds > 180
        if (!done && !isLongTime) {
            when (branch) {
                0 -> {
                    if (needDig) {
                        // While he digs, one think step in five ends in a treasure and the walk
                        // home.
                        if (random.nextInt(5) == 0) {
                            addCommand(TreasureCommand())
                            addCommand(MoveActorCommand(variant))
                            addCommand(RouteToNodeCommand(2))
                            addCommand(WaitDoorCommand())
                            addCommand(human.createHomeInCommand())
                            addCommand(FinishCommand())
                        } else {
                            val brightness = arenaContext.brightness
                            // The chance to sweat grows in the dark. Brightness 0.75 gives
                            // sqrt(0.25) = 0.5, brightness 1 gives 0, and brightness 0 gives 1.
                            val probability = Math.sqrt((1f - brightness).toDouble()).toFloat()
                            val needSweat = random.nextFloat() < probability
                            // A row ends after more than 125 units of x from lastDigPosition. He
                            // then faces direction 1 for a positive move or direction 2 for a
                            // negative one, marks a new row and digs 10 units.
                            val dx = actor.worldX - lastDigPosition.data[0]
                            if (dx > 0f && Math.abs(dx) > 125f) {
                                if (needSweat) addCommand(ActionCommand("diging/dig_sweat"))
                                addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
                                addCommand(BeginLineCommand())
                                addCommand(DigCommand(10))
                            } else if (dx < 0f && Math.abs(dx) > 125f) {
                                if (needSweat) addCommand(ActionCommand("diging/dig_sweat"))
                                addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(2).toInt())))
                                addCommand(BeginLineCommand())
                                addCommand(DigCommand(10))
                            } else if (needSweat) {
                                addCommand(DigCommand(75))
                                addCommand(ActionCommand("diging/dig_sweat"))
                                addCommand(DigCommand(65))
                            } else {
                                addCommand(DigCommand(140))
                            }
                        }
                    } else {
                        // When he is not yet digging, the carried spade is hidden, the start
                        // animation plays, and a first row of 10 units begins.
                        addCommand(ShowSpadeCommand(false))
                        addCommand(ActionCommand("diging/dig_start2"))
                        addCommand(BeginLineCommand())
                        addCommand(DigCommand(10))
                    }
                }

                1 -> {
                    addCommand(ShowSpadeCommand(false))
                    addCommand(ActionCommand("diging/dig_start2"))
                    addCommand(BeginLineCommand())
                    addCommand(DigCommand(10))
                    // digIndex picks the DigDeepCommand ending: 0 climbs out, 1 throws out oil,
                    // and 2 brings up treasure.
                    val digIndex = RandomUtils.requireRandomElement(arrayOf(0, 1, 2))
                    addCommand(DigDeepCommand(digIndex))
                    addCommand(MoveActorCommand(variant))
                    addCommand(RouteToNodeCommand(2))
                    addCommand(WaitDoorCommand())
                    addCommand(human.createHomeInCommand())
                    addCommand(FinishCommand())
                }
            }
        } else {
            // The spade returns to his hands after the finishing animation, and then he walks to
            // his dig node, to node 2, and home.
            addCommand(ActionCommand("diging/dig_finish2"))
            addCommand(ShowSpadeCommand(true))
            addCommand(MoveActorCommand(variant))
            addCommand(RouteToNodeCommand(2))
            addCommand(WaitDoorCommand())
            addCommand(human.createHomeInCommand())
            addCommand(FinishCommand())
        }
    }

    private fun setShovelFirstLayer(visible: Boolean) {
        if (visible == shovelFirstLayerShown) return
        shovelFirstLayerShown = visible
        if (visible) {
            // Both shovel setters scale the offset (-35, -55) by 1/130, giving about (-0.269,
            // -0.423). They differ only in the first argument, 1 here and 2 in
            // setShovelSecondLayer.
            val offset = Point2(-35f, -55f)
            val scaled = offset.div(130f)
            human.addCarryItem(1, 1, "shovel", null, 0f, 1f, scaled, Point2(0f), 0f, 130f)
        } else {
            human.removeCarryItem("shovel")
        }
    }

    private fun setShovelSecondLayer(visible: Boolean) {
        if (visible == shovelSecondLayerShown) return
        shovelSecondLayerShown = visible
        if (visible) {
            val offset = Point2(-35f, -55f)
            val scaled = offset.div(130f)
            human.addCarryItem(2, 1, "shovel", null, 0f, 1f, scaled, Point2(0f), 0f, 130f)
        } else {
            human.removeCarryItem("shovel")
        }
    }

    private fun setChest(visible: Boolean) {
        if (visible == chestShown) return
        chestShown = visible
        if (visible) {
            // The chest offset (0, 10) is passed unscaled, unlike the shovel offsets.
            human.addCarryItem(1, 3, "chest", null, 0f, 1f, Point2(0f, 10f))
        } else {
            human.removeCarryItem("chest")
        }
    }

    fun handleEvent(event: EventDispatcher.Event) {
    }

    override fun canMove(): Boolean {
        val skyState = weatherModel
        // Movement is refused while precipitation is reported and in the winter moment.
        if (skyState.hasPrecipitation()) return false
        if (momentKey == "winter") return false
        return true
    }

    /**
     * Plays one animation once on track 0 and finishes when waitForTrack sees that track end.
     */
    inner class ActionCommand(private val animationName: String) : Command() {
        override val name3: String get() = "action($animationName)"

        override fun setup() {
            animationTracks.playAnimation(0, animationName, false)
        }

        override fun update2(deltaTime: Float) {
            waitForTrack(0, deltaTime)
        }
    }

    /**
     * The chest appears in his hands only after the treasure dig track finishes.
     */
    inner class TreasureCommand : Command() {
        override val name3: String get() = "treasure"

        override fun setup() {
            animationTracks.playAnimation(0, "diging/dig_treasure", false)
        }

        override fun update2(deltaTime: Float) {
            waitForTrack(0, deltaTime) {
                setChest(true)
            }
        }
    }

    /**
     * digKind picks what follows dig_hole: 0 climbs out, 1 throws out oil, 2 throws out treasure,
     * and 3 throws out the shovel.
     */
    inner class DigDeepCommand(private val digKind: Int) : Command() {
        override val name3: String get() = "digDeep"

        override fun setup() {
            val outer = this@GrandpaDigging
            val spadeTrack = outer.animationTracks.playAnimation(0, "diging/dig_hole", false)
            spadeTrack.attachEventListener(outer)
            // The oil jet takes the actor's direction and starts its own dig_hole with a default
            // mix of 0, so it begins without blending.
            outer.oilJet?.apply {
                direction = outer.actor.direction
            }
            outer.oilJetSpineObject?.apply {
                defaultMix = 0f
                setAnimation(0, "dig_hole", false)
            }
            // The ending is hooked with runOnComplete on the dig_hole track, and a digKind outside
            // 0..3 adds none.
            when (digKind) {
                0 -> spadeTrack?.runOnComplete {
                    finishClimbOut(outer)
                }

                1 -> spadeTrack?.runOnComplete {
                    finishThrowOil(outer)
                }

                2 -> spadeTrack?.runOnComplete {
                    finishThrowTreasure(outer)
                }

                3 -> spadeTrack?.runOnComplete {
                    finishThrowShovel(outer)
                }
            }
        }

        override fun update2(deltaTime: Float) {
            // On every update the jet is made visible and kept at the actor's position, 4 units
            // higher in y.
            oilJet?.run {
                isVisible = true
                worldX = this@GrandpaDigging.actor.worldX
                worldY = this@GrandpaDigging.actor.worldY + 4f
                worldZ = this@GrandpaDigging.actor.worldZ
            }
            // Once track 0 finishes, afterDig starts the fade and hands over the item found.
            waitForTrack(0, deltaTime) {
                afterDig(this@GrandpaDigging, this)
            }
        }

        private fun finishClimbOut(outer: GrandpaDigging) {
            outer.run {
                animationTracks.playAnimation(0, "diging/climb_out", false)
                setShovelFirstLayer(false)
            }
        }

        private fun finishThrowOil(outer: GrandpaDigging) {
            outer.run {
                animationTracks.playAnimation(0, "diging/throw_out_oil", false)
                // The jet switches to its oil_jet animation at the same time as he plays
                // throw_out_oil and then scratch_head.
                animationTracks.playAnimation(0, "mini_scene/scratch_head", false, true)
                oilJetSpineObject?.setAnimation(0, "oil_jet", false)
                setShovelFirstLayer(false)
            }
        }

        private fun finishThrowTreasure(outer: GrandpaDigging) {
            outer.run {
                val throwTrack = animationTracks.playAnimation(0, "diging/throw_out_treasure", false)
                throwTrack.attachEventListener(outer)
                animationTracks.playAnimation(0, "diging/climb_out_treasure", false, true)
                animationTracks.playAnimation(0, "diging/hole_treasure", false, true)
                setShovelFirstLayer(false)
            }
        }

        /**
         * This ending keeps the first shovel layer, and afterDig later shows both layers.
         */
        private fun finishThrowShovel(outer: GrandpaDigging) {
            outer.run {
                val throwTrack = animationTracks.playAnimation(0, "diging/throw_out_shovel", false)
                throwTrack.attachEventListener(outer)
                animationTracks.playAnimation(0, "diging/climb_out_shovel", false, true)
                val holeTrack = animationTracks.playAnimation(0, "diging/hole_shovel", false, true)
                holeTrack.attachEventListener(outer)
            }
        }

        private fun afterDig(outer: GrandpaDigging, command: DigDeepCommand) {
            outer.run {
                // Fading starts for every kind, but only kinds 2 and 3 change what he carries.
                fading = true
                when (command.digKind) {
                    2 -> setChest(true)
                    3 -> {
                        setShovelFirstLayer(true)
                        setShovelSecondLayer(true)
                    }
                }
            }
        }
    }


    inner class ShowSpadeCommand(private val spadeVisible: Boolean) : Command() {
        override val name3: String get() = "showSpade($spadeVisible)"

        override fun setup() {
            // The command finishes inside setup, so it only changes the carry state and the queue
            // moves on at once.
            setShovelFirstLayer(spadeVisible)
            finish2()
        }
    }

    override fun onEvent(event: Any) {
        // The cast throws for any event that is not an EventDispatcher.Event.
        handleEvent(event as EventDispatcher.Event)
    }

    inner class BeginLineCommand : Command() {
        override val name3: String get() = "beginLine"

        override fun setup() {
            // Marks the start of a row for the 125-unit turn check in onThinkStep and finishes at
            // once.
            lastDigPosition = positionRelativeToOrigin
            finish2()
        }
    }

    inner class DigCommand(private val depth: Int) : Command() {
        override val name3: String get() = "digs($depth)"

        override fun setup() {
            // Each DigCommand measures from its own start, so depth is a distance per command, not
            // from the dig spot.
            digPosition = positionRelativeToOrigin
            val track = animationTracks.playAnimation(0, "diging/dig", true)
            track.attachEventListener(this@GrandpaDigging)
        }

        override fun update2(deltaTime: Float) {
            // The target velocity is the value from getAnimationProgress, signed by the facing.
            // While that value is 0, the transition uses 6 instead of cmdTransition.duration.
            val angle = AngleUtil.directionSign(direction2)
            val speed = arenaActor.getAnimationProgress()
            val transitionSpeed = if (speed > 0f) cmdTransition.duration else 6f
            cmdTransition.update(
                Point2(
                    speed * angle, 0f
                ), transitionSpeed, deltaTime
            )
            // Starting at x 200 with depth 10, the command ends once x reaches 190 or 210. It ends
            // sooner if digDone is set or 180 seconds have passed.
            val traveled = Math.abs(actor.worldX - digPosition.data[0])
            val shouldFinish = digDone || elapsedSeconds > 180 || traveled >= depth
            if (shouldFinish) {
                finish2()
            }
        }
    }

    companion object {
        // Spine events on track 5 named "snd_<name>" play "<name>.ogg"
        private fun handleSoundEvent(
            outer: GrandpaDigging,
            state: SpineAnimationState,
            trackIndex: Int,
            trackEntry: SpineTrackEntry,
            name: String
        ) {
            if (trackIndex != 5) return
            if (!name.startsWith("snd_")) return
            val soundName = name.substring(4)
            outer.arenaActor.sound.playVillageSound(soundName + ".ogg")
        }

        // While digging, the actor moves only in the shovel-push part of the loop
        private fun digSpeedScale(outer: GrandpaDigging, animation: String, deltaTime: Float): Float {
            // checkNotNull throws if track 0 has no current entry. With a 2 s duration and a
            // trackTime of 3.4, the ratio is 1.7 and progress is 0.7, which is inside the window,
            // so the speed is 15% of walkSpeed.
            val entry = checkNotNull(outer.spineObject.state.getCurrent(0))
            val progress = entry.trackTime / entry.trackDuration % 1f
            if (animation == "diging/dig") {
                return if (progress in 0.59574467f..0.85106385f) {
                    outer.arenaActor.walkSpeed * 0.15f
                } else {
                    0f
                }
            }
            // Every animation other than the dig loop gets NaN from this filter.
            return Float.NaN
        }
    }

    private fun SpineTrackEntry?.attachEventListener(listener: GrandpaDigging) {
        // Null entries are skipped, and every other entry sends its events to handleSoundEvent.
        this?.setListener { state, trackIndex, trackEntry, name ->
            handleSoundEvent(listener, state, trackIndex, trackEntry, name)
        }
    }

    override fun getRotationAnim(walkAnim: String, onFlipChange: Boolean): String? {
        // Each turn is returned only on a flip change, and null means no rotation animation.
        if (walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat") {
            return if (onFlipChange) {
                "diging/rotation"
            } else {
                null
            }
        } else if (diggingAnimations.contains(walkAnim)) {
            if (!onFlipChange) return null
            return "rotation/0"
        } else {
            return super.getRotationAnim(walkAnim, onFlipChange)
        }
    }

    private val oilJetSpineObject: SpineObject?
        get() = oilJet?.spineObject

    override fun getMixDuration(cur: String, next: String): Float {
        // There is no blending out of hole_shovel or into the four listed animations, so they cut
        // in directly.
        if (cur == "diging/hole_shovel") return 0f
        if (listOf(
                "diging/dig_start2",
                "diging/dig_finish2",
                "diging/throw_out_shovel",
                "diging/throw_out_treasure"
            ).contains(
                next
            )
        ) return 0f
        return super.getMixDuration(cur, next)
    }
}
