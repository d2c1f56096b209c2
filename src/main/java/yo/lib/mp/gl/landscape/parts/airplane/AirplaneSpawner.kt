/*
 * Spawns airplanes into the landscape at random delays and tracks them until they are disposed. A
 * TimerScript is ticked from the renderer's ticker, and when it finishes, delayListener spawns one
 * airplane and replaces the script with a fresh one using a random delay from delayRange. doAttach
 * must run before the timer can advance, doStart begins the first random wait, and doDetach
 * unhooks the ticker. Each airplane goes into activeAirplanes and is removed by disposedListener,
 * which lets onDispose dispose every airplane still flying.
 */
package yo.lib.mp.gl.landscape.parts.airplane

import kotlin.math.PI
import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.TimerScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

class AirplaneSpawner : LandscapePart() {
    private var lastAirplane: Airplane? = null
    /**
     * Replaced on every reschedule; the listeners below always read the current instance.
     */
    private var delayScript = TimerScript(1_000L)
    @JvmField
    var yRange = FloatRange(500f, 850f)
    @JvmField
    var distanceRange = FloatRange(400f, 2500f)
    /**
     * Passed to each airplane as distanceFactor, so it sets both its size and its pace relative to
     * distance.
     */
    @JvmField
    var speed = 1000f
    @JvmField
    var scale = 0.5f
    @JvmField
    var color = 0xc0ac89
    private val activeAirplanes = ArrayList<LandscapeActor>()
    @JvmField
    var delayRange = defaultDelayRange
    /**
     * The stretch of the scene (vector units) that airplanes cross; null for the view's width.
     */
    @JvmField
    var xRange: FloatRange? = null

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            delayScript.tick(context.renderer.ticker.deltaMs)
        }
    }

    private val delayListener = object: ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            // A cancelled script must neither spawn nor reschedule.
            if (delayScript.isCancelled) return
            spawnAirplane()
            scheduleNextSpawn()
        }
    }

    private val disposedListener = object: ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            var airplane = value.actor as LandscapeActor
            airplane.onDisposed.remove(this)
            var index = activeAirplanes.indexOf(airplane)
            // An airplane that this spawner does not track is logged and otherwise ignored.
            if (index == -1) {
                severe("plane not found")
                return
            }
            activeAirplanes.removeAt(index)
        }
    }

    override fun onDispose() {
        if (delayScript.isRunning) delayScript.cancel()
        var count = activeAirplanes.size
        // Disposing an airplane removes it from the list through disposedListener
        for (i in 0 until count) {
            // Always takes the last element because each dispose shrinks the list; count is read
            // once before the loop starts.
            var a = activeAirplanes.get(activeAirplanes.size - 1)
            a.dispose()
        }
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.removeListener(tickListener)
        delayScript.onFinishSignal.remove(delayListener)
    }

    override fun doAttach() {
        // The delay runs on the renderer's ticker, so it pauses with the landscape.
        context.renderer.ticker.onTick.addListener(tickListener)
        delayScript.onFinishSignal.add(delayListener)
        // Enables the initial 1-second script; doStart replaces it with a random delay.
        delayScript.play = true
    }

    /**
     * Returns true only for "spawnAirplane", which spawns one airplane at once without touching
     * the timer.
     */
    override fun doSpecialEvent(value: String) = if (value == "spawnAirplane") {
        spawnAirplane()
        true
    } else false

    fun spawnAirplane() {
        val y = RandomUtils.randomFloat(yRange) * getVectorScale()
        var spriteTree = YoStage.instance.sceneController.aircraftsTask.getSpriteTree()
        var mc = (spriteTree.findDisplayObject("AirplaneMc") as DisplayObjectContainer)
        var airplane = Airplane(getLandscapeView(), mc)
        airplane.color = color
        airplane.distanceFactor = speed
        airplane.scaleFactor = scale
        airplane.distanceMeters = RandomUtils.randomFloat(distanceRange)
        // Sprite scale = distanceFactor / distance × scale, e.g. 1000 / 2000 × 0.5 = 0.25, so
        // farther airplanes look smaller.
        airplane.scale = airplane.distanceFactor / airplane.distanceMeters * airplane.scaleFactor
        airplane.autoSizeAndHitArea()
        airplane.speed = getVectorScale() * 0.07f
        airplane.targetSpeed = airplane.speed
        airplane.bankFactor = 0.1308997f
        airplane.rotation = 0f

        // 30% of airplanes get a tilt of up to ±5°, converted to radians.
        var side = Random.nextDouble() < 0.3
        if (side) {
            airplane.rotation = (PI * (RandomUtils.randomFloatBetween(-5f, 5f)) / 180).toFloat()
        }

        airplane.direction = if (Random.nextDouble() < 0.5) 1 else 2
        val range = xRange
        val left = if (range == null) 0f else range.start * getVectorScale()
        val right = if (range == null) getLandscapeView().width else range.end * getVectorScale()
        // Direction 2 flies right, so it starts half a width left of the left bound; direction 1
        // starts half a width right of the right bound.
        airplane.worldX = if (airplane.direction == 2) left - airplane.width / 2 else right + airplane.width / 2
        airplane.worldY = y
        val parent = getContainer()
        getLandscape().addChildAtDistance(parent, airplane, airplane.distanceMeters)
        lastAirplane = airplane
        airplane.onDisposed.add(disposedListener)
        activeAirplanes.add(airplane)
    }

    private fun scheduleNextSpawn() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }

        var delay = RandomUtils.randomLongIn(delayRange)
        // A script runs once: each wait is a new one.
        delayScript.onFinishSignal.remove(delayListener)
        delayScript = TimerScript(delay)
        delayScript.onFinishSignal.add(delayListener)
        delayScript.start()
    }

    override fun doStart() {
        scheduleNextSpawn()
    }

    companion object {
        private val defaultDelayRange = FloatRange(5_000f, 480_000f)
    }
}
