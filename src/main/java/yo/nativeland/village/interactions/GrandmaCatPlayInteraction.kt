package yo.nativeland.village.interactions

import yo.lib.mp.gl.landscape.arena.command.WaitScriptCommand
import kotlin.random.Random
import rs.core.AngleUtil
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.ExitArenaActivity
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.GoTargetAnimal
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.cat.CatBase
import yo.nativeland.village.cat.sit.CatSitActor
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.commands.SetAnimationFrameCommand
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.map.VillageLevel

/**
 * Grandma is side A and the cat is side B. Rounds repeat until a catch happens or maxPlays is
 * reached.
 */
class GrandmaCatPlayInteraction(private val grandma: Grandma, private val cat: Cat) :
    TwoActorInteraction(grandma, cat) {
    private var caught: Boolean = false

    private var falls: Boolean = false
    /**
     * The upper bound is exclusive, so a session lasts 4 to 9 rounds.
     */
    private val maxPlays: Int = Random.nextInt(4, 10)
    val playName: String = "cat_play_grandma"

    /**
     * 100 left of the start of bounds segment trackIndex. For example, a start x of 500 gives 400.
     */
    private fun computeTargetX(): Float {
        val door = villageModel.getBoundsShape()
        val p = door.getSegment(trackIndex).start
        return p.coords[0] - 100.0f
    }

    /**
     * Each actor gets the prefix named after the other actor. Any other name makes getValue throw
     * NoSuchElementException.
     */
    private fun getAnimPrefix(actor: SkeletonActor): String {
        val prefixes = mapOf("grandma" to "cat/bow", "cat" to "grandma/bow")
        return prefixes.getValue(actor.requireName())
    }

    private val treeDoor: VillageLevel
        get() = villageModel.villageMap
            .getLevelById(VillageLevel.LevelId.TREE)

    /**
     * Round 0 only plays "start", with no barrier. After that, caught wins over maxPlays, and
     * maxPlays wins over falls.
     */
    override fun thinkingA(script: ArenaScript) {
        require(script is GrandmaBase)
        val poseA = getAnimPrefix(script.arenaActor)
        turnCount++
        if (round == 0) {
            script.addPlayAnimation(poseA + "/start")
            return
        }
        if (caught) {
            script.addCommand(BarrierCommand())
            script.playAnimationLooped(poseA + "/catch")
            setupCompletion(script)
        } else if (round >= maxPlays) {
            script.addCommand(BarrierCommand())
            script.playAnimationLooped(poseA + "/end")
            setupCompletion(script)
        } else if (falls) {
            script.addCommand(BarrierCommand())
            script.playAnimationLooped(
                if (Random.nextFloat() < 0.5f) poseA + "/fall" else poseA + "/fall_laugh"
            )
        } else {
            script.addCommand(BarrierCommand())
            script.playAnimationLooped(poseA + "/default")
        }
    }

    override fun thinkingB(script: ArenaScript) {
        require(script is CatBase)
        val poseA = getAnimPrefix(script.arenaActor)
        turnCount++
        if (round == 0) {
            script.playPose(AnimalPose.STAND)
            script.addPlayAnimation(poseA + "/start")
            return
        }
        // Order matters: catch animation, then playCatch, then exit, then the completion callback.
        if (this.caught) {
            script.addCommand(BarrierCommand())
            script.addPlayAnimation(poseA + "/catch")
            script.enqueueCallback { playCatch(this, script, it) }
            script.addCommand(ExitCommand())
            setupCompletion(script)
        } else if (round >= this.maxPlays) {
            script.addCommand(BarrierCommand())
            script.addPlayAnimation(poseA + "/end")
            setupCompletion(script)
        } else if (this.falls) {
            script.addCommand(BarrierCommand())
            script.addPlayAnimation(poseA + "/fall")
        } else {
            script.addCommand(BarrierCommand())
            script.addPlayAnimation(poseA + "/default")
        }
    }

    /**
     * Puts mouth_slot back to the value clearMouthSlot uses, so no knite_1 carries into a new
     * play.
     */
    override fun onStart() {
        cat.spineObject
            .setAttachment("mouth_slot", "")
    }

    /**
     * A catch is possible only after round 3, at 10% per roll, and nothing here sets caught back.
     * Falls is rolled again only when no catch happens.
     */
    override fun advance() {
        if (round > 3 && Random.nextFloat() < 0.1f) {
            caught = true
        } else {
            falls = Random.nextFloat() < 0.2f
        }
    }

    private fun setupCompletion(script: ArenaScript) {
        script.enqueueCallback { onPlayFinished(script, it) }
    }


    inner class CatPlayCommand : BaseVillageActivity() {
        init {
            setTrackIndex(trackIndex)
            offsetX = 0f
            // For example, a tree level z of 1200 and a segment start y of 1000 give 201.
            offsetZ = treeDoor.z - villageModel.getBoundsShape().getSegment(
                trackIndex
            ).start.coords[1] + 1
            direction = 1
            immediate = true
        }

        override fun createScript(): Script {
            return GoCatPlayState()
        }

        inner class GoCatPlayState : GrandmaBase("goCatPlay") {
            override fun isDirectAnimation(baseAnim: String): Boolean {
                return false
            }

            override fun onThinkStep() {
                // If either actor has left the play, grandma goes idle, heads to grandpa and
                // exits.
                if (grandma.isActivityActive(playName) && cat.isActivityActive(playName)) {
                    // While the cat is in the play, grandma copies the frame and checks again
                    // after a delay of 100. Otherwise she waits for the cat's animation and then
                    // joins the interaction.
                    if (cat.activity == playName) {
                        addCommand(SetAnimationFrameCommand(human.animationFrame))
                        this.addDelay(100L)
                    } else {
                        addCommand(WaitScriptCommand(cat.script))
                        this.enqueueCallback { aiInteraction = this@GrandmaCatPlayInteraction }
                    }
                } else {
                    playAnimationLooped("idle/45")
                    val goHouse = GoHouseActor()
                    goHouse.immediate = true
                    addScript(GoToGrandpaCommand(goHouse))
                    addCommand(ExitCommand())
                }
            }

            override fun onAiEnd() {
                super.onAiEnd()
                grandma.enterGoingActivity()
            }
        }
    }

    /**
     * Animal moves to place where it will play with grandma.
     */
    inner class TreeCatPlayCommand : TargetScriptAnimal(VillageLevel.LevelId.TREE) {
        init {
            targetX = this@GrandmaCatPlayInteraction.computeTargetX()
            targetZ = this@GrandmaCatPlayInteraction.villageModel.villageMap.getLevelById(level).offset
            direction = 2
            immediate = true
            enabled = true
        }

        override fun createScript(): CatBase {
            return CatPlayState()
        }

        internal inner class CatPlayState : CatBase("CatPlay") {
            override fun onThinkStep() {
                if (this@GrandmaCatPlayInteraction.grandma.isActivityActive(this@GrandmaCatPlayInteraction.playName)
                    && cat.isActivityActive(this@GrandmaCatPlayInteraction.playName)
                ) {
                    val goingActivity =
                        this@GrandmaCatPlayInteraction.grandma.goingActivity
                    // The cat sits unless grandma is heading into the play or flag 1 is set.
                    if (goingActivity != this@GrandmaCatPlayInteraction.playName
                        && !this.hasFlag(1)
                    ) {
                        this.attachScript(CatSitActor())
                    }
                } else {
                    this.finish()
                }
            }

            override fun onEnterHook() {
                cat.resetActivity()
            }

            override fun onAiEnd() {
                super.onAiEnd()
                cat.enterGoingActivity()
            }
        }
    }

    companion object {
        private val trackIndex = 0

        /**
         * Flips the cat, puts it 150 past the target along its new direction, and sends it running
         * out. For example, a target of 400 and a sign of -1 give 250.
         */
        private fun playCatch(storedVar: GrandmaCatPlayInteraction, script: ArenaScript, it: Script) {
            val cat = storedVar.cat
            cat.trackNames[0] = ""
            cat.direction = AngleUtil.oppositeDirection(cat.direction)
            cat.pose = AnimalPose.STAND
            cat.worldX = storedVar.computeTargetX() + AngleUtil.directionSign(cat.direction) * 150.0f
            cat.spineObject.setAttachment("mouth_slot", "knite_1")
            val exitActivity = GoTargetAnimal(
                ExitArenaActivity(cat) { s -> scheduleMouthClear(storedVar, s) }
            )
            exitActivity.setMoveType("run")
            script.addScript(exitActivity)
        }

        private fun scheduleMouthClear(storedVar: GrandmaCatPlayInteraction, script: ArenaScript) {
            script.enqueueCallback { clearMouthSlot(storedVar, it) }
        }

        private fun clearMouthSlot(storedVar: GrandmaCatPlayInteraction, it: Script) {
            storedVar.cat.spineObject.setAttachment("mouth_slot", "")
        }

        /**
         * Ends the play for this actor: the actor is reset and its AI extracted.
         */
        private fun onPlayFinished(script: ArenaScript, it: Script) {
            script.arenaActor.resetActivity()
            script.extractAI()
        }
    }
}
