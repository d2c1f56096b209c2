/*
 * Spawns and animates planes on a runway landscape: timed takeoffs and landings in the take_off
 * container, and slow ground taxiing in the taxi container. The preload task loads a sprite atlas,
 * and every spawn path goes through runWhenAtlasReady, so nothing spawns until that load has
 * finished. Two timers drive the cycle: doAttach subscribes their listeners and doPlay starts or
 * stops them. The finish callback of each takeoff or landing disposes its plane and schedules the
 * next flight, while the taxi listener reschedules itself on every tick. The wind decides which
 * way flights head.
 */
package yo.nativeland.airport.runaway

import kotlin.math.floor
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.event.EventListener
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.lib.mp.gl.actor.PanningSoundScript
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.script.Script
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.landscape.core.LandscapePart

class PlanesLayer(name: String?, type: String?) : LandscapePart(name, type) {
    companion object {
        /**
         * Shared by every PlanesLayer instance; while true, neither timer is rescheduled.
         */
        private var paused: Boolean = false
        /**
         * Fallback skins that pickPlane builds directly with PlaneObject instead of loading from
         * the atlas; addInitialPlane always uses index 0.
         */
        private val skinNames = arrayOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1")
    }

    private var planeCount = 0
    var sound: SoundContext? = null
        private set
    private val onFlightTimer = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            onSpawnTimer()
        }
    }
    var atlas: SpriteTree? = null
        private set
    /**
     * Both schedule methods set a fresh delay before each start, so the 1000 ms here is only a
     * starting value.
     */
    private val flightTimer = RsTimer(1000L, 1)
    private val taxiTimer = RsTimer(1000L, 1)
    private val taxiContainer = LandscapePart("taxi_mc")
    val takeoffContainer = LandscapePart("take_off")
    /**
     * Reset in doAttach so the first flight after each attach comes after 1 s instead of a random
     * delay.
     */
    private var firstRun = true

    init {
        add(taxiContainer)
        add(takeoffContainer)
    }

    private val takeoffRunnable = Runnable {
        launchTakeoff(pickPlane(takeoffContainer))
    }
    /**
     * Each name is passed to createPlane and loaded as an atlas child, so every entry must exist
     * in the planes atlas.
     */
    private val skinPicker =
        WeightedRandom(
                Pair(1f, "elParaguas"),
                Pair(.5f, "blablaAir"),
                Pair(1f, "repaJet"),
                Pair(.5f, "coronaAir"),
                Pair(1f, "fairAir"),
                Pair(.2f, "fairAir2"),
                Pair(.5f, "oFloat"),
                Pair(.5f, "gotHigh"),
                Pair(1f, "hotWings"),
                Pair(1f, "untitled"),
                Pair(1f, "airAsia")
        )

    /**
     * Landing planes also go into the take_off container. Worked example at vector scale 1 with a
     * random value of 0.5: worldY = 18 - (35 + 140) = -157, which is 175 units from the runway
     * line at 18.
     */
    private val landingRunnable = Runnable {
        val plane = pickPlane(takeoffContainer)
        val actor = plane.getActor()
        val flyLeft = isFlyingLeft()
        actor.scaleX = -1f
        actor.worldX = -actor.width / 2f
        actor.worldY = 18f - (Random.nextFloat() * 70f + 140f) * getVectorScale()
        actor.setFlipX(flyLeft)
        val speed = if (plane.isBoing()) 375f else 350f
        actor.vx = speed * getVectorScale()
        actor.vy = 56f * getVectorScale()
        if (flyLeft) {
            actor.worldX = getLandscapeView().getWidth() + actor.width / 2f
            actor.vx = -actor.vx
        }
        plane.flipSkinLabels()
        val script = PlaneTaxiPart(plane)
        // The left edge reaches a further 200 units (scaled) beyond the plane's half width, and
        // the right edge is half a width past the view.
        val minX = -actor.width / 2 - 200f * getVectorScale()
        script.timer.setDelay(10)
        script.setLeftEdge(minX)
        script.setRightEdge(getLandscapeView().getWidth() + actor.width / 2f)
        // This matches the runway height that launchTakeoff uses for worldY, so landings touch
        // down where takeoffs start.
        script.setLandingY(getVectorScale() * 18)
        script.onFinishCallback = ::onLandingFinish
        plane.attachScript(script)
    }

    /**
     * Taxiing planes are drawn at 2/3 size, and their direction is a coin flip instead of
     * following the wind.
     */
    private val taxiRunnable = Runnable {
        val plane = pickPlane(taxiContainer)
        val actor = plane.getActor()
        actor.scaleX = -2f / 3
        actor.scaleY = 2f / 3
        val flyLeft = Random.nextFloat() < .5f
        // At scale 1 with actor width w, the plane runs from -w/2 - 100 to viewWidth + w/2 + 100,
        // and the sound fades over the 100-unit bands outside the screen.
        val offset = 100 * getVectorScale()
        val taxiScript = PanningSoundScript(actor)
        taxiScript.minX = -actor.width / 2 - offset
        val viewWidth = getLandscapeView().getWidth()
        taxiScript.maxX = actor.width / 2 + viewWidth + offset
        taxiScript.screenWidth = viewWidth
        taxiScript.fadeWidth = offset
        actor.worldX = taxiScript.minX
        actor.vx = getVectorScale() * 80f
        if (flyLeft) {
            actor.worldX = taxiScript.maxX
            actor.vx = -actor.vx
        }
        plane.flipSkinLabels()
        actor.worldY = 5f * getVectorScale()
        actor.setFlipX(flyLeft)
        plane.flipSkinLabels()
        taxiScript.onFinishCallback = ::onTaxiFinish
        plane.attachScript(taxiScript)
    }
    /**
     * The listener reschedules on every tick even when the atlas is missing and the spawn is
     * skipped, so taxiing keeps being attempted.
     */
    private val onTaxiTimer = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            runWhenAtlasReady(taxiRunnable)
            scheduleTaxi()
        }
    }

    private fun scheduleFlight() {
        // Preview mode blocks only flights; scheduleTaxi still runs in preview. The normal delay
        // is 5 to 20 s.
        if (paused || CoreConfig.isTestMode || CoreConfig.isPreviewMode) return
        var delay = RandomUtils.range(5000f, 20000f).toLong()
        // The first flight after attaching comes quickly
        if (firstRun) {
            firstRun = false
            delay = 1000
        }
        flightTimer.setDelay(delay)
        flightTimer.start()
    }

    private fun scheduleTaxi() {
        if (paused || CoreConfig.isTestMode) return
        // The taxi delay is 30 to 120 s.
        val delay = RandomUtils.range(30e3f, 120e3f).toLong()
        this.taxiTimer.setDelay(delay)
        taxiTimer.start()
    }

    /**
     * Each tick is a 50/50 choice between a takeoff and a landing. If the atlas is not ready, the
     * spawn is dropped. No finish callback then reschedules the timer, so no further flights come
     * until doPlay or doAttach schedules again.
     */
    private fun onSpawnTimer() {
        planeCount++
        if (Random.nextFloat() < .5) {
            runWhenAtlasReady(takeoffRunnable)
        } else {
            runWhenAtlasReady(landingRunnable)
        }
    }

    /**
     * The plane starts just off the screen edge it leaves from, sits on the runway at 18 (scaled)
     * and moves at 595 (scaled), with its direction set by the wind.
     */
    private fun launchTakeoff(plane: PlaneObject) {
        val actor = plane.getActor()
        val flyLeft = isFlyingLeft()
        actor.scaleX = -1f
        actor.worldX = -actor.width / 2f
        actor.worldY = 18f * getVectorScale()
        actor.setFlipX(flyLeft)
        actor.vx = 595f * getVectorScale()
        actor.vy = 0f
        if (flyLeft) {
            actor.worldX = getLandscapeView().getWidth() + actor.width / 2f
            actor.vx = -actor.vx
        }
        plane.flipSkinLabels()
        val script = PlaneFlightScript(plane)
        script.timer.setDelay(10)
        script.minX = -actor.width / 2
        script.maxX = getLandscapeView().getWidth() + actor.width / 2f
        val ceiling = 400
        script.ceiling = ceiling * getVectorScale()
        script.onFinishCallback = ::onTakeoffFinish
        plane.attachScript(script)
    }

    /**
     * About 60% of planes get a weighted atlas skin through createPlane and the rest get one of
     * the four fixed skins. Both paths add the plane to its parent before updateLighting.
     */
    private fun pickPlane(parent: LandscapePart): PlaneObject {
        var plane: PlaneObject
        if (Random.nextFloat() < .6) {
            val planeSkinName = skinPicker.next() as String
            plane = createPlane(parent, planeSkinName)
        } else {
            // nextFloat() is below 1, so the index is 0 to 3. For example, 0.8 * 4 = 3.2 floors to
            // 3, which is Boing1.
            val index = floor(Random.nextFloat() * skinNames.size).toInt()
            val skinName = skinNames[index]
            plane = PlaneObject(skinName)
            parent.add(plane)
        }

        plane.updateLighting()

        return plane
    }

    /**
     * Requests made before the preload task sets the atlas are silently dropped, not queued.
     */
    private fun runWhenAtlasReady(runnable: Runnable) {
        if (atlas == null) return

        runnable.run()
    }

    /**
     * A positive wind speed sends planes leftwards, entering from the right edge.
     */
    private fun isFlyingLeft(): Boolean {
        return getContext().windSpeed > 0f
    }

    private fun onLandingFinish(landingScript: Script) {
        // This callback is only attached to PlaneTaxiPart, so the cast holds.
        val script = landingScript as PlaneScript
        val plane = script.plane
        plane.dispose()
        scheduleFlight()
    }

    private fun onTakeoffFinish(takeoffScript: Script) {
        val script = takeoffScript as PlaneScript
        val plane = script.plane
        plane.dispose()
        scheduleFlight()
    }

    /**
     * Unlike the flight callbacks, this schedules nothing, because the taxi timer reschedules
     * itself.
     */
    private fun onTaxiFinish(taxiScript: Script) {
        val actor = (taxiScript as PanningSoundScript).actor
        // This relies on the taxi actor's data being its PlaneObject.
        val plane = actor.data as PlaneObject
        plane.dispose()
    }

    /**
     * The atlas is assigned only in the finish callback, so spawning stays off until the load
     * completes.
     */
    override fun createPreloadTask(): Task2 {
        val url = getLandscape().getDirUrl() + "/planes"
        val task = SpriteTreeDiskLoadTask(getLandscape().getRenderer(), url, 4)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                atlas = task.spriteTree
            }
        }

        return task
    }

    fun startLanding() {
        runWhenAtlasReady(landingRunnable)
    }

    /**
     * Only the timers are stopped here; planes already moving keep their scripts.
     */
    override fun doDetach() {
        flightTimer.tickEvent.removeListener(onFlightTimer)
        taxiTimer.tickEvent.removeListener(onTaxiTimer)
        flightTimer.stop()
        taxiTimer.stop()
    }

    fun startTakeoff() {
        runWhenAtlasReady(takeoffRunnable)
    }

    override fun onDispose() {
        if (sound != null) {
            sound!!.dispose()
            sound = null
        }

        if (atlas != null) {
            atlas!!.dispose()
            atlas = null
        }
    }

    override fun doInit() {
        sound = SoundContext(soundManager, context)
    }

    /**
     * Pausing stops both timers. Resuming draws fresh random delays, or 1 s for the first flight
     * while firstRun is still true.
     */
    override fun doPlay(value: Boolean) {
        if (sound != null) sound!!.setPaused(!value)
        if (!value) {
            flightTimer.stop()
            taxiTimer.stop()
        } else {
            scheduleFlight()
            scheduleTaxi()
        }
    }

    /**
     * Manual triggers: q for takeoff, w for landing and e for taxi. Any other name returns false
     * so the caller can handle it.
     */
    override fun doSpecialEvent(name: String): Boolean {
        when (name) {
            "q" -> runWhenAtlasReady(takeoffRunnable)
            "w" -> runWhenAtlasReady(landingRunnable)
            "e" -> runWhenAtlasReady(taxiRunnable)
            else -> return false
        }

        return true
    }

    override fun doLayout() {

    }

    /**
     * Every atlas skin is laid over the same FantasyAerobus base. checkNotNull throws
     * IllegalStateException if the atlas has not loaded.
     */
    fun createPlane(parent: LandscapePart, skinName: String): PlaneObject {
        val plane = PlaneObject("FantasyAerobus")
        parent.add(plane)
        val mc = plane.getActor().container
        val skin = checkNotNull(atlas).loadChild(mc, skinName) as DisplayObjectContainer
        skin.name = "skin"
        // Re-parent the turbine (engine blade) to the plane container, keeping its position
        val turbine = skin.getChildByNameOrNull("turbine")
        val point = Point2()
        if (turbine != null) {
            // The turbine's origin goes to global space and then into the plane container's local
            // space, so it keeps its on-screen position after being re-parented.
            turbine.localToGlobal(point, point)
            mc.addChild(turbine)
            mc.globalToLocal(point, point)
            turbine.x = point.data[0]
            turbine.y = point.data[1]
            plane.setAccessory(turbine)
        }

        val tailLabel = skin.getChildByNameOrNull("tailLabel")
        // Clip the tail label to the tail paint
        val tailPaint = skin.getChildByNameOrNull("tailPaint")
        if (tailLabel != null && tailPaint != null) {
            tailLabel.mask = tailPaint
        }

        return plane
    }

    /**
     * This plane appears already partway down the runway at 400 (scaled). It always heads right,
     * does not need the atlas and climbs only to a ceiling of 200.
     */
    fun addInitialPlane() {
        val skinName = skinNames[0]
        val plane = PlaneObject(skinName)
        takeoffContainer.add(plane)
        val actor = plane.getActor()
        actor.scaleX = -1f
        actor.worldX = 400f * getVectorScale()
        actor.worldY = 18f * getVectorScale()
        actor.vx = 595f * getVectorScale()
        actor.vy = 0f
        val script = PlaneFlightScript(plane)
        script.liftOffX = -400f
        script.timer.setDelay(10)
        script.minX = -actor.width / 2
        script.maxX = getLandscapeView().getWidth() + actor.width / 2f
        val ceiling = 200
        script.ceiling = ceiling * getVectorScale()
        script.onFinishCallback = ::onTakeoffFinish
        plane.attachScript(script)
    }

    /**
     * The reset lets each attach start with the quick first flight and a zero count.
     */
    override fun doAttach() {
        firstRun = true
        planeCount = 0
        if (isPlay()) {
            scheduleFlight()
            scheduleTaxi()
        }
        flightTimer.tickEvent.addListener(onFlightTimer)
        taxiTimer.tickEvent.addListener(onTaxiTimer)
    }
}
