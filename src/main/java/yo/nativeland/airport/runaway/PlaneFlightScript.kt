/*
 * Moves a plane's actor across the stage in two states: a ground run until it passes liftOffX,
 * measured from the centre, then a climb whose pitch grows each update until the plane is
 * flyDistance past the far edge and finish() is called. onStartFlight places the actor off-stage
 * and starts the jet loop. onUpdate runs on the base timer and measures elapsed time from
 * lastTime, which onPause resets on resume so that paused time is skipped. The sound's pan and
 * volume follow the actor's position.
 */
package yo.nativeland.airport.runaway

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import rs.core.App
import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory

/**
 * Handles plane fly behaviour
 */
class PlaneFlightScript(plane: PlaneObject) : PlaneScript(plane) {
    private val stageWidth: Float
    private var jetSound: Sound? = null
    /**
     * NaN means unset, and onStartFlight then picks a value in -700..-300, so the plane lifts off
     * before it reaches the centre.
     */
    var liftOffX = Float.NaN
    var minX = 0f
    var maxX = 100f
    var ceiling = 100f
    private var flyDistance = 0f
    private var state = "running"
    private var pitch = 0f

    init {
        stageWidth = plane.getView().getWidth()
    }

    override fun onStop() {
        jetSound?.dispose()
        jetSound = null
    }

    override fun onPause(value: Boolean) {
        super.onPause(value)
        if (!value) lastTime = App.currentTimeMs()
        jetSound?.play = !value
    }

    override fun onStartFlight() {
        lastTime = App.currentTimeMs()
        if (java.lang.Float.isNaN(liftOffX)) {
            liftOffX = RandomUtils.range(-700f, -300f)
        }
        // This is the distance covered in 3 seconds at the starting speed: vx = -200 gives 600, so
        // the plane starts 600 outside the entry edge and finishes 600 past the exit edge.
        flyDistance = abs(getActor().vx) * 3000 / 1000f
        getActor().worldX = if (getActor().vx > 0) -flyDistance else stageWidth + flyDistance
        val planeSound = SoundFactory.create(plane.soundManager, "airport/jet_loop.ogg")
        planeSound.setPlay(!isPaused)
        planeSound.start()
        jetSound = planeSound
    }

    override fun onUpdate(timestamp: Long) {
        var dt: Float
        var dx: Float
        var dy: Float
        val zoom = plane.getScale()
        val actor = getActor()
        val now = App.currentTimeMs()
        dt = (now - lastTime) / CoreConfig.timeSpeed
        lastTime = now
        // After the sign flip, a positive value means past the centre in the direction of travel.
        // With stageWidth 1000, worldX 200 and vx > 0, this gives -300, which exceeds a liftOffX
        // of -400 and switches the state to flying.
        var distanceToCenter = actor.worldX - stageWidth / 2
        if (actor.vx < 0) {
            distanceToCenter = -distanceToCenter
        }
        val distanceToCenterAbs = abs(distanceToCenter)
        if (state == "running") {
            dx = actor.vx * dt / 1000
            dy = 0f
            if (distanceToCenter > liftOffX) {
                state = "flying"
            }
        } else if (state == "flying") {
            if (distanceToCenter > flyDistance + stageWidth / 2) {
                finish()
                return
            }
            // 0.15° in radians. It is added each update while |pitch| is below 0.3, and is negative
            // when moving right.
            var dPitch = 0.002617994f
            if (actor.vx > 0) dPitch = -dPitch
            if (abs(pitch) < .3f) {
                pitch += dPitch
            }
            actor.rotation = pitch
            val distance = (actor.vx * dt / 1000).toDouble()
            dx = (cos(pitch.toDouble()) * distance).toFloat()
            // distance and pitch always have opposite signs, so dy is negative whichever way the
            // plane flies.
            dy = (distance * sin(pitch.toDouble())).toFloat()
            val aimignVelocity = -300f
            actor.vy += aimignVelocity * dt / 1000 * zoom
        } else {
            throw IllegalStateException("Unexpected state=$state")
        }
        val newX = actor.worldX + dx
        actor.worldX = newX
        actor.worldY = actor.worldY + dy
        if (newX > minX && newX < maxX) {
            // keep accelerating
            val horAccel = 75 * .6125f * dt / 1000 * zoom
            if (actor.vx < 0) {
                actor.vx -= horAccel
            } else {
                actor.vx += horAccel
            }
        }
        jetSound?.let {
            it.pan = actor.worldX / stageWidth * 2 - 1
            var volume = 1f
            if (distanceToCenterAbs > stageWidth / 2) {
                // The volume falls linearly outside the stage: with flyDistance 600, a plane 300
                // past the edge gets 0.5.
                volume -= (distanceToCenterAbs - stageWidth / 2) / flyDistance
            }
            it.volume = volume
        }
    }

    companion object
}
