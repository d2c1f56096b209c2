/*
 * Scripts the grandpa doing pull-ups on the village tree. A single think step queues all of it:
 * some failed starts, a callback that attaches him to a branch once the tree has loaded, the
 * start, a random run of pull-ups, a final fail and end, and then a detach callback. Each
 * PullUpCommand sets the tree's own animation to the same name, so the tree and the grandpa move
 * together. A lazily built PullUpsScript serves as the controller and hands this script back from
 * createScript.
 */
package yo.nativeland.village.grandpa

import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.VillageTree

class GrandpaPullUps : GrandpaBase2("grandpa_pullups") {
    companion object

    private val pullUpsTarget: ArenaTarget by lazy {PullUpsScript()
    }
    private val villageTree: VillageTree get() = villageArena.tree
    private inner class PullUpsScript : BaseVillageActivity() {
        init {
            duration = 8
            speed = -1f
            repeat = 1
            loop = true
        }

        override fun createScript(): Script {
            return this@GrandpaPullUps
        }
    }

    override fun getController(): ArenaTarget? {
        return pullUpsTarget
    }

    init {
        endAnimation = "activity_pullups"
    }

    override fun onThinkStep() {
        // The range 0..n is inclusive, so a drawn value n adds n + 1 failed starts, and drawing 0
        // still adds one.
        val pullUpRepeats = WeightedRandom(*arrayOf(0.5f to 0, 0.2f to 1, 0.1f to 2, 0.05f to 3)).next() as Int
            // no pull up faults in debug mode
            if (!CoreConfig.debugEnabled) {
                for (i in 0..pullUpRepeats) {
                    addCommand(PullUpCommand("pull_up/start_fail"))
                }
            }

            enqueueCallback {
                villageTree.loadAsync {
                    villageTree.attachActor(grandpa, "branch_behind_trunk", "branch_behind_trunk", 40f, 170f)
                }
            }

            addCommand(PullUpCommand("pull_up/start"))
            // The same inclusive range applies here: a value of 2 queues three default pull-ups.
            val repeats = RandomUtils.interpolateLong(2, 20)
            for (i in 0..repeats) {
                addCommand(PullUpCommand("pull_up/default"))
            }
            addCommand(PullUpCommand("pull_up/fail"))
            addCommand(PullUpCommand("pull_up/end"))
            enqueueCallback {
                villageTree.detachSkeleton(grandpa)
            }
            commandQueue.processQueue()
    }

    override fun doDispose() {
        super.doDispose()
        // This covers disposal after the attach callback has run but before the detach callback.
        if (grandpa.isAttached()) villageTree.detachSkeleton(grandpa)
    }

    inner class PullUpCommand(private val animName: String) : PlayAnimationCommand(animName) {
        override fun setup() {
            super.setup()
            villageTree.spineObject.animation = animName
        }
    }
}
