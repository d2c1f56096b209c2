/*
 * Moves one gift sprite with simple velocity, ground bounce, friction and spin, then copies the
 * result onto its view. activate snapshots the view scale and registers with the owning emitter,
 * and deactivate unregisters it when motion dies out.
 */
package yo.nativeland.shared.town.man.moroz

import kotlin.math.PI
import kotlin.math.abs
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class Particle(host: GiftEmitter, mc: DisplayObjectContainer) {
    val view: DisplayObject
    var posX = 0f
    var posY = 0f
    var velX = 0f
    var velY = 0f
    var spin = 0f
    var groundY = 0f
    var bounce = 0.4f
    var drag = 0.6f
    var hasSpin = false
    var isStripe = false
    var active = false
    private val emitter = host
    private var baseScaleX = 0f
    private var baseScaleY = 0f

    init {
        view = mc
        // nextId is shared by all particles, so names run particle-0, particle-1 and so on.
        mc.name = "particle-$nextId"
        mc.isInteractive = false
        nextId++
    }

    fun activate() {
        this.active = true
        this.baseScaleX = this.view.scaleX
        this.baseScaleY = this.view.scaleY
        this.emitter.addParticle(this)
    }

    fun deactivate() {
        this.emitter.removeParticle(this)
        this.active = false
    }

    fun update(deltaTime: Long) {
        var dt = deltaTime
        // Clamping the step to 50 keeps one long frame from moving a particle far past the ground.
        if (dt > 50) {
            dt = 50
        }
        val drag = if (posY < groundY) this.emitter.threshold * this.emitter.scale else 0f
        var gravity = 0f
        if (posY == groundY && velY != 0f) {
            // Ground friction on velY: with velY 0.1 and dt 16, the step is 16 × -0.00015 =
            // -0.0024, leaving 0.0976. Any step that would flip the sign stops velY instead.
            gravity = -1.5f * velY / 1000f
            // Stop instead of letting the friction reverse the direction
            if ((dt * gravity + velY) * velY < 0f) {
                velY = 0f
                gravity = 0f
            }
        }
        velY += gravity * dt
        var drag2 = drag * dt
        if ((velX + drag2) * velX == -1f) {
            drag2 = 0f
        }
        velX += if ((velX + drag2) * dt + posY > groundY) 0f else drag2
        posX += velY * dt
        posY += velX * dt
        // Landing: snap to groundY, keep 75% of velY and rebound velX scaled by bounce. For
        // example, 0.2 with bounce 0.4 becomes -0.08. A rebound below scale × 0.01 ends the
        // bounce.
        if (velX > 0 && posY > groundY) {
            posY = groundY
            velY *= 0.75f
            velX = -(velX * bounce)
            if (abs(velX) < this.emitter.scale * 0.01f) {
                velX = 0f
                if (velY == 0f) {
                    deactivate()
                    return
                }
            }
        }
        // A particle deactivates once both velocities have fallen to zero, and returns before
        // touching its view.
        if (abs(velY) < this.emitter.scale * 0.005f) {
            velY = 0f
            if (velX == 0f) {
                deactivate()
                return
            }
        }
        var desiredSpin = 0.15f * velY / this.emitter.scale
        // For spinning particles, a slow turn rate is raised to at least 0.0055 in velY's
        // direction. This lets a tilted box keep rotating until it would wrap past 2π or below 0,
        // where the spin is set to 0.
        if (hasSpin && velY != 0f) {
            val spinSpeed = abs(desiredSpin)
            if (spinSpeed < 0.0055f) {
                if (spin != 0f) {
                    desiredSpin = if (velY > 0) 0.0055f else -0.0055f
                    if (desiredSpin > 0 && spin + desiredSpin * dt > PI * 2 || desiredSpin < 0 && spin + desiredSpin * dt < 0) {
                        desiredSpin = 0f
                        spin = desiredSpin
                    }
                } else {
                    desiredSpin = 0f
                }
            }
        }
        spin += desiredSpin * dt
        // Wraps the angle back into [0, 2π) for any value down to -2π.
        spin = ((spin + PI * 2) % (PI * 2)).toFloat()
        view.x = posX
        view.y = posY
        view.rotation = spin
    }

    companion object {
        private var nextId: Long = 0L
    }
}
