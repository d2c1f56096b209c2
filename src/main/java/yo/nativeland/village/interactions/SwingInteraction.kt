/*
 * Runs grandpa and grandma on the swing hung from the village tree. It is a two-sided interaction:
 * grandpa is side A and grandma side B, and they share one turn counter. thinkingA and thinkingB
 * queue each round's animations, and onStep picks whether a round switches to the "mega" swing.
 * The rounds run from start, through default or mega swinging, to finish. SwingAnimationCommand
 * makes the tree's spine animation follow grandpa's commands. BackwardSwing and ForwardSwing are
 * the activities that bring each actor into the interaction or send them home.
 */
package yo.nativeland.village.interactions

import kotlin.random.Random
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.VillageTree
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaBase2
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.map.VillageLevel

class SwingInteraction(
    grandpa: GrandpaActor,
    grandma: Grandma,
) : TwoActorInteraction(grandpa, grandma) {
    companion object

    /**
     * True only during the single round whose step equals megaTurn, when the transition animation
     * plays.
     */
    private var megaNext = false

    /**
     * Once set, it stays true, so every later round uses the mega default and finish animations.
     */
    private var mega = false

    private var finishAnim: String

    private var finishMegaAnim: String

    /**
     * Either half of targetCount, with even odds, or -1 for no mega swing. For example,
     * targetCount 9 gives round 4.
     */
    private val megaTurn: Int

    /**
     * Random.nextInt(3, 15) excludes 15, so the swing lasts 3 to 14 rounds before the finish.
     */
    private val targetCount: Int

    val grandpa: GrandpaActor

    val grandma: Grandma

    val category = "swings"

    var level = 1
        private set

    private var treeType = VillageLevel.LevelId.TREE

    private val speed = 8

    init {
        finishAnim = "swings/finish"
        finishMegaAnim = "swings/finish_mega"
        targetCount = Random.nextInt(3, 15)
        megaTurn = if (Random.nextFloat() < 0.5f) targetCount / 2 else -1
        this.grandpa = grandpa
        this.grandma = grandma
    }

    val villageHost: VillageTree
        get() = villageModel.tree

    private val finishAnimName: String
        get() = if (mega) "swings/finish_mega" else "swings/finish"

    private val defaultAnimName: String
        get() = if (mega) "swings/default_mega" else "swings/default"

    /**
     * Clears any earlier attachment of grandma so the tree starts from idle before onPrepare
     * attaches her again.
     */
    override fun onStart() {
        val host = villageHost
        if (host.hasAttachment(grandma)) {
            host.detachSkeleton(grandma)
        }
        host.spineObject.animation = "idle"
    }

    override fun onPrepare() {
        villageHost.setSwinging(true)
        finishAnim = "swings/finish"
        // Only grandma's finish uses this variant. Grandpa's mega finish always plays
        // "swings/finish_mega".
        finishMegaAnim = if (Random.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"
        villageHost.attachActor(grandma, "behind_trunk", "behind_trunk")
    }

    /**
     * Each call moves the shared counter on by one. Since thinkingB does the same, a step covers
     * one turn of each side. The first call takes the counter from -1 to 0, which is step 0.
     */
    override fun thinkingA(script: ArenaScript) {
        require(script is GrandpaBase2)
        updateCounter(counter + 1)
        if (step == 0) {
            script.addCommand(BarrierCommand())
            script.addCommand(SwingAnimationCommand("swings/start"))
            return
        }
        if (step >= targetCount) {
            script.addCommand(BarrierCommand())
            if (mega) {
                script.addCommand(SwingAnimationCommand("swings/finish_mega"))
            } else {
                val finishAnimation = SwingAnimationCommand(finishAnim)
                finishAnimation.setFinishAnim("swings/finish")
                script.addCommand(finishAnimation)
            }
            // Runs after the finish animation is queued, so grandpa leaves the activity only once
            // his finish has played.
            script.enqueueCallback {
                script.arenaActor.resetActivity()
                script.extractAI()
            }
            return
        }
        // megaNext has already been set by onStep, which updateCounter ran above on even counters.
        if (megaNext) {
            script.addCommand(BarrierCommand())
            script.addCommand(SwingAnimationCommand("swings/default_to_mega"))
            return
        } else {
            script.addCommand(BarrierCommand())
            script.addCommand(SwingAnimationCommand(defaultAnimName))
            return
        }
    }

    override fun thinkingB(script: ArenaScript) {
        require(script is GrandmaBase)
        updateCounter(counter + 1)
        if (this.step == 0) {
            script.addCommand(BarrierCommand())
            script.enqueueCallback { }
            script.addPlayAnimation("swings/start")
        } else if (this.step >= targetCount) {
            script.addCommand(BarrierCommand())
            script.addPlayAnimation(if (mega) finishMegaAnim else this.finishAnimName)
            // Grandma is detached from the tree's skeleton before she drops the activity, so she
            // is no longer attached when she leaves.
            script.enqueueCallback {
                val host = villageHost
                val ch = grandma
                host.detachSkeleton(ch)
                script.arenaActor.resetActivity()
                script.extractAI()
            }
        } else if (megaNext) {
            script.addCommand(BarrierCommand())
            script.addPlayAnimation("swings/default_to_mega")
        } else {
            script.addCommand(BarrierCommand())
            script.addPlayAnimation(defaultAnimName)
        }
    }

    protected override fun onStep() {
        // For example, with megaTurn 4, this is true only at step 4. With -1 it is never true,
        // because step starts at 0.
        megaNext = megaTurn != -1 && this.step == megaTurn
        if (megaNext) {
            // This holds whenever megaTurn is set, since targetCount / 2 < targetCount for
            // targetCount ≥ 3.
            check(megaTurn < targetCount)
            this.mega = true
        }
    }

    /**
     * Grandma's activity: she walks at speed 8 with direction -1 to the tree level.
     */
    inner class BackwardSwing : BaseVillageActivity() {
        override fun createScript(): Script = GoToSwingScript(this@SwingInteraction)

        inner class GoToSwingScript(private val host: SwingInteraction) : GrandmaBase("go") {
            override fun isDirectAnimation(baseAnim: String): Boolean = false

            override fun onThinkStep() {
                // If either actor has lost the "swings" activity, she goes home and exits instead
                // of waiting.
                if (human.isActivityActive(host.category) && host.grandpa.isActivityActive(host.category)) {
                    // She waits without queuing anything until grandpa's current activity is the
                    // swing.
                    if (host.grandpa.activity != host.category) {
                        return
                    }
                    addPlayAnimation("idle/0")
                } else {
                    val target = GoHouseActor()
                    target.immediate = true
                    addScript(GoToGrandpaCommand(target))
                    addCommand(ExitCommand())
                }
            }

            override fun doFinish() {
                super.doFinish()
                human.resetActivity()
            }
        }

        init {
            level = this@SwingInteraction.treeType
            setSpeed(this@SwingInteraction.speed)
            setDirection(-1f)
            immediate = true
        }
    }

    inner class SwingAnimationCommand(
        animName: String,
    ) : SimpleAnimationCommand(animName) {
        override fun setup() {
            super.setup()
            val host = villageHost
            // The tree plays the override when one is set. This is how grandpa's non-mega finish
            // always shows "swings/finish" on the tree.
            host.spineObject.animation = this.finishAnimOverride ?: animName
        }

        private var finishAnimOverride: String? = null

        private val animName: String

        init {
            this.animName = animName
        }

        fun setFinishAnim(value: String?) {
            this.finishAnimOverride = value
        }
    }

    inner class ForwardSwing : BaseVillageActivity() {
        override fun createScript(): Script = GrandpaSwingScript(this@SwingInteraction)

        inner class GrandpaSwingScript(private val host: SwingInteraction) : GrandpaBase2("grandpa_swings") {
            override fun isDirectAnimation(baseAnim: String): Boolean = false

            // Grandpa's side mirrors BackwardSwing, except that while grandma has not yet switched
            // to the swing, he joins the interaction by setting aiInteraction.
            override fun onThinkStep() {
                if (human.isActivityActive(host.category) && host.grandma.isActivityActive(host.category)) {
                    if (host.grandma.activity != host.category) {
                        enqueueCallback {
                            aiInteraction = host
                        }
                        return
                    }
                    addPlayAnimation("mini_scene/scratch_head")
                } else {
                    val target = GoHouseActor()
                    target.immediate = true
                    addScript(GoToGrandpaCommand(target))
                    addCommand(ExitCommand())
                }
            }

            override fun doFinish() {
                super.doFinish()
                human.resetActivity()
            }
        }

        /**
         * Uses the same speed and tree level as BackwardSwing but the opposite direction.
         */
        init {
            setSpeed(this@SwingInteraction.speed)
            setDirection(1f)
            level = this@SwingInteraction.treeType
            immediate = true
        }
    }
}
