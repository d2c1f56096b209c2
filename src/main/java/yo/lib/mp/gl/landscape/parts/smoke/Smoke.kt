/*
 * Runs a timer-driven smoke emitter whose puffs are bitmaps in the parent container. Each tick
 * advances a simulated clock by the tick delay and steps any fade in progress. It may also step
 * the wind toward its target, then updates the active puffs, moves hidden or recycled ones into an
 * idle pool, and emits a puff when one is due. New puffs come from the idle pool before any new
 * bitmap is made. Wind goes through an InterpolatedValue whose changes recompute windForce.
 */
package yo.lib.mp.gl.landscape.parts.smoke

import kotlin.math.roundToInt

import rs.core.App
import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.MathUtil
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.RsTimer
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.parts.wind.InterpolatedValue

/**
 * Smoke particle system.
 *
 * @param puffSubTextures smoke puff textures.
 * @param parentContainer container for smoke puffs; if not given, this container is used for puffs.
 */
abstract class Smoke(
    private val puffSubTextures: Array<PointResolver>,
    private val parentContainer: DisplayObjectContainer? = null
    ) : DisplayObjectContainer() {
    var offsetX = 0f
    var offsetY = 0f
    /**
     * Horizontal range used together with [ageLimit] to decide when puffs are recycled.
     */
    private var positionRange: FloatRange? = null
    private var intensity = 0f
    private var fadeLevel = 0f
    private var targetWindSpeed = 0f
    /**
     * NaN means no fade is running; otherwise it is added to fadeLevel on every tick.
     */
    private var fadeDelta = Float.NaN
    private val tickListener: ObjectEventListener<RsTimer>

    protected val ticker: RsTimer
    /**
     * Simulated clock in ms. It starts at wall time, then grows only by the tick delay.
     */
    private var currentMs = 0L
    protected var currentWindSpeed: Float = 0f
    private var adjustWind = false
    private var emitting = true
    private val activePuffs = ArrayList<SmokePuff>()
    private val idlePuffs = ArrayList<SmokePuff>()
    /**
     * -1 makes the next update emit at once.
     */
    private var nextEmitMs = 0L
    /**
     * Emit interval.
     */
    var emitInterval = FloatRange(100.0f, 400.0f)

    var spawnRate = 0.2f
    var sizeScale = 1.0f

    var emitDelay = 500L
    var baseLifetime = 1000L
    var lifeRate = 0.05f
    var scaleRange = FloatRange(0.1f, 0.15f)
    var spawnChance = 0.1f
    var spreadFactor = 1.0f
    var windForce = 0.0f
    var loopEnabled = true
    var windCoefficient = 0.34f
    /**
     * NaN turns the vertical recycle test off.
     */
    private var ageLimit = Float.NaN
    private val wind: InterpolatedValue

    init {
        // At time factor 1 the delay truncates to 66 ms, about 15 ticks per second.
        ticker = RsTimer((CoreConfig.timeFactor * 66.666664f).toLong())
        tickListener = object : ObjectEventListener<RsTimer> {
            override fun onEvent(value: RsTimer) {
                motionTick2()
            }
        }
        ticker.tickEvent.addListener(tickListener)
        wind = InterpolatedValue()
        wind.setRate(5.0f)
        wind.changeEvent.add(this::onGeneratorWindSpeedChange)
        currentMs = App.currentTimeMs()
        refresh()
    }

    private fun emitPuff(time: Long) {
        var time = time
        if (time == -1L) time = App.currentTimeMs()
        var puff: SmokePuff = obtainPuff()
        activePuffs.add(puff)
        puff.start(time)
        // Old and new y are equal here, so the age test cannot pass. A new puff is pooled at once
        // only when just a position range is set and the puff starts inside it.
        if (shouldRecycle(puff, puff.y)) {
            puff.hide()
            activePuffs.removeAt(activePuffs.indexOf(puff))
            idlePuffs.add(puff)
        }
    }

    protected abstract fun updateSettings()

    /**
     * Updates puff positions according to the current time.
     *
     * @param time
     */
    private fun updatePuffs2(time: Long) {
        var puff: SmokePuff
        var y: Float
        var i = 0
        var size = activePuffs.size
        while (i < size) {
            puff = activePuffs.get(i)
            // y is read before update so the recycle test can see a puff cross the age limit
            // during this step.
            y = puff.y
            puff.update(time)
            if (shouldRecycle(puff, y)) {
                puff.hide()
            }
            if (puff.hidden) {
                // i is not advanced, because removeAt shifts the next puff into slot i.
                activePuffs.removeAt(i)
                idlePuffs.add(puff)
                size--
                continue
            }
            i++
        }
        if (emitting) {
            val n = nextEmitMs
            // At most one puff is emitted per update. The next one is scheduled a random
            // emitInterval after this time.
            if (n == -1L || n <= time) {
                nextEmitMs = time + emitInterval.getRandom().toLong()
                emitPuff(time)
            }
        }
    }

    /**
     * Steps [currentWindSpeed] towards [targetWindSpeed].
     */
    private fun adjustWind() {
        // Runs on four of every five ticks and moves the speed one unit toward the target, clamped
        // there. When the two are already equal, it still reapplies the wind and refreshes.
        if (ticker.tickCount % 5 == 0) return
        if (currentWindSpeed < targetWindSpeed) {
            currentWindSpeed = currentWindSpeed + 1
            if (currentWindSpeed > targetWindSpeed) currentWindSpeed = targetWindSpeed
            applyWindSpeed(currentWindSpeed)
        } else {
            currentWindSpeed = currentWindSpeed - 1
            if (currentWindSpeed < targetWindSpeed) currentWindSpeed = targetWindSpeed
            applyWindSpeed(currentWindSpeed)
        }
        refresh()
    }

    private fun stepFade(): Boolean {
        // A fade-in stops at 1 by zeroing the delta. Reaching 0 stops playback and returns true,
        // so the caller skips the rest of the tick.
        fadeLevel = fadeLevel + fadeDelta
        if (fadeLevel > 1) {
            fadeLevel = 1f
            fadeDelta = 0f
        } else if (fadeLevel <= 0) {
            setPlay(false)
            return true
        }
        this.alpha = fadeLevel
        return false
    }

    private fun refresh() {
        updateSettings()
        // Overwrites any assigned spawnRate. sizeScale 1.0 gives round(0.05) = 0, and 0.8 gives
        // round(0.04) = 0.
        this.spawnRate = (sizeScale * 0.05f).roundToInt().toFloat()
        if (currentMs == -1L) rs.core.severe("updatePuffs(), currentMs instanceof undefined")
        for (i in activePuffs) i.onSmokeChange(currentMs)
    }

    /**
     * Updates wind force
     * @param value
     */
    private fun applyWindSpeed(value: Float) {
        val force: Float = MathUtil.interpolate(Math.abs(value), 0.0f, 5.0f, 2.0f, 0.0f)
        // For value 3, absSpeed is |(5 + 3) / 2| = 4 and the curve is built from 1 and 4.
        val absSpeed: Float = Math.abs((5 + value) / 2)
        val curve = InterpolatedValue.QuadraticCurve(absSpeed / 4, absSpeed)
        wind.setValue(value)
        wind.setRange(force)
        wind.setCurve(curve)
        updateWindForce()
    }

    private fun computeLifetime(): Long {
        // With the defaults, 1000 + (1 - 0) / 0.05 * 1000 = 21000 ms. DenseSmoke's values give 200
        // + 0.8 / 0.65 * 1000, truncated to 1430 ms.
        return (baseLifetime + (sizeScale - spawnRate) / lifeRate * 1000).toLong()
    }

    private fun removeAllPuffs() {
        for (puff in activePuffs) puff.remove()
        activePuffs.clear()
    }

    private fun shouldRecycle(puff: SmokePuff, y: Float): Boolean {
        val xOut: Boolean
        val yOut: Boolean
        val out2: Boolean
        val range = positionRange
        // xOut holds when no range is set or x lies inside it. yOut holds when no age limit is set
        // or the puff moved from at or above the limit to below it. A puff recycles only when both
        // hold and at least one limit is set.
        xOut = !(range != null && (!(puff.x >= range.getStart()) || !(puff.x <= range.getEnd())))
        yOut = !(!ageLimit.isNaN() && (!(y >= ageLimit) || !(puff.y < ageLimit)))
        out2 = range == null && ageLimit.isNaN()
        return xOut && yOut && !out2
    }

    private fun motionTick2() {
        if (currentMs == -1L) rs.core.severe("motionTick(), currentMs is undefined")
        // Puff motion follows the tick count, not elapsed real time.
        currentMs = currentMs + ticker.delay
        if (!fadeDelta.isNaN()) {
            if (stepFade()) return
        }
        if (adjustWind) adjustWind()
        updatePuffs2(currentMs)
    }

    private fun onGeneratorWindSpeedChange(value: Any?) {
        updateWindForce()
    }

    private fun updateWindForce() {
        val w: Float = wind.getValue()
        // Squares while keeping the sign: w = -2 with coefficient 0.34 gives -1.36.
        this.windForce = w * Math.abs(w) * windCoefficient
    }

    private fun obtainPuff(): SmokePuff {
        if (idlePuffs.size != 0) {
            // Reuses the most recently pooled puff and its bitmap.
            var old: SmokePuff = idlePuffs.removeAt(idlePuffs.size - 1)
            old.hidden = false
            return old
        }
        var puff: SmokePuff
        val textureBitmap: TextureBitmap
        val textureIndex: Int = RandomUtils.randomIntIn(0, puffSubTextures.size - 1)
        textureBitmap = TextureBitmap(puffSubTextures.get(textureIndex))
        textureBitmap.pivotX = textureBitmap.getWidth() / 2F
        textureBitmap.pivotY = textureBitmap.getHeight() / 2F
        puff = SmokePuff(textureBitmap, this)
        // With a parent container given, puffs render outside this container.
        this.getParentContainer().addChild(textureBitmap)
        return puff
    }

    fun getParentContainer(): DisplayObjectContainer {
        return parentContainer ?: this
    }

    fun setPositionRange(range: FloatRange?) {
        this.positionRange = range
    }

    fun setAgeLimit(limit: Float) {
        this.ageLimit = limit
    }

    fun setEmitting(value: Boolean) {
        this.emitting = value
    }

    fun setIntensity(value: Float) {
        this.intensity = value
        refresh()
    }

    /**
     * Sets target wind speed. The current speed follows at once unless wind adjustment is on.
     * @param value
     */
    fun setWindSpeed(value: Float) {
        if (value.isNaN()) {
            rs.core.severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (targetWindSpeed == value) return
        targetWindSpeed = value
        // Without wind adjustment the speed jumps to the target. With it, adjustWind steps the
        // speed there on later ticks.
        if (currentWindSpeed != value && !adjustWind) currentWindSpeed = value
        applyWindSpeed(currentWindSpeed)
        refresh()
    }

    fun fadeIn() {
        setPlay(true)
        // Dividing by the time factor undoes the factor in the delay. With the base defaults at
        // factor 1, 21000 / 66 is about 318 ticks, so fading in takes about one lifetime.
        this.fadeDelta = 1 / (computeLifetime() / (ticker.delay / CoreConfig.timeFactor))
    }

    fun fadeOut() {
        if (!isRunning()) return
        // From full opacity this reaches zero after 200 ticks, which stops playback.
        this.fadeDelta = -0.005f
    }

    override fun doBeforeChildrenDispose() {
        removeAllPuffs()
        ticker.stop()
        ticker.tickEvent.removeListener(tickListener)
        wind.changeEvent.remove(this::onGeneratorWindSpeedChange)
        wind.stop()
    }

    fun recyclePuffs() {
        for (puff in activePuffs) {
            puff.hide()
            idlePuffs.add(puff)
        }
        activePuffs.clear()
    }

    fun isEmitting(): Boolean {
        return emitting
    }

    fun getWindSpeed(): Float {
        return wind.getValue()
    }

    fun isRunning(): Boolean {
        return ticker.isRunning()
    }

    /**
     * Returns animation intensity.
     */
    fun getIntensity(): Float {
        return intensity
    }

    fun getTickMs(): Float {
        return ticker.delay.toFloat()
    }

    fun getTicksPerSecond(): Float {
        return 1000 / getTickMs()
    }

    fun getTargetWindSpeed(): Float {
        return targetWindSpeed
    }

    fun isPlay(): Boolean = ticker.isRunning()

    fun setPlay(value: Boolean) {
        // Starting while emitting adds a puff at the simulated time right away.
        if (ticker.isRunning() == value) return
        ticker.setRunning(value)
        wind.setEnabled(value)
        if (value && emitting) emitPuff(currentMs)
    }

    /**
     * Generate puffs up to the current moment to illustrate ongoing motion immediately after init.
     */
    fun populate() {
        // Also snaps wind to the target and sets full opacity with no fade. nextEmitMs of -1 makes
        // the first replayed step emit.
        recyclePuffs()
        currentWindSpeed = targetWindSpeed
        fadeLevel = 1F
        fadeDelta = 0F
        nextEmitMs = -1L
        refresh()
        val lifetime: Long = computeLifetime()
        val tickDelay: Long = ticker.delay
        // Replays one lifetime ending now. DenseSmoke at factor 1 runs round(1430 / 40) = 36
        // updates.
        var count: Int = (lifetime.toFloat() / tickDelay).roundToInt()
        var time: Long = currentMs - lifetime
        // Above 500, the count becomes 200, and the message shows that 200.
        if (count > 500) {
            rs.core.severe("Smoke.populate(), too many ticks, n=" + 200.also { count = it })
        }
        for (i in 0 until count) {
            time = time + tickDelay
            updatePuffs2(time)
        }
        if (activePuffs.size > 50) rs.core.severe("Smoke.populate(), too many puffs, n=" + activePuffs.size)
    }
}
