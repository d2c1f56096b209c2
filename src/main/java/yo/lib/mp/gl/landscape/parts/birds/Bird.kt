/*
 * Moves one sprite along a chain of curved flight paths across the nest's area, animating its wing
 * frames and sending it into rests. generatePath picks start and finish points. On its first call
 * only, it also picks a speed and a heading turned away from the path. moveBy then steers that
 * heading a little toward the finish on every step, and derives depth z and sprite scale from how
 * far along the path the bird is. tick, driven by the nest's timer, advances animation, rest and
 * sound, and hands the bird back to the nest when the path is done. generatePath must run before
 * tick does anything.
 */
package yo.lib.mp.gl.landscape.parts.birds

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

import rs.core.App
import rs.core.CoreConfig
import rs.core.severe
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.FrameSequenceTexture

class Bird(nest: BirdsNest, body: FrameSequenceTexture) {

    private var color: Int = 0xFFFFFF
    var type = "crow"
    val body: FrameSequenceTexture

    /**
     * Units per second, set on the first generatePath and kept for all later paths; tick turns it
     * into a distance per step.
     */
    private var speed = 0f
    /**
     * Current point: x and y follow the steered heading, while z is interpolated between start.z
     * and finish.z from progress along the path.
     */
    lateinit var position: Vector3
        private set
    private lateinit var start: Vector3
    private lateinit var finish: Vector3

    val nest: BirdsNest
    private var restTimeLeft: Long = 0
    private var scale = 0f

    /**
     * Unit vector from start to finish with z zeroed, used by moveBy to project progress onto the
     * path.
     */
    private lateinit var direction2d: Vector3
    /**
     * Squared 2D length of the path, compared with wayPassedLengthSq, which is also squared.
     */
    private var wayLengthSq = 0f

    /**
     * Current heading: moveBy normalizes it, scales it to the step length and adds the pull toward
     * finish, so it carries over from step to step.
     */
    private lateinit var step2dVector: Vector3
    private var wayPassedLengthSq = 0f
    /**
     * Off-screen flags of the last path's start and finish, from which generatePath derives the
     * next path's flags.
     */
    private var prevTurnLeft = false;
    private var prevTurnRight = false;

    private var duration = 0f
    private var resting = false;
    /**
     * Number of rests finished; updateFlap compares it with floor(cycleCount * flapRate).
     */
    private var flapCount = 0f
    private var cycleCount = 0f // animation cycle loops count
    /**
     * Set when updateFlap has just normalized step2dVector so moveBy skips doing it again; tick
     * clears it after each move.
     */
    private var normalize = false
    private var playing = false
    private val up = Vector3(0f, 1f, 0f)

    /**
     * Scratch vector reused by moveBy on every step.
     */
    private val v = Vector3()
    private val sound: BirdSound

    private var frameCounter = 0f // used to count ticks to advance the body animation
    private var frameInterval = 0f // every Nth tick the body animation advances
    private var frameThreshold = 0f // when frameCounter reaches this number, the body animation advances

    init {
        this.nest = nest
        this.body = body
        sound = BirdSound(this)
        this.frameInterval = 1f
        // Random starting frame from 0 until subTextures.size, so birds created together show
        // different frames.
        this.body.gotoFrame((Random.nextFloat() * body.subTextures.size).toInt())
        val fps = 20f
        val k = fps / CoreConfig.timeFactor
        // Ticks per animation frame: after BirdsNest.initialize sets the frame rate to 40 /
        // timeFactor, this is (40 / timeFactor) / (20 / timeFactor) = 2, so a 40-per-second timer
        // advances the body 20 times a second.
        this.frameInterval = nest.getFrameRate() / k
    }

    fun isFinished() = finished
    private var finished = false
    private var lastTickTime = 0L

