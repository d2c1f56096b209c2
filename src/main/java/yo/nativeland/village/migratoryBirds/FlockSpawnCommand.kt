package yo.nativeland.village.migratoryBirds

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.random.randomFloat
import rs.lib.mp.math.Vec3
import yo.lib.mp.gl.landscape.arena.ArenaScript

class FlockSpawnCommand : ArenaScript("migratory_birds") {

    private var direction: Int = 0
    /**
     * Starts at the top of delayRange and is redrawn from the range in setupFlock.
     */
    private var flySpeed = delayRange.getEnd()
    /**
     * NaN means no spawn X was given. The flock then starts at the opposite edge.
     */
    private var spawnX: Float = Float.NaN

    override fun onThinkStep() {
        val flyCommand = BirdFlyCommand(flySpeed)
        flyCommand.trackIndex = 0
        // Heads toward the edge in the flock's direction with a random vertical spread of ±400.
        // Normalising keeps only the heading.
        flyCommand.direction = Vec3(arenaActor.getOffViewportWorldX(flock.direction) - actor.worldX, (Random.nextFloat() - 0.5f)*800f, 0f).normalize()
        addCommand(flyCommand)
        commandQueue.processQueue()
    }

    val flock: Flock
        get() = actor as Flock

    fun setSpawnX(spawnX: Float) {
        this.spawnX = spawnX
    }

    override fun doDispose() {
        flock.dispose()
    }

    override fun onEnterHook() {
        flock.name = "migratory_flock"
        flock.showActor()
        rootContainer.addChild(flock)
        flock.setSkin(Flock.scaleWeights.next() as String)
        flock.worldY = worldYRange.random()
        flock.worldZ = worldZRange.random()
        // Without a preset direction the season decides which way the flock migrates
        flock.direction = (if (direction != 0) direction else {
            when(momentKey){
                "autumn" -> 1
                "spring" -> 2
                "naked" -> 1
                else -> AngleUtil.randomDirection()
            }
        })

        // Speed is drawn from 0.15..0.25.
        flySpeed = randomFloat(delayRange)

        // Uses actor.direction set above, so the flock enters on the side opposite to where it
        // flies.
        flock.worldX = if (!spawnX.isNaN()) spawnX
            else arenaActor.getOffViewportWorldX(AngleUtil.opposite(actor.direction))
        // The flock sets off at once: its think step queues the flight across the sky.
        flightQueued = true
        onThinkStep()
    }

    /** Set once the flight is queued: the queue running empty after it means the flight is over. */
    private var flightQueued = false

    /** Set when the flock has flown out of view; the next tick lets it exit. */
    private var flightOver = false

    override fun doThink() {
        if (flightQueued) flightOver = true
    }

    /**
     * The exit runs at the start of a tick, outside the command queue: it ends this script, which is
     * then disposed with its flock (skeleton actors are not disposed on exit by themselves).
     */
    override fun doTick(dt: Long) {
        if (flightOver) {
            flock.exited()
            dispose()
            return
        }
        super.doTick(dt)
    }

    companion object {
        private val delayRange = FloatRange(0.15f, 0.25f)
        private val worldYRange = FloatRange(-500f, -2500f)
        private val worldZRange = FloatRange(4000f, 8000f)
    }
}
