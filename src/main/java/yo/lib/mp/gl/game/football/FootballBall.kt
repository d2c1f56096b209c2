package yo.lib.mp.gl.game.football

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.MathUtil
import rs.lib.mp.pixi.TextureBitmap

class FootballBall(private val game: FootballGame, clip: TextureBitmap) {
    val clip: TextureBitmap
    var baseScale = 0f
    private var velocityX = 0f
    private var velocityY = 0f
    private var accelerationX = 0f
    private var accelerationY = 0f
    private var spin = 0f
    private var targetScale = -1f
    private var scaleSpeed = -1f
    private var mass = 1f
    /**
     * Clip scale is relative to baseScale, e.g. baseScale 20 and value 30 give clip.scale 1.5.
     */
    fun setScale(value: Float) {
        if (scale == value) return
        scale = value
        val factor = value / baseScale
        clip.scale = factor
    }

    private fun setVelocityX(v: Float) {
        velocityX = v
        updateSpin()
    }

    private fun updateSpin() {
        val n = 10
        // rotation per step: 10 degrees per unit of horizontal velocity, in radians
        spin = (n * velocityX * Math.PI / 180).toFloat()
    }

    fun onStep() {

    }

    fun animateScaleTo(value: Float) {
        val scale = baseScale
        // NaN restores baseScale. At 0.02 per ms, a 16 ms update moves scale by 0.32.
        targetScale = if (!value.isNaN()) scale * value else baseScale
        // 2% step
        scaleSpeed = 2 * 0.01f
    }

    private var x = 0f

    private var y = 0f

    fun setPositionX(x: Float) {
        this.x = x
        clip.x = x
    }

    fun setPositionY(y: Float) {
        this.y = y
        clip.y = y
    }

    // play kick sound with volume by kick force
    private fun playKickSound(velocity: Float) {
        val factor = abs(velocity)
        // Speed 4 gives volume 20 * 0.1 = 2, speed 7 gives 20 * 0.7 = 14.
        val volume = 20 * MathUtil.interpolate(factor, 4f, 7f, 0.1f, 0.7f)
        game.playSound("soccer_kick", volume, x)
    }

    /**
     * Detects foot contact and computes impact force
     */
    fun resolveCollision() {
        val levelSettings = game.levelSettings
        val foot = game.foot
        // The ball's radius is its scale; the foot's radius is its smoothed speed.
        val radiusSum = scale + foot.smoothedSpeed
// imagine that foot is round too
        var deltaX = x - foot.lastX
        var deltaY = y - foot.lastY
        val distance = sqrt(deltaX.toDouble().pow(2.0) + deltaY.toDouble().pow(2.0)).toFloat()
        var dd = distance - radiusSum
        if (dd < 0 && velocityY > 0) {
            game.onGoalScored()
            // move ball outside of foot and set position
            setPositionX(x - deltaX * dd / distance)
            setPositionY(y - deltaY * dd / distance)

            // direction from foot to ball
            deltaX = x - foot.lastX
            deltaY = y - foot.lastY
            dd = sqrt(deltaX.toDouble().pow(2.0) + deltaY.toDouble().pow(2.0)).toFloat()
            deltaX /= dd
            // y=0 on foot impact, y>0 below impact
            deltaY = -if (deltaY > 0) 0f else deltaY
            // cosine of angle between foot impact direction and down vertical direction
            val cosA = deltaY / dd

            // impact angle must not point up
            if (cosA < 0) {
                throw Error("cosFootImpactAngle < 0")
            }

            val kickScale = levelSettings.kickScale
            val bounce = 1 * kickScale
            val foot_up = foot.velocity.data[1] > -0.5
            // Slow kicks are floored at 4, then anything under 5 is boosted 1.2 times (4 becomes
            // 4.8), sometimes scaled by bounceScale, then by kickScale.
            if (velocityY < 4) {
                velocityY = 4f
            }
            if (abs(velocityY) < 5) {
                velocityY *= 1.2f
                if (foot_up && Random.nextFloat() < levelSettings.dragScale) {
                    velocityY *= levelSettings.bounceScale
                }
                velocityY *= bounce
            }
            // ball below the foot gets a fixed speed
            if (y > foot.lastY) {
                velocityY = 8f
            }
            // Negative y is upward, so the ball leaves the foot going up.
            velocityY = -velocityY

            val footForce = foot.velocity
            velocityY += footForce.data[1]
            // Volume uses the final vertical speed, including the foot's push.
            playKickSound(velocityY)
            // horizontal speed grows with the sideways offset of the impact
            var horizontalSpeed = 2f * (1 - exp((-abs(deltaX) * levelSettings.ballScale).toDouble())).toFloat()
            horizontalSpeed = if (deltaX < 0) -horizontalSpeed else horizontalSpeed
            setVelocityX(horizontalSpeed)
            setVelocityX(velocityX + footForce.data[0])
            updateSpin()
        }
    }

    fun update(timeMs: Long) {
        val timeSec = timeMs / 1000f
        // m=1kg, F=mg=1*9.8, a=F/m=F
        accelerationY = mass * 9.8f
        // v2 because force proportional to v*v
        val drag = 0.02f * velocityY * velocityY
        // drag is 2% of gravity at speed 1, 50% at speed 5
        accelerationY += (if (velocityY > 0) -drag else drag) * accelerationY
        accelerationY /= mass
        setVelocityX(velocityX + accelerationX * timeSec)
        velocityY += accelerationY * timeSec
        // velocity is scaled by 200 px per unit and game scale
        setPositionX(x + velocityX * timeSec * 200 * game.uiScale)
        setPositionY(y + velocityY * timeSec * 200 * game.uiScale)
        // ball fell below the game area
        if (y - scale > game.y + game.height) {
            // Update continues after this call, so it repeats every update while the ball stays
            // below.
            game.onBallLost(this)
        }
        val levelSettings: LevelSettings = game.levelSettings
        // Both walls leave the ball moving away at least speedScale: left reflects then floors,
        // right floors then reflects.
        if (x - scale < game.x) {
            setPositionX(game.x + scale)
            setVelocityX(-velocityX)
            if (velocityX < levelSettings.speedScale) setVelocityX(levelSettings.speedScale)
        } else if (x + scale > game.x + game.width) {
            setPositionX(game.x + game.width - scale)
            if (velocityX < levelSettings.speedScale) setVelocityX(levelSettings.speedScale)
            setVelocityX(-velocityX)
        }
        resolveCollision()
        // Spin is added once per update, independent of the time step.
        clip.rotation = clip.rotation + spin
        // -1 means no scale animation is pending.
        if (targetScale == -1f) return
        val dd = scaleSpeed * timeMs
        if (targetScale > scale) {
            setScale(scale + dd)
            // Snapping to the target stops overshoot and ends the animation.
            if (scale >= targetScale) {
                setScale(targetScale)
                targetScale = -1f
            }
        } else {
            setScale(scale - dd)
            if (scale <= targetScale) {
                setScale(targetScale)
                targetScale = -1f
            }
        }
    }

    private var scale = 0f

    init {
        this.clip = clip
    }

    companion object {
    }
}
