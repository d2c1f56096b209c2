package yo.nativeland.ocean

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.task.Task2
import rs.core.time.RsTimer
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayer
import yo.nativeland.ocean.OceanAnimal.Companion.AnimalInfo
import yo.nativeland.ocean.vessel.ChildAttachedVessel
import yo.nativeland.ocean.vessel.DuckVessel
import yo.nativeland.ocean.vessel.DuckVessel2
import yo.nativeland.ocean.vessel.IcebergVessel
import yo.nativeland.ocean.vessel.SinkingVessel
import yo.nativeland.ocean.vessel.VesselActor
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.PlacementMode
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo
import yo.nativeland.ocean.vessel.WindVessel

/**
 * The life on the ocean: vessels sailing across it, one after another, and animals jumping out of
 * the water. A tapped vessel plays its scene (it sinks or capsizes). The vessel symbols and the
 * animal sprites come from the part's own sprite tree.
 */
class OceanLifePart(val water: WaterLayer) : LandscapePart("life") {
    lateinit var spriteTree: SpriteTree
        private set
    private var spriteTreeTask: SpriteTreeDiskLoadTask? = null
    private val actors = ArrayList<LandscapeActor>()
    private val vesselTimer = RsTimer(1000L, 1)
    private val animalTimer = RsTimer(1000L, 1)

