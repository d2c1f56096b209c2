/*
 * Drives a cat through a walk/sit loop, with state 1 for walking, 2 for sitting and 0 after
 * finishing while walking. doStart hooks a control-point listener and starts walking. doTick
 * counts down random timers to retarget walks, pause, sit, change pose or resume, and doFinish
 * unhooks the listener. Crossing minX or maxX in the direction of travel finishes the script, and
 * goToTapPoint pulls a sitting cat back into walking.
 */
package yo.nativeland.shared.town.cat

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.randomFloat
import yo.lib.mp.gl.landscape.parts.creature.CreatureBehavior
import yo.lib.mp.gl.landscape.parts.creature.WalkBehavior

class CatBrowseScript(cat: Cat) : CreatureBehavior(cat) {
    /**
     * On each control point, checks whether the cat has passed the edge it is heading toward.
     * Moving right past maxX or left past minX ends the script.
     */
    private val boundaryListener = object : ObjectEventListener<Any?> {
        override fun onEvent (value: Any?) {
            val directionSign = creature.directionSign
            if ((directionSign > 0f && creature.worldX > maxX) || (directionSign < 0f && creature.worldX < minX)) {
                turnAround()
            }
        }
    }
    @JvmField
    var minX = 0f
    @JvmField
    var maxX = 0f
    private var pausing = false

    private var walkBehavior: WalkBehavior? = null

    private var state = 0

    private var standTimer = -1f
    private var sitTimer = -1f
    private var walkTimer = -1f

    companion object {
        private val standDurationRange = FloatRange(1000f, 60000f)
        private val sitDurationRange = FloatRange(500f, 15000f)
        private val walkDurationRange = FloatRange(1000f, 15000f)
    }

    private fun startSitting() {
        state = 2
        creature.bodyAccess.setTrackName("default")
        creature.bodyAccess.selectArmature(if (Random.nextFloat() < 0.5f) "SitUp" else "SitDown")
        sitTimer = sitDurationRange.randomValue()
    }

    /**
     * Each call replaces the stored walk behavior, rearms both timers and sets targetX from
     * pinnedX before running the walk as a sub-script.
     */
    private fun startWalking() {
        state = 1
        pausing = false
        val walkBehavior = WalkBehavior(creature)
        this.walkBehavior = walkBehavior
        creature.targetX = creature.pinnedX
        standTimer = standDurationRange.randomValue()
        walkTimer = walkDurationRange.randomValue()
        runSubScript(walkBehavior)
    }

    private fun turnAround() {
        finish()
    }

    /**
     * With walkRange 0.02..0.12, step is 0.0125. The target is size moved by ±0.0125×speed, then
     * clamped to 0.02×speed..0.12×speed. The sign is negative when a coin flip matches whether
     * size minus 0.04×speed is negative.
     */
    private fun pickWalkTarget() {
        val range = Cat.walkRange
        val step = (range.max - range.min) / 8.0f
        val margin = creature.speed * 0.04f
        val edge = creature.size - margin
        val delta = (if ((edge < 0.0f) == (Random.nextFloat() < 0.5f)) -step else step) * creature.speed
        val minTarget = range.min * creature.speed
        val maxTarget = range.max
        creature.targetX = Math.min(maxTarget * creature.speed, Math.max(minTarget, creature.size + delta))
    }

    fun goToTapPoint() {
        if (this.state == 2) {
            startWalking()
        }
        // pinnedX, targetX and size all get 0.12×speed, the top of the walk range.
        val maxRange = Cat.walkRange.max
        val f = maxRange * this.creature.speed
        creature.pinnedX = f
        creature.targetX = f
        creature.size = f
    }

    override fun doFinish() {
        if (state == 1) {
            state = 0
        }
        creature.onControlPoint.remove(boundaryListener)
    }

    override fun doStart() {
        creature.onControlPoint.add(boundaryListener)
        startWalking()
    }

    override fun doTick(dt: Long) {
        when (this.state) {
            1 -> {
                // -1 marks an expired stand timer. After it expires the cat is pausing, and once
                // targetX becomes NaN the walk is cancelled and the cat sits.
                if (standTimer == -1f) {
                    if (!(!this.pausing || !creature.targetX.isNaN())) {
                        val behavior = walkBehavior ?: throw IllegalStateException("Required value was null.")
                        behavior.cancel()
                        startSitting()
                    }
                } else {
                    standTimer -= dt.toFloat()
                    if (standTimer < 0f) {
                        standTimer = -1f
                        pausing = true
                        creature.pinnedX = creature.size
                        creature.targetX = creature.speed * 0.02f
                    }
                }
                // While the cat is pausing the walk timer is frozen, so no new target is picked.
                if (pausing) {
                    return
                }
                walkTimer -= dt.toFloat()
                if (walkTimer < 0f) {
                    pickWalkTarget()
                    walkTimer = randomFloat(walkDurationRange)
                }
            }
            2 -> {
                if (sitTimer != -1f) {
                    sitTimer -= dt.toFloat()
                    if (sitTimer < 0f) {
                        sitTimer = -1f
                        // When the timer runs out the outcomes are: 10% turn around and sit again,
                        // 72% (0.9×0.8) walk, and 18% swap between the two sitting poses.
                        if (Random.nextFloat() < 0.1f) {
                            this.creature.direction = AngleUtil.reverseDirection(creature.direction)
                            this.sitTimer = sitDurationRange.randomValue()
                            return
                        }
                        if (Random.nextFloat() >= 0.2f) {
                            startWalking()
                            return
                        }
                        val bodyAccess = creature.bodyAccess
                        bodyAccess.selectArmature(if (bodyAccess.activeArmature?.name == "SitDown") "SitUp" else "SitDown")
                        this.sitTimer = sitDurationRange.randomValue()
                    }
                }
            }
        }
    }
}
