/*
 * Holds a flock of bird sprites as child display objects and drives them all from one timer.
 * initialize sets the frame rate, timer and bird list, so it must run before the nest is
 * validated. onValidate then fills the nest to maxBirds, and onValidatedChanged starts or stops
 * the timer. On each timer tick the nest may spawn one bird, then ticks every bird; a bird that
 * ends its path is recycled by removeBird unless the nest is over its limit.
 */
package yo.lib.mp.gl.landscape.parts.birds

import java.util.ArrayList

import kotlin.math.floor
import kotlin.random.Random

import rs.core.App
import rs.core.CoreConfig
import rs.core.severe
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory

class BirdsNest(subTextures: Array<PointResolver>, sound: SoundManager?) : LayoutBox() {

    // upper bound of a bird's z coordinate
    private var height2 = 200f
    // frame index at which a bird decides whether to rest
    private var checkFrame = 3
    /**
     * Countdown in ms to the next spawn, lowered by elapsed time in updateSpawning.
     */
    private var nextSpawnTime: Long = 0

    private var lastUpdateTime: Long = 0

    private lateinit var timer: RsTimer

    private lateinit var birds: ArrayList<Bird>
    private val subTextures: Array<PointResolver>
    private var type = "crow"
    /**
     * Full bird scale at z = height2; it also multiplies margin in initialize, so it must be set
     * before that call.
     */
    var birdScale = 1f

    private var maxBirds: Int = 20 // max birds onscreen
    private var minSpawnInterval = 1000L // min time before new bird is spawned
    private var maxSpawnInterval = 1000L // max time before new bird is spawned
    var flapRate = 0.05f // wing flaps per animation cycle
    var restTime = 1500L // ms
    var flightLimit = 130f // speed
    var maxAngle = 25f //degrees
    var margin = 10f //pixels at 1 scale
    var minDuration = 50f
    var maxDuration = 100f
    var minSpeed = 60f // units per second
    var maxSpeed = 110f // units per second

    var minTurn =  30f // degrees
    var maxTurn =  180f // degrees

    private var frameRate = 10f

    fun getHeight2(): Float {
        return height2
    }

    fun getCheckFrame(): Int {
        return checkFrame
    }

    fun getFrameRate(): Float {
        return frameRate
    }

    private var sound: SoundManagerBase? = null
    var colorTint = ColorUtil.createColorTransform()

    init {
        this.subTextures = subTextures
        if (sound != null) {
            // A pooled sound manager is made only when one is passed in; otherwise getSound
            // returns null and no sound plays.
            this.sound = SoundPoolFactory.create(sound)
        }
    }

    fun getSound(): SoundManagerBase? {
        return sound
    }

    /**
     * With timeFactor 1 the frame rate is 40 and the timer period 1000 / 40 = 25 ms. margin is
     * multiplied by birdScale here, so a second call scales it again. A NaN size logs, leaves an
     * empty list and disposes the nest.
     */
    fun initialize(width: Float, height: Float) {
        frameRate = 40 / CoreConfig.timeFactor
        timer = RsTimer((1000 / frameRate).toLong())
        timer.tickEvent.addListener(timerListener)
        this.setSize(width, height)
        if (!(width.isNaN() || height.isNaN())) {
            margin *= birdScale
            birds = ArrayList<Bird>()
            nextSpawnTime = randomInterval()
            lastUpdateTime = App.currentTimeMillis()
        }
        else {
            severe("BirdsNest.Init(), width or height is Float.NaN")
            birds = ArrayList<Bird>()
            dispose()
        }
    }

    /**
     * Birds are ticked by index. A bird that finishes during its tick has been taken out of the
     * list by removeBird, shifting the rest down, so the index steps back and the count drops to
     * visit the bird now in that slot.
     */
    private val timerListener = object: ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            updateSpawning()