    /**
     * Advances the bird by delta units: the heading is normalized and scaled to delta, then a pull
     * toward finish of length delta / duration is added. A longer duration therefore bends the
     * path more slowly; with delta 5 and duration 50 the pull is 0.1 units.
     */
    private fun moveBy(delta: Float) {
        val diff = v
        diff.x = finish.x - position.x
        diff.y = finish.y - position.y
        diff.z = finish.z - position.z
        diff.normalize()
        diff.scale(delta / duration)
        if (!normalize) {
            step2dVector.normalize()
        }
        if (delta != 0f) {
            step2dVector.scale(delta)
        }
        step2dVector.add(diff)
        position.x += step2dVector.x
        position.y += step2dVector.y
        diff.x = position.x - start.x
        diff.y = position.y - start.y
        diff.z = 0f
        var dot = direction2d.dot(diff)
        wayPassedLengthSq = direction2d.lengthSquared() * dot * dot
        // Both values are squared, so this ratio is the square of the fraction travelled: at
        // halfway it is 0.25, and z has moved only a quarter of the way from start.z to finish.z.
        var normalized = min(1f, max(0f, wayPassedLengthSq / wayLengthSq))
        position.z = start.z + (finish.z - start.z) * normalized
        // Diagnostic logging only; the clamp above keeps z between start.z and finish.z, which
        // generatePath checks against 0 and height2.
        if (position.z < 0f) {
            severe(("\n                     " +
                    "WARNING: m_vecPosition.z=${position.z}\n" +
                    "                     m_start.z=${start.z}, m_finish.z=${finish.z}, m_wayPassedLengthSq=$wayPassedLengthSq, m_wayLengthSq=$wayLengthSq\n" +
                    "                     ").trimIndent()
            )
        }
        if (position.z > nest.getHeight2()) {
            severe(("\n                     " +
                    "WARNING: m_vecPosition.z=${position.z}\n" +
                    "                     m_start.z=${start.z}, m_finish.z=${finish.z}, m_wayPassedLengthSq=$wayPassedLengthSq, m_wayLengthSq=$wayLengthSq\n" +
                    "                     ").trimIndent()
            )
        }

        // Scale grows with z. With height2 200, z 50 gives 0.25 * nest.birdScale, and z at or above
        // height2 gives the full nest.birdScale.
        val distanceToHorizon = position.z / nest.getHeight2()
        val f = if (distanceToHorizon > 1) 1f else distanceToHorizon
        scale = nest.birdScale * f

        if (scale < 0) scale = abs(scale)
        if (scale > nest.birdScale * 2) {
            severe("PTERO: ${scale} ${position.z} $wayPassedLengthSq $wayLengthSq, m_start.z=${start.z}, m_finish.z=${finish.z}")
        }
        body.x = position.x
        body.y = position.y
        body.scaleX = scale
        body.scaleY = scale
    }

    /**
     * Off-screen gives exactly margin beyond the left or right edge, each with chance one half.
     * On-screen gives a whole number from margin up to width - 1; with width 500 and margin 10
     * that is floor(rand * 490) + 10, so 10 to 499.
     */
    private fun randomX(beyondScreen: Boolean): Float {
        if (beyondScreen) {
            return if (Random.nextFloat() < 0.5) {
                -nest.margin
            } else nest.margin + nest.getWidth()
        }
        val w = nest.getWidth() - nest.margin
        val a = Random.nextFloat() * w
        val x = kotlin.math.floor(a) + nest.margin
        return x
    }

    /**
     * Same rule as randomX on the vertical axis, using getHeight() in place of the width.
     */
    private fun randomY(beyondScreen: Boolean): Float {
        if (beyondScreen) {
            return if (Random.nextFloat() < 0.5) {
                -nest.margin
            } else nest.getHeight() + nest.margin
        }
        return kotlin.math.floor(Random.nextFloat() * (nest.getHeight() - nest.margin)) + nest.margin
    }

    /**
     * Whole-number duration from minDuration up to maxDuration - 1, 50 to 99 with the nest
     * defaults; moveBy divides by it.
     */
    private fun randomDuration() {
        duration = kotlin.math.floor(Random.nextFloat() * (nest.maxDuration - nest.minDuration)) + nest.minDuration
    }

