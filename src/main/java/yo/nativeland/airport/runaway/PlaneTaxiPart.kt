/*
 * Drives a plane through a landing. The plane flies in level toward one edge, descends until it
 * touches down at landingY, then taxis and brakes until it passes the far edge and the script
 * finishes. onStartFlight must run first: it sets the clock, pulls the plane back by four seconds
 * of travel and starts the looped landing sound that onUpdate later pans and fades. Each onUpdate
 * advances X by velocity times elapsed time and then runs only the branch for the current state,
 * which also sets a tilt in degrees. The edges and landingY come from the setters.
 */
package yo.nativeland.airport.runaway

import rs.core.App
import rs.core.CoreConfig
import rs.core.MathUtil
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory

class PlaneTaxiPart(plane: PlaneObject) : PlaneScript(plane) {
    private var leftEdge = 0f
    private var rightEdge = 100f
    private var landingY = 0f
    private var landingSound: Sound? = null
    private var slideDistance = 0f
    private var state = STATE_FLY_IN
    /**
     * Stays NaN until the first taxi frame, when it records where taxiing began.
     */
    private var lastX = Float.NaN
    private var stageWidth = 0f

    init {
        stageWidth = plane.stage.width.toFloat()
    }

    private fun playTireScreech() {
        plane.getContext().soundHandle?.play("airport/tire_screech", 1f, 0f, 0)
    }

    override fun onUpdate(timestamp: Long) {
        var scale = plane.scale
        var actor = getActor()
        var now = App.now()
        // Elapsed milliseconds are divided by the time scale, so 32 ms at a scale of 2 advances 16
        // ms.
        var dt = (now - lastTime) / CoreConfig.timeScale
        lastTime = now
        var dx = actor.vx * dt / 1000.0f
        actor.worldX = actor.worldX + dx
        var volume = 1f
        var b = 0f
        if (STATE_FLY_IN == state) {
            // This is the distance still left before the near edge is crossed, positive while
            // approaching it in either direction of flight.
            var dist = if (actor.vx > 0) leftEdge - actor.worldX else actor.worldX - rightEdge
            if (dist < slideDistance) {
                // Volume rises as the edge nears; with slideDistance 400 and dist 300, volume is
                // 0.25.
                volume = 1 - dist / slideDistance
            }
            if (dist < 0) {
                state = STATE_LANDING
            }
        } else if (STATE_LANDING == state) {
            var dy = actor.vy * dt / 1000.0f
            actor.worldY = actor.worldY + dy
            b = MathUtil.interpolate(landingY - actor.worldY, 0f, 400f * scale, 2f, 10f)
            // Below a descent speed of 20 per second times scale, the plane is held level.
            if (actor.vy < 20f * scale) {
                b = 0f
            }
            // Touchdown is accepted only while descending, and Y is clamped so the plane never
            // sinks below landingY.
            if (actor.vy > 0 && actor.worldY >= landingY) {
                actor.worldY = landingY
                state = STATE_TAXI
                playTireScreech()
            }
        } else if (STATE_TAXI == state) {
            var dist2 = if (actor.vx > 0) rightEdge - actor.worldX else actor.worldX - leftEdge
            var p2 = 200f * scale
            if (dist2 < p2) {
                // The sound fades out over the last 200*scale units before the far edge.
                volume = dist2 / p2
            }
            if (dist2 < 0) {
                // Returning here leaves the rotation and the sound unchanged on the final frame.
                finish()
                return
            }
            if (lastX.isNaN()) {
                lastX = actor.worldX
                b = 2f
            } else {
                var dist1 = Math.abs(actor.worldX - lastX)
                b = MathUtil.interpolate(dist1, 0f, p2, 2f, 0f)
            }
            if (Math.abs(actor.vx) > 150f * scale) {
                // Brakes by 0.9% per update while faster than 150*scale, so the slowdown depends
                // on how many updates run.
                actor.vx = actor.vx * .991f
            }
        }
        // Converts degrees to radians, so b = 2 gives about 0.0349. The sign is flipped when
        // moving right so the tilt mirrors with the direction of travel.
        var angle = b * Math.PI / 180.0f
        if (dx > 0) {
            angle = -angle
        }
        actor.rotation = angle.toFloat()
        if (landingSound != null) {
            // Maps screen X to a pan from -1 at the left stage edge to 1 at the right; a quarter
            // of the way across gives -0.5.
            landingSound!!.pan = actor.screenX / stageWidth * 2 - 1
            landingSound!!.volume = volume * 1f
        }
    }

    fun setLeftEdge(left: Float) {
        leftEdge = left
    }

    fun setRightEdge(right: Float) {
        rightEdge = right
    }

    fun setLandingY(landingY: Float) {
        this.landingY = landingY
    }

    override fun onStop() {
        if (landingSound != null) {
            landingSound!!.dispose()
            landingSound = null
        }
    }

    override fun onPause(b: Boolean) {
        super.onPause(b)
        if (!b) {
            // Resetting the clock on resume keeps the paused time out of the next dt, so the plane
            // does not jump forward.
            lastTime = App.now()
        }
        if (landingSound != null) {
            landingSound!!.isPaused = b
        }
    }

    override fun onStartFlight() {
        lastTime = App.now()
        // Four seconds of travel at the current speed; vx 100 gives 400.
        slideDistance = Math.abs(getActor().vx) * 4000f / 1000f
        getActor().worldX = getActor().worldX + if (getActor().vx > 0) -slideDistance else slideDistance
        landingSound = SoundFactory.create(plane.getSoundManager(), "airport/landing_full")
        // Starts silent; onUpdate raises the volume during the fly-in.
        landingSound!!.volume = 0f
        landingSound!!.isPaused = isPaused
        landingSound!!.looping = true
        landingSound!!.play()
    }

    companion object {
        private const val STATE_FLY_IN = "flyIn"
        private const val STATE_LANDING = "landing"
        private const val STATE_TAXI = "taxi"
    }
}