            var n = birds.size
            var i = 0
            while (i < n) {
                val bird = birds[i]
                bird.tick()
                if (bird.isFinished()) {
                    i--
                    n--
                }
                i++
            }
        }
    }

    private fun randomInterval(): Long {
        // Whole ms from minSpawnInterval up to maxSpawnInterval - 1; with both at 1000 the random
        // part is zero and every interval is 1000.
        return (floor(Random.nextFloat() * (maxSpawnInterval - minSpawnInterval)) + minSpawnInterval).toLong()
    }

    private fun removeAllBirds() {
        val n = birds.size
        for (i in 0 until n) {
            birds[i].destroy()
        }
        birds.clear()
    }

    /**
     * Crows are black, seagulls get 0xfffffe, and other types keep the bird's default white.
     * updateColorTransform runs for all, so the tint applies even when setColor returned early.
     * The body is added before generatePath, whose first moveBy sets its position and scale.
     */
    private fun addBird() {
        val birdTexture = FrameSequenceTexture(subTextures)
        birdTexture.name = "bird_${birds.size}1"
        val bird = Bird(this, birdTexture)
        bird.type = type
        if ("crow" == bird.type) {
            bird.setColor(0x000000)
        }
        else if ("seagull" == type) {
            bird.setColor(0xffffff - 1)
        }
        bird.setPlaying(isPlay)
        bird.updateColorTransform()
        addChild(bird.body)
        birds.add(bird)
        bird.generatePath()
    }

    /**
     * Adds maxBirds birds at once, which fills the nest, so updateSpawning adds none until
     * maxBirds is raised.
     */
    fun spawnInitialBirds() {
        val n = maxBirds
        for (i in 0 until n) {
            addBird()
        }
    }

    fun refreshColors() {
        val n = birds.size;
        for (i in 0 until n) {
            val bird = birds[i];
            bird.updateColorTransform();
        }
    }

    fun updateSpawning() {
        // Returns before updating lastUpdateTime, so time spent full is counted on the next call
        // with room, which usually pushes the countdown below zero and spawns at once.
        if (birds.size >= maxBirds) return
        val t = App.currentTimeMillis()
        val elapsed = t - lastUpdateTime
        lastUpdateTime += elapsed
        nextSpawnTime -= elapsed
        if (nextSpawnTime < 0) {
            addBird()
            nextSpawnTime = randomInterval()
        }
    }

    /**
     * Called by a bird whose path is done. Over the limit, as after setMaxBirds lowers it, the
     * bird is destroyed and removed; otherwise it is reset onto a new path from where it is.
     */
    fun removeBird(birdToRemove: Bird) {
        if (birds.size > maxBirds) {
            birdToRemove.destroy()
            val index = birds.indexOf(birdToRemove)
            if (index != -1) {
                birds.removeAt(index)
            }
        } else {
            birdToRemove.reset()
        }
    }

    /**
     * Applies to birds added later; existing birds keep their type and color.
     */
    fun setType(v: String) {
        if (type == v) return
        type = v
    }

    /**
     * Lowering the count removes excess birds as they finish their paths; raising it lets
     * updateSpawning add one per spawn interval.
     */
    fun setMaxBirds(count: Int) {
        maxBirds = count
    }

    /**
     * Destroys every bird, then detaches and stops the timer and disposes the sound pool when one
     * was made.
     */
    override fun doBeforeChildrenDispose() {
        removeAllBirds()
        timer.tickEvent.removeListener(timerListener)
        timer.stop()
        if (sound != null) {
            sound!!.dispose()
        }
    }

    /**
     * Resetting lastUpdateTime on start keeps stopped time out of the spawn countdown; each bird's
     * setPlaying does the same for its own clock.
     */
    override fun onValidatedChanged(value: Boolean) {
        if (value) {
            lastUpdateTime = App.currentTimeMillis()
            timer.start()
        }
        else {
            timer.stop()
        }
        val n = birds.size
        for (i in 0 until n) {
            val bird = birds[i]
            bird.setPlaying(value)
        }
    }

    /**
     * Each validation discards all birds and refills the nest with maxBirds new ones on fresh
     * paths.
     */
    override fun onValidate() {
        removeAllBirds()
        birds = ArrayList<Bird>()
        nextSpawnTime = randomInterval()
        lastUpdateTime = App.currentTimeMillis()
        spawnInitialBirds()
    }
}
