/*
 * Picks a random intermediate stop on the straight line from the actor toward a target, for a
 * walking script. It returns null when speed is zero, when the target is under 250 units away in
 * x, or when the random distance reaches past it. Otherwise it returns a target marked immediate
 * and stopOnArrive.
 */
package yo.nativeland.village.animal

import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.service.CrashReporter
import rs.lib.mp.gl.actor.Actor
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget

/**
 * Picks a random point on the way to a target where the animal stops.
 */
class WalkStopper(private val script: ArenaScript) {
    /**
     * Private and never reassigned here, so findStopPoint always takes the 200/speed branch.
     */
    private var speed = .1f
    fun getActor(): Actor {
        return script.actor
    }

    /**
     * @param target
     * @return stop target or null, if no need to stop or can't stop
     */
    fun findStopPoint(target: ArenaTarget): ArenaTarget? {
        if (speed == 0f) return null
        val x = this.getActor().worldX
        val z = this.getActor().worldZ
        val targetX = target.resolveXForDirection(script.arenaActor.arena.getWalkPath(), this.getActor().direction)
        val targetZ = target.resolveTargetZ((this.getActor() as ArenaActor))
        val dx = targetX - x
        if (abs(dx) < 250f) return null

        val speed = this.speed
        // With speed 0.1: 200/0.1=2000, minus 50 gives 1950, and scaling by a random value in
        // [0,1) then adding 50 gives a distance in [50, 2000).
        val stopDistance = max(0f, (if (speed > 0.01) 200f / speed else 1000f) - 50f) * Random.nextFloat() + 50f
        if (stopDistance > abs(dx)) return null

        // The distance is applied along the actor's facing direction, starting from its current x.
        val stopX = AngleUtil.directionSign(this.getActor().direction) * stopDistance + x
        // Linear interpolation of z along x. Example: x=0, z=100, targetX=1000, targetZ=300,
        // stopX=500 gives 500*200/1000+100=200.
        val stopZ = if (z == targetZ) z else (stopX - x) * (targetZ - z) / dx + z
        var resultZ = z
        // A stopZ above 2000 is reported and throws only in dev mode; otherwise the stop keeps the
        // actor's current z.
        if (stopZ > 2000) {
            CrashReporter.setFloat("stopZ", stopZ)
            CrashReporter.setFloat("x", x)
            CrashReporter.setFloat("z", z)
            CrashReporter.setFloat("targetX", targetX)
            CrashReporter.setFloat("targetZ", targetZ)
            CrashReporter.setString("actor.name", this.getActor().name)
            CrashReporter.recordMessage("Unexpectedly large stopZ")
            if (CoreConfig.devMode) error("Unexpectedly large stopZ")
        } else {
            resultZ = stopZ
        }
        val stopTarget = ArenaTarget(stopX, resultZ)
        stopTarget.immediate = true
        stopTarget.stopOnArrive = true
        return stopTarget
    }
}