    private val exitListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            remove(value.actor as LandscapeActor)
        }
    }

    private val vesselTickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            if (countVessels() < MAX_VESSELS) spawnVessel(VESSELS.keys.random(), PlacementMode.OFFSCREEN_DELAYED)
            scheduleVessel()
        }
    }

    private val animalTickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            spawnAnimal(ANIMALS.keys.random())
            scheduleAnimal()
        }
    }

    override fun getContent(): DisplayObject = DisplayObjectContainer()

    override fun createPreloadTask(): Task2 {
        val task = SpriteTreeDiskLoadTask(context.renderer, "assets://landscape/ocean/life", 2)
        spriteTreeTask = task
        return task
    }

    override fun doInit() {
        spriteTree = checkNotNull(checkNotNull(spriteTreeTask).spriteTree)
        spriteTreeTask = null
    }

    override fun doAttach() {
        vesselTimer.onTick.add(vesselTickListener)
        animalTimer.onTick.add(animalTickListener)
        // A vessel is already on its way when the ocean shows.
        spawnVessel(VESSELS.keys.random(), PlacementMode.LANDSCAPE)
        scheduleVessel()
        scheduleAnimal()
    }

    override fun doDetach() {
        vesselTimer.onTick.remove(vesselTickListener)
        animalTimer.onTick.remove(animalTickListener)
        vesselTimer.stop()
        animalTimer.stop()
        reset()
    }

    override fun doPlay(play: Boolean) {
        vesselTimer.setRunning(play)
        animalTimer.setRunning(play)
    }

    override fun onDispose() {
        if (this::spriteTree.isInitialized) spriteTree.dispose()
    }

    /**
     * A tapped vessel has started its scene; the next vessel comes soon after it has gone.
     */
    fun onVesselAdded(vessel: VesselActor) {
        vesselTimer.stop()
        vesselTimer.setDelay((vessel.normalizedScreenSpeed * 1000).toLong())
        vesselTimer.start()
    }

    /**
     * Takes every vessel and animal off the ocean.
     */
    fun reset() {
        while (actors.isNotEmpty()) remove(actors[actors.size - 1])
    }

    /**
     * Puts a vessel in sight for the landscape's picture.
     */
    fun prepareShot() {
        spawnVessel("yacht", PlacementMode.SCREEN)
    }

    /**
     * Plays the scene of the given track: a vessel by its symbol name, or an animal jump.
     */
    fun playTrack(trackId: String) {
        if (ANIMALS.containsKey(trackId)) {
            spawnAnimal(trackId)
            return
        }
        if (VESSELS.containsKey(trackId)) spawnVessel(trackId, PlacementMode.OFFSCREEN_INSTANT)
    }

    private fun countVessels(): Int = actors.count { it is VesselActor }

    private fun spawnVessel(symbol: String, mode: PlacementMode) {
        val info = checkNotNull(VESSELS[symbol])
        val vessel: VesselActor = when (symbol) {
            "duck" -> DuckVessel(this, symbol, info)
            "rubberDuck" -> DuckVessel2(this, symbol, info)
            "boat" -> ChildAttachedVessel(this, symbol, info)
            "liner" -> SinkingVessel(this, symbol, info)
            "ship" -> IcebergVessel(this, symbol, info)
            else -> WindVessel(this, symbol, info)
        }
        vessel.direction = if (Random.nextBoolean()) 1 else 2
        add(vessel)
        vessel.placeByMode(mode)
        if (vessel is IcebergVessel) {
            // The ship meets an iceberg drifting towards it in the middle of the view.
            val iceberg = WindVessel(this, "iceberg", ICEBERG)
            iceberg.worldZ = vessel.worldZ
            iceberg.direction = if (vessel.direction == 2) 1 else 2
            add(iceberg)
            iceberg.screenX = landscapeView.width / 2
            vessel.iceberg = iceberg
            iceberg.runController()
        }
        vessel.runController()
    }

    private fun spawnAnimal(name: String) {
        val animal = OceanAnimal(this, name, checkNotNull(ANIMALS[name]))
        add(animal)
        animal.updateScreenPosition()
        animal.startSplash()
    }

    private fun add(actor: LandscapeActor) {
        actors.add(actor)
        actor.onExit.add(exitListener)
        container.addChild(actor)
    }

    private fun remove(actor: LandscapeActor) {
        actors.remove(actor)
        actor.onExit.remove(exitListener)
        actor.parent?.removeChild(actor)
        actor.dispose()
    }

    private fun scheduleVessel() {
        vesselTimer.stop()
        vesselTimer.setDelay(RandomUtils.randomFloatBetween(20f, 60f).toLong() * 1000)
        if (isPlay) vesselTimer.start()
    }

    private fun scheduleAnimal() {
        animalTimer.stop()
        val info = ANIMALS.values.first()
        animalTimer.setDelay(((info.delay + RandomUtils.randomFloatBetween(0f, info.delay)) * 1000).toLong())
        if (isPlay) animalTimer.start()
    }

    companion object {
        private const val MAX_VESSELS = 3

        /**
         * The vessels by symbol: speed (height), depth range, size in segments; an offset of 100 or
         * more marks a vessel without reflection that goes down on a tap.
         */
        private val VESSELS = mapOf(
            "duck" to VesselInfo(0f, 2f, FloatRange(60f, 120f), 1f, 6, 0, 0.1f),
            "rubberDuck" to VesselInfo(0f, 2f, FloatRange(60f, 120f), 1f, 6, 0, 0.1f),
            "boat" to VesselInfo(0f, 12f, FloatRange(100f, 250f), 1f, 12, 0, 0.2f),
            "yacht" to VesselInfo(0f, 6f, FloatRange(120f, 300f), 1f, 14, 0, 0.2f),
            "liner" to VesselInfo(0f, 10f, FloatRange(250f, 400f), 1f, 30, 0, 0.1f),
            "ship" to VesselInfo(0f, 8f, FloatRange(250f, 400f), 1f, 28, 100, 0.1f)
        )
        private val ICEBERG = VesselInfo(0f, 1f, FloatRange(250f, 400f), 1f, 20, 100, 0f)

        /**
         * The animals by sprite: seconds between jumps, depth range, length and jump shape.
         */
        private val ANIMALS = mapOf(
            "dolphin" to AnimalInfo(20f, FloatRange(80f, 200f), 3, 1.5f, 0.5f, 1f, FloatRange(0.8f, 1.2f), 0f, 0.5f),
            "whale" to AnimalInfo(20f, FloatRange(200f, 400f), 15, 3f, 0.3f, 0.6f, FloatRange(0.5f, 0.8f), 0.2f, 0.4f)
        )
    }
}
