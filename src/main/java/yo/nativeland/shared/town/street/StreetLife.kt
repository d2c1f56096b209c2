/*
 * Holds a town scene's roads, the actors moving on them, and its benches, wait areas and
 * locations, and runs the controllers that populate them. setupStreets scales the road geometry
 * and links streets and avenues through their intersection entries. doInit then builds the men,
 * car and creature controllers according to the shared companion flags and subscribes to stage
 * motion. Actors enter through addActor, which parents them to the container and hands men and
 * cars to their controllers, and leave through removeActor or by disposing themselves. onDispose
 * tears this down and blocks new actors while it runs.
 */
package yo.nativeland.shared.town.street

import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.MathUtil
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.dragonBones.ArmatureFactoryCache
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.PseudoZSorter
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.ParticleRecycler
import yo.nativeland.shared.town.bench.Bench
import yo.nativeland.shared.town.bench.StreetBench
import yo.nativeland.shared.town.cafe.CafeChairLocation
import yo.nativeland.shared.town.cafe.CafeManager
import yo.nativeland.shared.town.car.Car
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.creature.StreetCreature
import yo.nativeland.shared.town.creature.StreetCreatureContext
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.waitarea.WaitArea

abstract class StreetLife(name: String) : LandscapePart(name) {

    /**
     * In debug builds all three flags are reset from defaultIsUseCreature; they live in the
     * companion, so every instance is affected.
     */
    init {
        if (CoreConfig.debug) {
            val isUse = defaultIsUseCreature
            isUseCreatures = isUse
            isUseMans = isUse
            isUseCars = isUse
        }
    }

    /**
     * Every motion event is consumed, but only an up event that is not tracked repels creatures;
     * the pointer is converted in place into container-local coordinates so it can be compared
     * with creature x and y.
     */
    private fun onStageMotion(e: TouchEvent) {
        e.consumed = true
        if (e.isUp && !e.isTracked) {
            val point = Point2(e.pointerX, e.pointerY)
            container.globalToLocal(point, point)
            repelCreatures(point)
        }
    }

    // Creatures close to the tapped point get startled
    private fun repelCreatures(point: Point2) {
        // Creatures already falling are skipped so their fall is not restarted; cafe chair
        // occupants are gathered too because they may not be in actors.
        val allCreatureList = mutableListOf<StreetCreature>()
        for (actor in actors) {
            if (actor is StreetCreature && !actor.isFalling()) {
                allCreatureList.add(actor)
            }
        }

        val cafe = this.cafe
        if (cafe != null) {
            val chairList = cafe.chairList
            if (chairList != null) {
                for (location in chairList) {
                    val creature = location.occupant
                    if (creature != null && !creature.isFalling()) {
                        allCreatureList.add(creature)
                    }
                }
            }
        }

        for (creature in allCreatureList) {
            val distance = MathUtil.distance(point.v[0], point.v[1], creature.x, creature.y)
            // Only creatures closer than 150 react, and closer ones react harder and later: at
            // distance 50 the amplitude is 2 + 100 * 40 / 150 ≈ 28.7 and the delay ≈ 66.7; at
            // distance 0 they are 42 and 100.
            if (distance < 150) {
                val maxAmplitude = 150f
                creature.setAmplitude(2 + (maxAmplitude - distance).toFloat() * 40 / maxAmplitude)
                creature.setDelay((maxAmplitude - distance) * 100 / maxAmplitude)
                creature.setDuration(150f)
                creature.startFalling()
            }
        }
    }

    lateinit var creatureContext: StreetCreatureContext
    /**
     * Set only by setupStreets; manStreetIndices and carStreetIndices index into roads, for
     * RandomStreets without and with lanes.
     */
    lateinit var roads: List<StreetBase>
    lateinit var intersections: List<StreetEntry>
    lateinit var manStreetIndices: MutableList<Int>
    lateinit var carStreetIndices: MutableList<Int>
    var cafe: CafeManager? = null
    @JvmField
    var isReady = false
    @JvmField
    var dragonBonesContext: ArmatureFactoryCache? = null
    lateinit var actorsSpriteTree: SpriteTree
    /**
     * Assigned in doInit only past the dragonBonesContext check, so onDispose tests isInitialized
     * before disposing it.
     */
    lateinit var menController: StreetPopulator
    var carController: StreetCarSpawner? = null
        private set
    var tramController: CatStreet? = null
        private set
    var bicycleController: DogStreet? = null
        private set
    var sidewalkController: BikeStreetActivity? = null
        private set
    var peopleController: MotorbikeStreet? = null
        private set
    var crowdController: CarriageStreetActivity? = null
        private set
    var sceneController: GhostsController? = null
    var cameraController: ParticleRecycler? = null
        private set
    /**
     * Holds 2 until updateScale first copies vectorScale.
     */
    private var tempScale = 2f
    @get:JvmName("getStreetScale")
    val scale: Float
        get() = tempScale

