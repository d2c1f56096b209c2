/*
 * Drives a two-actor snowball fight between a grandpa (side A) and a grandma (side B).
 * randomizeSetup picks a variant and a map level. Two inner activity tasks then place each actor
 * on a walk-path node of that level, and send the actor home if the human or the partner drops the
 * "snowball" activity. While the fight runs, thinkingA and thinkingB take turns on the shared
 * counter, each queuing its half of the current round from animationMap, and advance moves
 * snowballIndex through the rounds and stages. When the last stage ends, currentAnimations becomes
 * null and both sides queue exit sequences that depend on the per-instance mirrored flag.
 */
package yo.nativeland.village.interactions

import rs.core.AngleUtil
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import rs.core.random.WeightedRandom
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.SetAnimationFrameCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaBase2
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.human.RotateHumanCommand
import yo.nativeland.village.map.VillageLevel
import yo.nativeland.village.map.VillageLevel.LevelId

class SnowballInteraction(
    grandpa: GrandpaActor,
    grandma: Grandma
) : TwoActorInteraction(grandpa, grandma) {
    val grandma: Grandma
        get() = grandmaActor

    /**
     * Activity id that the tasks check with isActivityActive and goingActivity on the human and on
     * the partner actor.
     */
    val snowballName: String = "snowball"

    private val grandpaActor: GrandpaActor = grandpa
    private val grandmaActor: Grandma = grandma

    /** Grandpa is side A, grandma side B. */
    private val grandpaScript: ArenaScript
        get() = scriptA
    private val grandmaScript: ArenaScript
        get() = scriptB
    /**
     * Drawn once per interaction. True sends stage 0 on to stage 1 and keeps grandpa near with a
     * nevermind reaction; false goes to stage 2 and sends grandpa off-screen.
     */
    private val mirrored = kotlin.random.Random.nextDouble() < 0.5

    /**
     * Either 1 or 2 after randomizeSetup. It serves both as grandpa's direction and as the key
     * frameIndexFor uses to pick a node.
     */
    var variant: Int = 2
        private set

    /**
     * frameIndexFor only has nodes for ABOVE_ROAD and BENCH and returns 0 for any other level.
     */
    private var layer: LevelId = LevelId.ABOVE_ROAD
    private var stage = 0
    /**
     * Round index into currentAnimations, shared by both sides: grandpa plays the pair's first
     * animation and grandma its second.
     */
    private var snowballIndex = 0

    // For each stage, the (grandpa, grandma) animation pair of every round
    private val animationMap = mapOf(
        0 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat"
        ),
        2 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2"
        ),
        1 to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final"
        )
    )

    inner class GrandpaSnowballTask : BaseVillageActivity() {
        override fun createScript(): Script =
            object : GrandpaBase2("grandpa-snowball") {
                override fun isDirectAnimation(baseAnim: String): Boolean =
                    if (baseAnim.startsWith("play_snowballs")) false else super.isDirectAnimation(baseAnim)

                override fun onThinkStep() {
                    // If the human or grandma no longer has the snowball activity, grandpa goes
                    // home at once and the script exits instead of joining.
                    if (!human.isActivityActive(this@SnowballInteraction.snowballName) ||
                        !this@SnowballInteraction.grandma.isActivityActive(this@SnowballInteraction.snowballName)
                    ) {
                        addScript(GoToGrandpaCommand(GoHouseActor().also { target -> target.immediate = true }))
                        addCommand(ExitCommand())
                        return
                    }

                    // While grandma is still on her way, grandpa scratches his head; after she
                    // arrives, the callback hands control to this interaction through
                    // aiInteraction.
                    if (this@SnowballInteraction.grandma.goingActivity == this@SnowballInteraction.snowballName) {
                        addPlayAnimation("mini_scene/scratch_head")
                    } else {
                        this.enqueueCallback { this.aiInteraction = this@SnowballInteraction }
                    }
                }

                override fun doFinish() {
                    human.finishActivityIfSet()
                }
            }

        // Reads variant and layer at construction, so randomizeSetup must run before the task is
        // created for the drawn setup to apply. For example, variant 2 on ABOVE_ROAD gives node
        // 23.
        init {
            direction = variant
            nodeId = frameIndexFor(direction)
            xOffset = AngleUtil.directionX(variant) * 350f
            // Offset from the node's second coordinate up to the chosen level's offset, plus one.
            zOffset = (
                snowballTarget.offset - this@SnowballInteraction.villageModel.getWalkPath()
                    .getNode(nodeId).position.data[1] + 1
            )
            immediate = true
        }
    }

    inner class GrandmaSnowballTask : BaseVillageActivity() {
        override fun createScript(): Script =
            object : GrandmaBase("grandma-snowball") {
                override fun isDirectAnimation(baseAnim: String): Boolean =
                    if (baseAnim.startsWith("play_snowballs") || baseAnim.startsWith("idle")) false else super.isDirectAnimation(baseAnim)

                fun getGrandpaActor(): GrandpaActor = this@SnowballInteraction.grandpaActor

                override fun onThinkStep() {
                    if (!human.isActivityActive(this@SnowballInteraction.snowballName) ||
                        !this.getGrandpaActor().isActivityActive(this@SnowballInteraction.snowballName)
                    ) {
                        addScript(GoToGrandpaCommand(GoHouseActor().also { target -> target.immediate = true }))
                        addCommand(ExitCommand())
                        return
                    }

                    // Grandma idles while grandpa is still going to the activity; this task never
                    // sets aiInteraction itself.
                    if (this.getGrandpaActor().goingActivity == this@SnowballInteraction.snowballName) {
                        addPlayAnimation("idle/0")
                    }
                }

                override fun doFinish() {
                    human.finishActivityIfSet()
                }
            }

        init {
            // Uses the flipped direction both for facing and for frameIndexFor, and keeps xOffset
            // at 0, where grandpa is shifted 350 units along his direction.
            direction = AngleUtil.flipDirection(variant)
            nodeId = frameIndexFor(direction)
            xOffset = 0f
            zOffset = (
                snowballTarget.offset - this@SnowballInteraction.villageModel.getWalkPath()
                    .getNode(nodeId).position.data[1] + 1
            )
            immediate = true
        }
    }

    /**
     * Looked up on every read, so it follows any later change to layer.
     */
    val snowballTarget: VillageLevel
        get() = villageModel.villageMap.getLevelById(layer)

    /**
     * Must stay declared after animationMap and stage, because properties initialise in order.
     * Null later on means every stage is done and the exit sequences take over.
     */
    private var currentAnimations: Array<Pair<String, String>>? = animationMap[stage]

    /**
     * Grandma's exit. When mirrored, she turns round and runs to 800 units past the off-viewport
     * point in her new direction. Otherwise she runs to the off-viewport point ahead of her and
     * switches back to walk. Both paths then reset her activity and exit.
     */
    private fun runGrandmaApproach() {
        val arenaScript = grandmaScript
        val grandma = arenaScript.actor as Grandma
        if (mirrored) {
            grandma.direction = AngleUtil.flipDirection(grandma.direction)
            arenaScript.addCommand(SetModeCommand("run"))
            arenaScript.addCommand(
                GoCommand(
                    Point2(
                        grandma.getOffViewportWorldX(grandma.direction) +
                            AngleUtil.directionX(grandma.direction) * 800f,
                        arenaScript.actor.worldZ
                    )
                )
            )
            arenaScript.enqueueCallback { arenaScript.arenaActor.resetActivity() }
            arenaScript.addCommand(ExitCommand())
        } else {
            arenaScript.addCommand(SetModeCommand("run"))
            arenaScript.addCommand(
                GoCommand(Point2(grandma.getOffViewportWorldX(grandma.direction), grandma.worldZ))
            )
            arenaScript.addCommand(SetModeCommand("walk"))
            arenaScript.enqueueCallback { arenaScript.arenaActor.resetActivity() }
            arenaScript.addCommand(ExitCommand())
        }
    }

    private fun runGrandpaSequence() {
        val arenaScript = grandpaScript
        val grandpa = arenaScript.actor as GrandpaActor
        // When mirrored, grandpa runs 200 units on in his current direction, plays nevermind and
        // queues no ExitCommand.
        if (mirrored) {
            arenaScript.addCommand(SetModeCommand("run"))
            arenaScript.addCommand(
                GoCommand(Point2(grandpa.worldX + AngleUtil.directionX(grandpa.direction) * 200f, grandpa.worldZ))
            )
            arenaScript.addCommand(SetModeCommand("walk"))
            arenaScript.addPlayAnimation("reaction/nevermind")
        } else {
            // The flip happens now rather than in the queue, so the GoCommand target below is
            // computed with the new direction, and the 55-unit nudge also uses it.
            grandpa.direction = AngleUtil.flipDirection(grandpa.direction)
            arenaScript.enqueueCallback { grandpa.worldX += AngleUtil.directionX(grandpa.direction) * 55f }
            arenaScript.addCommand(SetModeCommand("run"))
            arenaScript.addCommand(
                GoCommand(
                    Point2(
                        grandpa.getOffViewportWorldX(grandpa.direction) +
                            AngleUtil.directionX(grandpa.direction) * 800f,
                        arenaScript.actor.worldZ
                    )
                )
            )
        }

        // Runs after the moves above: it finishes grandma's script if it is still running, then
        // resets grandpa's activity and extracts his AI.
        arenaScript.enqueueCallback {
            if (this.grandmaScript.isRunning) {
                this.grandmaScript.finish()
            }
            arenaScript.arenaActor.resetActivity()
            arenaScript.extractAI()
        }
        if (!mirrored) {
            arenaScript.addCommand(ExitCommand())
        }
    }

    private fun frameIndex(): Int = frameIndexFor(variant)

    /**
     * ABOVE_ROAD gives node 23 for 2 and 48 for any other value; BENCH gives 45 for 2 and 25
     * otherwise.
     */
    private fun frameIndexFor(variant: Int): Int =
        when (layer) {
            LevelId.ABOVE_ROAD -> if (variant == 2) 23 else 48
            LevelId.BENCH -> if (variant == 2) 45 else 25
            else -> 0
        }

    private fun setStage(newStage: Int) {
        // Repeating the current stage leaves currentAnimations untouched, even after it has been
        // cleared to null.
        if (stage == newStage) return
        stage = newStage
        currentAnimations = animationMap[newStage]
    }

    fun randomizeSetup() {
        variant = if (kotlin.random.Random.nextBoolean()) 1 else 2
        // Weights 0.5 and 0.4 for ABOVE_ROAD and BENCH; the result is cast back to LevelId.
        layer = WeightedRandom(
            *arrayOf(
                0.5f to LevelId.ABOVE_ROAD,
                0.4f to LevelId.BENCH
            )
        ).next() as LevelId
    }

    // Grandpa acts on odd turns, grandma on even ones
    override fun thinkingA(s: ArenaScript) {
        // require throws IllegalArgumentException for any other script type. Returning on an even
        // counter and then bumping it passes the turn on: counter 1 runs here and becomes 2.
        require(s is GrandpaBase2)
        if (counter % 2 == 0) return
        updateCounter(counter + 1)
        val actor = s.actor as GrandpaActor

        // Setup turn: grandpa takes the x of his variant's node and keeps his own z.
        if (step == 0) {
            val nodePoint = s.arenaView.getWalkPath().getNode(frameIndex()).position
            val targetPoint = Point2(nodePoint[0], actor.worldZ)
            // With flag 1 he is placed there directly. Otherwise he turns, walks there stopping at
            // the end, plays the invitation and then flips his direction.
            if (s.hasFlag(1)) {
                actor.worldPositionXZ = targetPoint
            } else {
                s.addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(AngleUtil.flipDirection(actor.direction)).toInt())))
                s.addCommand(BarrierCommand())
                s.addCommand(GoCommand(targetPoint).also { goCommand ->
                    goCommand.setStopAtEnd(true)
                    goCommand.setWaitCycle(true)
                })
                s.addPlayAnimation("play_snowballs/invite")
                s.enqueueCallback { actor.direction = AngleUtil.flipDirection(actor.direction) }
            }
            s.addCommand(SetAnimationFrameCommand(s.human.idleAnimation))
            return
        }

        // A null table means the rounds are over, so grandpa queues his exit instead of a round.
        val anims = currentAnimations ?: run {
            runGrandpaSequence()
            return
        }

        s.addCommand(BarrierCommand())
        s.addPlayAnimation(anims[snowballIndex].first)
    }

    override fun thinkingB(s: ArenaScript) {
        require(s is GrandmaBase)
        if (counter % 2 != 0) return
        updateCounter(counter + 1)

        // Grandma's setup turn: without flag 1 she answers with throw and tease2; with it she only
        // waits through addDelay(100L).
        if (step == 0) {
            if (!s.hasFlag(1)) {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation("play_snowballs/throw")
                s.addPlayAnimation("play_snowballs/tease2")
            } else {
                s.addDelay(100L)
            }
            return
        }

        val anims = currentAnimations ?: run {
            runGrandmaApproach()
            return
        }

        s.addCommand(BarrierCommand())
        s.addPlayAnimation(anims[snowballIndex].second)
    }

    override fun advance() {
        // No rounds are counted while step is 0 or 1.
        if (step <= 1) return

        // Example: stage 0 holds five pairs, so after the fifth increment the index equals 5 and
        // the stage changes. Stage 1 holds five pairs and stage 2 holds four.
        snowballIndex++
        if (snowballIndex != (currentAnimations ?: throw IllegalStateException("Required value was null.")).size) return

        // Only stage 0 leads on, to stage 1 when mirrored and to stage 2 otherwise, restarting at
        // round 0. Ending stage 1 or 2 clears the table instead, which starts both exits on the
        // next turns.
        if (stage == 0) {
            setStage(if (mirrored) 1 else 2)
            snowballIndex = 0
        } else {
            currentAnimations = null
        }
    }

    companion object
}