    /**
     * With beyondScreen set, one of three cases is chosen with equal chance: off-screen x with
     * on-screen y, on-screen x with off-screen y, or both off-screen, a point outside a corner. z
     * is drawn from 0 up to height2 in every case.
     */
    private fun randomPoint(beyondScreen: Boolean): Vector3  {
        val z = randomZ()
        var x = 0f
        var y = 0f
        if (beyondScreen) {
            val option = floor(Random.nextFloat() * 3)
            if (option == 0f) {
                x = randomX(beyondScreen)
                y = randomY(!beyondScreen)
            }
            else if (option == 1f) {
                x = randomX(!beyondScreen)
                y = randomY(beyondScreen)
            }
            else {
                x = randomX(beyondScreen)
                y = randomY(beyondScreen)
            }
        }
        else {
            x = randomX(false)
            y = randomY(false)
        }
        return Vector3(x, y, z)
    }

    private fun randomZ(): Float {
        return nest.getHeight2() * Random.nextFloat()
    }

    private fun resetRestTime() {
        // Rest length in whole ms from 0 to restTime - 1; tick counts it down after dividing
        // elapsed time by timeFactor.
        restTimeLeft = kotlin.math.floor(Random.nextFloat() * nest.restTime).toLong()
    }

    /**
     * Steps the body one frame, wrapping to 0 and counting a cycle at the end. Only on checkFrame
     * does the bird decide to rest, and it rests if any of three holds. First, flapCount is below
     * floor(cycleCount * flapRate), which with flapRate 0.05 first happens after 20 cycles.
     * Second, speed is at least flightLimit. Third, the heading lies within maxAngle degrees of
     * +y.
     */
    private fun updateFlap() {
        var frameNumber = body.frameIndex + 1
        if (frameNumber == body.subTextures.size) {
            cycleCount++
            frameNumber = 0
        }
        body.gotoFrame(frameNumber)
        if (body.frameIndex == nest.getCheckFrame()) {
            val canFlap = flapCount < kotlin.math.floor(cycleCount * nest.flapRate)
            if (canFlap) {
                resting = true
            }
            else if (speed >= nest.flightLimit) {
                resting = true
            }
            else {
                // Normalizing first makes the dot product with up the cosine of the angle;
                // 57.29578 converts radians to degrees.
                step2dVector.normalize()
                normalize = true
                val angle = acos(up.dot(step2dVector).toDouble()) * 57.29578f
                if (angle <= nest.maxAngle) {
                    resting = true
                }

            }
            if (resting) {
                // A resting bird is held on the frame before checkFrame, so the first updateFlap
                // after the rest lands on checkFrame and decides again.
                body.gotoFrame(nest.getCheckFrame() - 1)
                resetRestTime()
            }
        }
    }

    /**
     * Marks the bird finished so the nest's tick loop can adjust its index, and detaches the body
     * from the nest; the list entry is removed by BirdsNest.removeBird.
     */
    fun destroy() {
        finished = true
        setPlaying(false)
        nest.removeChild(body)
        sound.stop()
    }

    /**
     * Starts a new path from the current position, keeping speed and heading.
     */
    fun reset() {
        generatePath()
    }

    /**
     * Measures wall time since the last tick. The path-end check comes before any movement, so a
     * finished path is handed to the nest on the tick after it completes. While resting the body
     * stops animating but the bird still moves.
     */
    fun tick() {
        if (!generated) {
            severe("Bird.tick(), not generated")
            return;
        }
        if (lastTickTime == 0L) lastTickTime = App.currentTimeMillis()
        var t = App.currentTimeMillis()
        var elapsed = t - lastTickTime
        lastTickTime += elapsed
        if (wayPassedLengthSq >= wayLengthSq) {
            nest.removeBird(this)
            return;
        }
        if (resting) {
            restTimeLeft -= (elapsed / CoreConfig.timeFactor).toLong()
            if (restTimeLeft <= 0) {
                flapCount++
                resting = false
            }
        }
        else {
            // frameThreshold grows by frameInterval each time it is crossed; at most one frame
            // advances per tick, so an interval below 1 gives one frame per tick.
            frameCounter++
            if (frameCounter >= frameThreshold) {
                frameThreshold += frameInterval
                updateFlap()
            }
        }
        sound.update(elapsed)
        // Distance for this tick is elapsed ms / 1000 * speed / timeFactor; 50 ms at speed 100
        // with timeFactor 1 gives 5 units.
        moveBy(elapsed / 1000f * speed / CoreConfig.timeFactor)
        normalize = false
    }