    @JvmField
    var streets = ArrayList<RandomStreet>()
    @JvmField
    var avenues = ArrayList<StreetSegment>()
    /**
     * Keyed by locationId; registering a second location with the same id replaces the first.
     */
    private val locationsById = HashMap<String, StreetLocation>()
    @JvmField
    var locations = ArrayList<BaseStreet>()
    @JvmField
    var locationsManagers = ArrayList<BaseStreet>()
    @JvmField
    var benches = ArrayList<Bench>()
    @JvmField
    var seatBenches = ArrayList<StreetBench>()
    @JvmField
    var waitAreas = ArrayList<WaitArea>()

    /** Street-wide events; a man's car boarding is cancelled on any of them. */
    val eventDispatcher = FunctionSignal<Any?>()

    /** 1 mirrors the scene: vehicles then take their streets in the opposite direction. */
    var mirrorMode = 0

    @JvmField
    var lengthScale = Float.NaN

    /**
     * Kept in step with the container's children; checkActorParent throws when the two disagree.
     */
    private val actors = ArrayList<LandscapeActor>()

    private var isDetaching = false

    protected abstract fun createSceneController(): GhostsController?

    private val actorDisposeListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val actor = value.actor as LandscapeActor
            removeActor(actor)
        }
    }

    protected open fun createMenController(): StreetPopulator {
        return StreetPopulator(this)
    }

    protected open fun createCarController(): StreetCarSpawner? {
        return null
    }

    protected open fun createPeopleController(): MotorbikeStreet? {
        return MotorbikeStreet(this)
    }

    /**
     * Picks a uniform index and, if that manager is exclude, takes the next one with wraparound:
     * size 3 and a draw of 0.7 give index 2, or 0 when index 2 is excluded. With a single manager
     * it is returned even if excluded; the list must not be empty.
     */
    fun randomiseGate(exclude: StreetLocation? = null): BaseStreet {
        var index = (locationsManagers.size * Random.nextFloat()).toInt()
        if (locationsManagers[index] === exclude) {
            index = (index + 1) % locationsManagers.size
        }
        return locationsManagers[index]
    }

    private fun updateScale() {
        // Refreshed on every update, so scale follows the view's vector scale (the roads' units).
        tempScale = vectorScale
    }

    /**
     * Multiplies each road's own coordinates in place by vectorScale, so x1 = 10 at scale 2
     * becomes 20; a road object passed through twice is scaled twice.
     */
    protected fun setupStreets(roads: Array<StreetBase>, intersections: Array<StreetEntry>) {
        this.roads = listOf(*roads)
        this.intersections = listOf(*intersections)
        val scale = vectorScale

        manStreetIndices = ArrayList()
        carStreetIndices = ArrayList()

        for (i in roads.indices) {
            val road = roads[i]
            // Every road gets a back reference, but only RandomStreet and StreetSegment are
            // collected and scaled.
            road.streetLife = this
            if (road is RandomStreet) {
                val street = road
                val lanes = road is StreetWithLanes
                if (lanes) {
                    carStreetIndices.add(i)
                } else {
                    manStreetIndices.add(i)
                }
                streets.add(street)
                street.id = "street-" + (streets.size - 1)
                val rs = street
                rs.x1 *= scale
                rs.x2 *= scale
                rs.z2 *= scale
                rs.z1 *= scale
                if (lanes) {
                    val road1 = road
                    val n = road1.lanes.size
                    // Each lane is pointed back at its street and has its start and end scaled
                    // like the street.
                    for (j in 0 until n) {
                        val lane = road1.lanes[j]
                        lane.street = street
                        lane.start *= scale
                        lane.end *= scale
                    }
                }
            } else if (road is StreetSegment) {
                val avenue = road
                avenues.add(avenue)
                avenue.id = "avenue-" + (avenues.size - 1)
                avenue.x1 *= scale
                avenue.x2 *= scale
                avenue.z2 *= scale
                avenue.z1 *= scale
                avenue.shiftX *= scale
                avenue.shiftY *= scale
            }
        }
        // entry.index counts RandomStreets and entry.count counts StreetSegments separately, not
        // positions in roads; each entry is then linked both ways with its street and avenue.
        for (entry in intersections) {
            val street = streets[entry.index]
            val avenue = avenues[entry.count]
            street.myEntries.add(entry)
            avenue.myEntries.add(entry)
            entry.setStreet(street)
            entry.setAvenue(avenue)
        }
    }

    /**
     * Returns the first RandomStreet in road order whose z range contains z, both bounds
     * inclusive, so on overlap the earlier road wins.
     */
    fun findStreetAtZ(z: Float): RandomStreet? {
        val n = roads.size
        for (i in 0 until n) {
            val road = roads[i]
            if (road is RandomStreet && z <= road.z2 && z >= road.z1) {
                return road
            }
        }
        return null
    }

    fun findLocationById(id: String): StreetLocation? {
        return locationsById[id]
    }

    fun hasMan(man: BaseMan): Boolean {
        return actors.indexOf(man) != -1
    }

    fun hasBench(bench: Bench): Boolean {
        return benches.contains(bench)
    }

    fun hasLocationManagers(): Boolean {
        return locationsManagers.size != 0
    }

    fun checkActorParent(actor: LandscapeActor): Boolean {
        val isChild = actor.parent === container
        if (isChild == (actors.indexOf(actor) != -1)) {
            return isChild
        }
        throw RuntimeException("contract broken, actor=$actor, actor.parent=${actor.parent}, container=$container, disposed=${actor.isDisposed}")
    }

    /**
     * Context changes only refresh the scale.
     */
    override fun doContextChange(delta: ContextDelta) {
        updateScale()
    }

    /**
     * Throws during teardown or on a repeated add; a Car needs carController, and checkNotNull
     * throws when none was created.
     */
    fun addActor(actor: LandscapeActor) {
        if (isDetaching) {
            throw RuntimeException("addActor() called while detaching")
        }
        if (actors.indexOf(actor) != -1) {
            throw RuntimeException("StreetLife.addActor(), actor is already added, skipped")
        }
        actors.add(actor)
        container.addChild(actor)
        if (actor is BaseMan) {
            menController.addMan(actor)
        } else if (actor is Car) {
            checkNotNull(carController).addCar(actor)
        }
        actor.onDisposed.addListener(actorDisposeListener)
    }

    fun addBench(bench: Bench) {
        if (bench is StreetBench) {
            seatBenches.add(bench)
        }
        benches.add(bench)
    }

    /**
     * Both add methods register by id, which throws if locationId is null.
     */
    fun addLocation(location: BaseStreet) {
        locations.add(location)
        registerLocation(location)
    }

    fun addLocationManager(location: BaseStreet) {
        locationsManagers.add(location)
        registerLocation(location)
    }

    fun registerLocation(location: StreetLocation) {
        locationsById[checkNotNull(location.locationId)] = location
    }

    /**
     * Always takes the last actor; the count check confirms removeActor removed exactly one, and
     * dispose runs only after removeActor has detached the dispose listener, so the actor is not
     * removed twice.
     */
    fun removeAllActors() {
        val n = actors.size
        for (i in 0 until n) {
            val actor = actors[actors.size - 1]
            if (actor.isDisposed) {
                severe("actor is disposed, actor=$actor")
            }
            val count = actors.size
            removeActor(actor)
            if (count - 1 != actors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            actor.dispose()
        }
        actors.clear()
    }

    fun removeBench(bench: Bench) {
        if (bench is StreetBench) {
            seatBenches.remove(bench)
        }
        benches.remove(bench)
    }

    /**
     * An actor not in the list is logged rather than thrown, because this also runs from the
     * dispose listener and from teardown.
     */
    fun removeActor(actor: LandscapeActor) {
        if (container === actor.parent) {
            container.removeChild(actor)
        }
        actor.onDisposed.removeListener(actorDisposeListener)
        val i = actors.indexOf(actor)
        if (i != -1) {
            actors.removeAt(i)
        } else {
            severe("actor not found in myActors, name=" + actor.name)
        }
        if (actor is BaseMan) {
            menController.removeMan(actor)
        } else if (actor is Car) {
            checkNotNull(carController).removeCar(actor)
        }
    }

    /**
     * Runs first in doInit, after the preload task has finished: a street takes its loaded sprite
     * tree and armature factory here.
     */
    protected open fun onLoaded() {}

    /**
     * onLoaded runs first so a subclass can supply dragonBonesContext; when it is still null, init
     * stops after the scale and ParticleRecycler are set up, with no controllers and no stage
     * listener.
     */
    override fun doInit() {
        onLoaded()
        PseudoZSorter.sortByPseudoZ(container)
        val landscapeContext = context
        creatureContext = StreetCreatureContext(this)
        cameraController = ParticleRecycler(view)
        updateScale()

        if (dragonBonesContext == null) {
            return
        }

        menController = createMenController()
        if (isUseMans) {
            menController.start()
        }

        carController = createCarController()
        if (isUseCars && carController != null) {
            carController!!.start()
        }

        // Each creature activity is started before its field is set, and only when isUseCreatures
        // is on.
        if (isUseCreatures) {
            val tram = CatStreet(this)
            tram.start()
            tramController = tram

            val bicycle = DogStreet(this)
            bicycle.start()
            bicycleController = bicycle

            val sidewalk = BikeStreetActivity(this)
            sidewalk.start()
            sidewalkController = sidewalk

            peopleController = createPeopleController()
            peopleController?.start()

            val crowd = CarriageStreetActivity(this)
            crowd.start()
            crowdController = crowd

            sceneController = createSceneController()
            if (sceneController != null) {
                sceneController!!.start()
            }
        }

        cafe?.hideVases()

        // Subscribed last so taps reach creatures only once everything above exists.
        context.renderer.stage.onMotion.add(::onStageMotion)
    }

    override fun onDispose() {
        // Set first so any addActor fired while actors and controllers are torn down throws, and
        // cleared only at the end.
        isDetaching = true

        // Actors go before their controllers so removeMan and removeCar still reach live
        // controllers.
        removeAllActors()

        cafe?.releaseChairs()

        if (::menController.isInitialized) {
            menController.dispose()
        }

        carController?.dispose()
        carController = null

        if (tramController != null) {
            tramController!!.stop()
        }
        tramController = null

        if (bicycleController != null) {
            bicycleController!!.stop()
        }
        bicycleController = null

        if (sidewalkController != null) {
            sidewalkController!!.stop()
        }
        sidewalkController = null

        if (peopleController != null) {
            peopleController?.stop()
        }
        peopleController = null

        if (crowdController != null) {
            crowdController?.stop()
        }
        crowdController = null

        if (sceneController != null) {
            sceneController?.stop()
        }
        sceneController = null

        cameraController?.release()
        cameraController = null

        context.renderer.stage.onMotion.remove(::onStageMotion)
        clearLocations()
        isDetaching = false
    }

    /**
     * True once the street holds an actors' sprite tree, which a street that loads it disposes.
     */
    protected val ownsSpriteTree get() = ::actorsSpriteTree.isInitialized

    /**
     * Clears the id map, managers and wait areas, drops the cafe after removing its listener, and
     * resets then drops the armature cache, so a later doInit returns early unless onLoaded
     * supplies a new one.
     */
    protected open fun clearLocations() {
        locationsById.clear()

        locationsManagers.clear()

        for (locationsController in waitAreas) {
            locationsController.clear()
        }

        cafe?.removeListener()
        cafe = null

        dragonBonesContext?.reset()
        dragonBonesContext = null
    }

    // -----------------------------
    // static

    companion object {
        /**
         * Shared by every StreetLife; only isUseMans and isUseCars can be set from outside.
         */
        private var defaultIsUseCreature = true
        private var isUseCreatures = true

        @JvmField
        var isUseMans = true

        @JvmField
        var isUseCars = true
    }
}
