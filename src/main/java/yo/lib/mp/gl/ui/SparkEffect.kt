/*
 * Animates up to maxSparks spark bitmaps, taken from the landscape sprite tree, inside this layout
 * box. start() subscribes to the renderer ticker and adds the first spark. On each tick every
 * spark advances a phase stored in its data field, fades in and out and grows, and jumps to a new
 * random spot when its cycle wraps. New sparks spawn until the cap is reached. When startTime is
 * not -1, remainingTime counts down and stop() runs once it reaches zero, detaching the box from
 * its parent.
 */
package yo.lib.mp.gl.ui

import kotlin.math.abs
import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.time.TimeController
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.LandscapeContext

class SparkEffect(val landscapeContext: LandscapeContext) : LayoutBox() {
    private lateinit var ticker: TimeController
    private var running = false
    lateinit var sparkSymbol: String
    /**
     * Length in ms of one spark cycle, from phase 0 to 1; also the threshold for wind-down
     * decisions.
     */
    var spawnInterval = 3000L
        private set
    /**
     * Only used to space out spawns: lifetime / maxSparks, by default 1000 / 10 = 100 ms between
     * new sparks.
     */
    var lifetime = 1000L
        private set
    var peakAlpha = 0.45f
    var maxSparks = 10
    var startScale = 3f
    var endScale = 7f
    /**
     * The time to run it for. If -1 is set then it will run infinitely.
     */
    var startTime = -1L
    /**
     * Remove itself from container when stopped.
     */
    private var removeOnStop = true
    /**
     * -1 means no spawn countdown is armed.
     */
    private var spawnTimer: Long = -1
    /**
     * -1 means no time limit; otherwise the ms left before stop().
     */
    private var remainingTime: Long = -1

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) {
            stop()
        }
    }

    /**
     * Throws IllegalStateException when not on a stage; running is already true by then.
     */
    fun start() {
        running = true
        remainingTime = startTime

        checkNotNull(stage)

        val renderer = landscapeContext.renderer
        val ticker = renderer.ticker
        this.ticker = ticker
        ticker.events.add(tickListener)
        if (children.size < maxSparks) {
            addSpark()
        }
    }

    /**
     * ticker is only assigned in start(), so calling this before any start() throws on the
     * lateinit access.
     */
    fun stop() {
        running = false
        ticker.events.remove(tickListener)
        if (removeOnStop) {
            parent?.removeChild(this)
        }
    }

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // Clamped to 100 ms so a long frame stall cannot advance every spark by a big phase
            // jump.
            var dt = landscapeContext.renderer.ticker.deltaMs
            if (dt > 100) {
                dt = 100
            }
            val interval = spawnInterval.toFloat()
            var removeSparks: MutableList<DisplayObject>? = null
            children.forEachIndexed { index, dobj ->
                val bitmap = dobj
                var timeRatio = bitmap.data as Float
                // With dt 16 and interval 3000 the phase grows by about 0.0053 per tick.
                timeRatio += dt.toFloat() / interval
                // Once less than one full cycle remains, a spark that finished its cycle is
                // retired instead of restarted.
                if (timeRatio > 1 && remainingTime != -1L && remainingTime < spawnInterval) {
                    if (removeSparks == null) {
                        removeSparks = ArrayList()
                    }
                    removeSparks!!.add(bitmap)
                    return@forEachIndexed
                }
                if (timeRatio > 1) {
                    placeSpark(bitmap as TextureBitmap)
                    timeRatio = 0f
                }
                bitmap.data = timeRatio
                // Triangle fade that peaks mid-cycle: phase 0.25 gives (1 - 0.5) * 0.45 = 0.225,
                // and phase 0.5 gives 0.45.
                val alpha = (1 - abs(timeRatio - 0.5f) * 2) * peakAlpha
                // Phase 0.25 gives 3 + 4 * 0.25 = 4.
                val scale = startScale + (endScale - startScale) * timeRatio
                bitmap.scaleX = scale
                bitmap.scaleY = scale
                bitmap.alpha = alpha
            }
            // Removal happens after the loop so the children list is not changed while it is being
            // iterated.
            if (removeSparks != null) {
                for (bitmap in removeSparks!!) {
                    removeChild(bitmap)
                }
            }
            // Spawning only continues while more than one cycle is left, so new sparks can
            // complete at least one cycle.
            if (children.size < maxSparks && (remainingTime == -1L || spawnInterval < remainingTime)) {
                if (spawnTimer == -1L) {
                    // Arms the countdown; it is re-armed on the tick after each spawn.
                    spawnTimer = lifetime / maxSparks
                }
                if (spawnTimer != -1L) {
                    spawnTimer -= dt
                    if (spawnTimer < 0) {
                        spawnTimer = -1
                        addSpark()
                    }
                }
            }
            if (remainingTime != -1L) {
                remainingTime -= dt
                if (remainingTime <= 0) {
                    stop()
                }
            }
        }
    }

    private fun placeSpark(bitmap: TextureBitmap) {
        // The pivot is centred, so x ranges from w/2 to width - w/2 and keeps the spark's unscaled
        // width inside the box.
        bitmap.x = bitmap.width / 2 + (width - bitmap.width) * Random.nextFloat()
        bitmap.y = height * Random.nextFloat()
    }

    private fun addSpark() {
        // Throws if the sprite tree is not loaded.
        val photoTree = checkNotNull(YoStage.instance.sceneController.landscapeShareTask.spriteTree)
        val bitmap = photoTree.findDisplayObject(sparkSymbol) as TextureBitmap
        bitmap.color = 0xffffff
        // A centred pivot makes the scale animation grow around the spark's centre.
        bitmap.pivotX = bitmap.width / 2f
        bitmap.pivotY = bitmap.height / 2f
        bitmap.scaleX = scale
        bitmap.scaleY = scale
        placeSpark(bitmap)
        // Phase 0 and alpha 0 keep the spark invisible until the first tick applies startScale and
        // the fade.
        bitmap.data = 0f
        bitmap.alpha = 0f
        addChild(bitmap)
        log("spark added, count=${children.size}")
    }
}