    // updates body color transform according to current color
    fun updateColorTransform() {
        ColorUtil.setRgb(body.requestColorTransform(), ColorUtil.applyColorTransform(color, nest.colorTint))
        body.applyColorTransform()
    }

    /**
     * Equal values are skipped, and color starts at 0xFFFFFF, so setColor(0xFFFFFF) on a new bird
     * applies nothing; BirdsNest.addBird calls updateColorTransform itself.
     */
    fun setColor(v: Int) {
        if (color == v) return;
        color = v
        updateColorTransform()
    }

    /**
     * Only the tick clock is affected: turning on sets lastTickTime to now, so the next elapsed
     * excludes the time spent stopped.
     */
    fun setPlaying(value: Boolean) {
        if (playing == value) return;
        playing = value
        if (playing) {
            lastTickTime = App.currentTimeMillis()
        }
    }

    private var generated = false
    /**
     * The draw repeats until start and finish differ in x or y, since a zero wayLengthSq would
     * divide the progress ratio by zero. On the first call both endpoints are random. Later calls
     * start at the current position, and the finish off-screen flag cycles R0, !L0, !R0, L0, where
     * L0 and R0 are the first path's turnLeft and turnRight.
     */
    fun generatePath() {
        var turnLeft = false
        var turnRight = false
        // random from and to
        var start2: Vector3
        var finish2: Vector3
        do {
            if (!generated) {
                turnLeft = Random.nextFloat() < 0.5
                start2 = randomPoint(turnLeft);
                turnRight = Random.nextFloat() < 0.5
                finish2 = randomPoint(turnRight);
            }
            else {
                start2 = Vector3(position.x, position.y, position.z)
                turnLeft = prevTurnRight
                turnRight = !prevTurnLeft
                finish2 = randomPoint(turnRight);
            }
            direction2d = finish2.subtract(start2);
            direction2d.z = 0f
            wayLengthSq = direction2d.lengthSquared()
        } while (wayLengthSq == 0f)
        randomDuration()


        prevTurnLeft = turnLeft
        prevTurnRight = turnRight

        direction2d.normalize()

        val debugZ = true;
        if (debugZ) {
            if (start2.z < 0 || start2.z > nest.getHeight2()) {
                severe("UNEXPECTED v1.z=${start2.z}")
            }
            if (finish2.z < 0 || finish2.z > nest.getHeight2()) {
                severe("UNEXPECTED v2.z=${finish2.z}")
            }
        }
        // Copies keep start, finish and position independent, because moveBy changes position in
        // place.
        start = start2.copy()
        finish = finish2.copy()

        position = start2.copy()
        wayPassedLengthSq = 0f
        // Only the first path sets speed and heading; later paths keep both, so the flight
        // continues from where it was. The heading is direction2d rotated by a random angle of
        // either sign, from minTurn to maxTurn degrees (0.017453292 converts to radians); moveBy
        // then bends it back toward the finish.
        if (!generated) {
            speed = floor(Random.nextFloat() * (nest.maxSpeed - nest.minSpeed) + nest.minSpeed)
            step2dVector = direction2d.copy()
            var angle: Float = (Random.nextFloat() * (nest.maxTurn - nest.minTurn) + nest.minTurn) * 0.017453292f
            if (Random.nextFloat() < 0.5) {
                angle = -angle
            }
            val x = step2dVector.x.toDouble()
            val y = step2dVector.y.toDouble()
            val rad = angle.toDouble()
            step2dVector.x = (cos(rad) * x - sin(rad) * y).toFloat()
            step2dVector.y = (x * sin(rad) + y * cos(rad)).toFloat()
        }
        normalize = false

        flapCount = 0f
        resting = false
        cycleCount = 0f
        resetRestTime()
        // A one-unit move places and scales the body at once instead of waiting for the first
        // tick.
        moveBy(1f)
        generated = true
        // Arms the sound timer; until this first runs, BirdSound.update does nothing.
        sound.reset()
    }
}
