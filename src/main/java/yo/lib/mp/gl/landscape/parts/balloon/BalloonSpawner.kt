/*
 * Creates and tracks balloon actors for a landscape and keeps their spawn rectangle in step with
 * the sky model. Each balloon is built from the sprite tree's balloon object after BalloonPainter
 * recolors it. A count goes up on creation and down through a dispose listener. doInit must create
 * the painter before any spawn. doAttach sets up the projection, rectangle, listeners and fiesta
 * timer, and doDetach unhooks them. While balloon weather lasts, the timer spawns one edge balloon
 * after a random delay and then reschedules itself.
 */
package yo.lib.mp.gl.landscape.parts.balloon

import kotlin.math.abs
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.random.RandomUtils
import rs.core.time.RsTimer
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class BalloonSpawner(name: String, id: String) : LandscapePart(name, id) {
    val spawnRect: Rect2
    /**
     * Depth range used by randomDepth, both for spawn depth and for drifting targets.
     */
    var spawnSize = FloatRange(600f, 1200f)
    /** The scene's ground line the balloons fly over; a scene's setting nothing reads yet. */
    var groundY = Float.NaN
    /**
     * Number of live balloons. It is incremented in createBalloon and decremented when a balloon
     * is disposed.
     */
    private var balloonCount = 0
    /**
     * Set in doInit. Creating a balloon before that throws.
     */
    private lateinit var balloonFactory: BalloonPainter
    private var projector = Projection2()
    private val fiestaTimer = RsTimer(1000L, 1)
    private var lastBalloon: Balloon? = null
    /**
     * NaN until setScrollOffset is called.
     */
    private var lastScrollX = Float.NaN
    /**
     * A var holding an open class, so a subclass can change the x that spawnFallingBalloon uses.
     */
    var positionProvider = PositionProvider(this)
    private val content = DisplayObjectContainer()

    init {
        spawnRect = Rect2(0f, 0f, 200f, 200f)
    }

    private val skyDeltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as SkyModelState
            // Only full changes and size changes move the rectangle.
            if (!delta.all && !delta.size) return
            updateSpawnRect()
        }
    }

    private val fiestaListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            if (!CoreConfig.isTesting) {
                spawnBalloon(true)
            }
            // Reschedules after each firing. Under tests the spawn is skipped, but rescheduling
            // still happens.
            updateFiestaTimer()
        }
    }

    private val disposedListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val balloon = value.actor as Actor
            // Detaches itself so that it runs once per balloon.
            balloon.onDisposed.remove(this)
            balloonCount--
        }
    }

    private val isBalloonWeather: Boolean
        get() {
            val wind = getContext().windSpeed
            var result = isPlay()
            if (abs(wind) < 2 || abs(wind) > 15) {
                result = false
            }
            val weather = getContext().momentModel.weather
            if (weather.sky.condition.isBad()) {
                result = false
            }
            if (weather.temperature.value < -15) {
                result = false
            } else if (!getContext().isValidated) {
                result = false
            }
            return result
        }

    private fun updateSpawnRect() {
        val sky = getLandscapeView().getSkyModel()
        // The rectangle is reset to the sky's scaled size at the origin. It is then mapped through
        // this part's display object to global coordinates and into the parent's container. A
        // missing parent throws.
        val r = spawnRect
        r.x = 0f
        r.y = 0f
        r.width = sky.width * sky.scale
        r.height = sky.height * sky.scale
        val skyRect = getDob().rectLocalToGlobal(r, r)
        val parent = parent ?: throw IllegalStateException("Required value was null.")
        val localRect = parent.getContainer().rectGlobalToLocal(skyRect, skyRect)
        val scrollX = getLandscapeView().getScrollOffset()
        // Once a scroll offset has been set, the height grows by the previous scroll minus the
        // current one; for example, 30 then 10 adds 20.
        if (!lastScrollX.isNaN()) {
            localRect.height = localRect.height + (lastScrollX - scrollX)
        }
    }

    private fun maybeSpawnBalloon() {
        if (!getContext().isValidated) return
        if (!isBalloonWeather) return
        // 10% chance of a spawn per call.
        if (Random.nextFloat() < 0.1) {
            spawnBalloon(false)
        }
    }

    override fun doDetach() {
        getLandscapeView().getSkyModel().changed.remove(skyDeltaListener)
        fiestaTimer.tickEvent.remove(fiestaListener)
    }

    override fun doInit() {
        balloonFactory = BalloonPainter(getContext())
    }

    /**
     * The balloons' layer, put before the box display object when the scene has none of the part's
     * name.
     */
    override fun getContent() = content

    override fun doPlay(value: Boolean) {
        super.doPlay(value)
        // Stopping play stops the timer. updateFiestaTimer then leaves it stopped, since
        // isBalloonWeather requires play, or restarts it when playing.
        if (!value) fiestaTimer.stop()
        updateFiestaTimer()
    }

    override fun doSpecialEvent(name: String?): Boolean {
        return when (name) {
            "spawnBalloon" -> {
                spawnBalloon(false)
                true
            }
            "spawnDebugBalloon" -> {
                spawnBalloonInArea()
                true
            }
            "fiesta" -> {
                startFiesta()
                true
            }
            else -> false
        }
    }

    override fun doAttach() {
        val scale = getVectorScale()
        val focal = 1024 * scale
        projector.setFocalFromSize(
            focal.toInt(), focal.toInt(), 500f)
        projector.setFixedScale(400f)
        projector.setScaleEnabled(false)
        projector.setPerspectiveEnabled(false)
        val skyModel = getLandscapeView().getSkyModel()
        // The rectangle must be current before the first spawn picks a position.
        updateSpawnRect()
        if (!CoreConfig.isTesting) {
            maybeSpawnBalloon()
            updateFiestaTimer()
        }
        skyModel.changed.add(skyDeltaListener)
        fiestaTimer.tickEvent.add(this.fiestaListener)
    }

    private fun createBalloon(): Balloon {
        val stage = YoStage.instance
        val tree = stage.sceneController.landscapeShareTask.getSpriteTree()
        // Each balloon wraps the object found here, which paint recolors first.
        val container = tree.findDisplayObject("YoBalloon") as DisplayObjectContainer
        balloonFactory.paint(container)
        val balloon = Balloon(this, container)
        balloonCount++
        balloon.onDisposed.add(disposedListener)
        balloon.projector = projector
        balloon.autodispose = true
        balloon.isDraggable = true
        balloon.isDrifting = true
        return balloon
    }

    private fun spawnBalloonAt(x: Float, y: Float) {
        val balloon = createBalloon()
        balloon.screenX = x
        balloon.setScreenY(y)
        balloon.scale = getVectorScale()
        balloon.worldZ = randomDepth()
        getContainer().addChild(balloon)
        lastBalloon = balloon
    }

    private fun spawnBalloonInArea() {
        spawnBalloonAt(spawnRect.x + spawnRect.width / 2, spawnRect.y + spawnRect.height * Random.nextFloat())
    }

    private fun spawnFallingBalloon() {
        val balloon = createBalloon()
        balloon.launchedFromBottom = true
        val gs = getVectorScale()
        // Upward speed is between 15 and 40 times vector scale, and zero acceleration keeps it
        // constant. The balloon starts one scaled height below the rectangle and rises until it
        // passes the top.
        balloon.vy = (-15 - 25 * Random.nextFloat()) * gs
        balloon.worldZ = randomDepth()
        balloon.screenX = positionProvider.randomX()
        balloon.setScreenY(spawnRect.y + spawnRect.height + balloon.height * balloon.dobScale)
        getContainer().addChild(balloon)
    }

    private fun startFiesta() {
        if (!isVisible()) return
        // No fiesta runs when the part is hidden or more than 5 balloons exist. Otherwise 12
        // balloons rise at once.
        if (balloonCount > 5) {
            p("Fiesta skipped because there are more than 5 balloons")
            return
        }
        val n = 12
        for (i in 0 until n) {
            spawnFallingBalloon()
        }
    }

    private fun updateFiestaTimer() {
        if (!isBalloonWeather) {
            fiestaTimer.stop()
            return
        }
        // A running timer is left alone, so its scheduled spawn is kept.
        if (fiestaTimer.isRunning) return
        // The delay is drawn between 5 and 45 * 60 seconds, then converted to milliseconds.
        val delay: Long = ((RandomUtils.randomFloat(5f, 45f * 60) * 1000)).toLong()
        fiestaTimer.setDelay(delay)
        fiestaTimer.start()
    }

    fun randomDepth(): Float {
        return RandomUtils.randomInRange(spawnSize)
    }

    fun setScrollOffset(value: Float) {
        lastScrollX = value
        // Before attach, only the value is stored; doAttach computes the rectangle later.
        if (!isAttached) return
        updateSpawnRect()
    }

    fun spawnBalloon(fromLeft: Boolean) {
        val balloon = createBalloon()
        var x: Float
        if (fromLeft) {
            // From the left, x starts half a scaled width past the left edge, or past the right
            // side when the wind is negative. Otherwise x is random across the rectangle. In both
            // cases y is random over the rectangle's height.
            x = (-balloon.width * balloon.dobScale / 2).toFloat()
            if (getContext().windSpeed < 0) {
                x = spawnRect.width + balloon.width * balloon.dobScale / 2
            }
        } else {
            x = spawnRect.x + Random.nextFloat() * (spawnRect.width)
        }
        spawnBalloonAt(x, spawnRect.y + spawnRect.height * Random.nextFloat())
    }

    open class PositionProvider(host: BalloonSpawner) {
        private val spawner = host
        /**
         * Returns a uniform x across the rectangle's width.
         */
        open fun randomX(): Float {
            val spawnRect = spawner.spawnRect
            return spawnRect.x + RandomUtils.randomFloat(0f, spawnRect.width)
        }
    }
}
