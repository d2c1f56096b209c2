/*
 * Keeps cars driving across the stage. On start it places one or two cars at random X positions,
 * then a timer adds one more car from a screen edge after each random 10 to 20 second wait. Each
 * car is a RunawayCar child, and its run script reports back through onRunFinished, where the car
 * is disposed. The timer stops while the part is inactive and restarts with a fresh delay when it
 * becomes active again. Disposal stops the timer, drops the listener and removes all children.
 */
package yo.nativeland.airport.runaway

import kotlin.math.floor
import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.RsTimer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class CarsPart (path: String?, name: String?) : LandscapePart(path, name) {

    private val timer = RsTimer(1000, 1)

    private val tickListener = ObjectEventListener<RsTimer> {
        // A tick that arrives after detachment throws IllegalStateException instead of adding a
        // car to a detached part.
        check(isAttached) { "CarsPart is not attached" }
        spawnCar()
        restartTimer()
    }

    private fun spawnCar(): RunawayCar {
        var scale = scale
        var car = RunawayCar()
        add(car)
        // Without the car's art in the scene the car has no actor, and it is dropped.
        if (car.dob == null) return car.also { it.dispose() }
        var a = car.actor
        // Speed is in world units per second, scaled with the landscape; a draw of 45 at scale 2
        // gives vx 90.
        a.vx = randomSpeed() * scale
        a.worldX = -a.width / 2f
        a.worldY = scale * 5
        // Half the cars start past the right edge instead, moving left and mirrored so they face
        // their direction of travel.
        if (Random.nextFloat() < 0.5) {
            a.worldX = stage.width + a.width / 2f
            a.vx = -a.vx
            a.setFlipX(true)
        }
        car.createScript()
        return car
    }

    /**
     * Creates one or two cars at random X positions
     */
    private fun spawnCars() {
        // A draw below 0.5 gives n = 1 + 0 = 1, and any other draw gives 1 + 1 = 2.
        val n = 1f + floor(Random.nextFloat() * 2f)
        for (i in 0 until n.toInt()) {
            spawnCarAtRandomX()
        }
    }

    private fun spawnCarAtRandomX(): RunawayCar {
        var scale = scale
        var car = RunawayCar()
        add(car)
        // Without the car's art in the scene the car has no actor, and it is dropped.
        if (car.dob == null) return car.also { it.dispose() }
        var a = car.actor
        a.vx = randomSpeed() * scale
        // X is drawn from -width/2 up to just under stage.width + width/2; with width 40 and a
        // stage of 800 that is -20 to 819.
        a.worldX = -a.width / 2 + floor(Random.nextFloat() * (stage.width + a.width))
        a.worldY = scale * 5
        if (Random.nextFloat() < 0.5f) {
            a.vx = -a.vx
            a.setFlipX(true)
        }
        car.createScript()
        return car
    }


    private fun randomSpeed(): Float {
        // The result lies in [20, 70) because nextFloat returns a value in [0, 1).
        return 50f * Random.nextFloat() + 20f
    }

    private fun restartTimer() {
        // A fresh delay between 10 and 20 seconds is drawn on every restart, so the spawns are
        // spaced irregularly.
        var delay = RandomUtils.randomFloatRange(10000f, 20000f).toLong()
        timer.delay = delay
        timer.cancel()
        timer.start()
    }


    private fun onAllChanged() {
        updateCars()
    }

    private fun updateCars() {
    }

    override fun onDispose() {
        timer.stop()
        timer.tickEvent.removeListener(tickListener)
        removeAll()
    }

    override fun doContextChange(delta: ContextDelta) {
        // A full change covers everything, so the light-only check is skipped.
        if (delta.allChanged) {
            onAllChanged()
            return
        }
        if (delta.lightChanged) {
            updateCars()
        }
    }

    override fun setActive(b: Boolean) {
        if (!b) {
            timer.stop()
            return
        }
        restartTimer()
    }


    /**
     * A car that has driven off the runway is disposed, as the planes layer disposes its planes.
     */
    fun onRunFinished(runawayCar: RunawayCar) {
        runawayCar.dispose()
    }

    override fun doStart() {
        spawnCars()
        restartTimer()
        // The listener is added only here and removed in onDispose.
        timer.tickEvent.addListener(tickListener)
    }

}
