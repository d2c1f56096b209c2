package yo.nativeland.village

import kotlin.random.Random
import rs.core.Clock
import rs.core.Direction
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.log
import rs.core.random.RandomUtil
import rs.core.random.WeightedRandom
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.time.TimeUtil
import rs.lib.mp.geom.NavGraph
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorContainer
import rs.lib.mp.gl.actor.PseudoZSorter
import rs.lib.mp.math.MathUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.BatchedLine
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaLandscape
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaSoundController
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.nativeland.village.animal.AnimalAction
import yo.nativeland.village.animal.AnimalScript
import yo.nativeland.village.animal.AnimationCommand
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.bug.BugActor
import yo.nativeland.village.bug.BugSpawner
import yo.nativeland.village.bug.BugWalker
import yo.nativeland.village.butterfly.ButterflyActor
import yo.nativeland.village.butterfly.ButterflySpawner
import yo.nativeland.village.butterfly.ButterflyRoamer
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.cat.CatRoof
import yo.nativeland.village.cat.CatScript
import yo.nativeland.village.cat.CatSubScript
import yo.nativeland.village.chicken.ChickenFlock
import yo.nativeland.village.commands.PartCommand
import yo.nativeland.village.commands.WalkToCommand
import yo.nativeland.village.controllers.BenchController
import yo.nativeland.village.controllers.DoorController
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.cow.CowScript
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.dog.DogDigCommand
import yo.nativeland.village.dog.DogScript
import yo.nativeland.village.dragonfly.DragonflyActor
import yo.nativeland.village.dragonfly.DragonflyPart
import yo.nativeland.village.dragonfly.DragonflyFlyActivity
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaPoseScript
import yo.nativeland.village.grandma.GrandmaScript
import yo.nativeland.village.grandma.YogaGrandma
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaScript
import yo.nativeland.village.grandpa.DuckSwimming
import yo.nativeland.village.grandpa.GrandpaAppleTree
import yo.nativeland.village.grandpa.GrandpaArtist
import yo.nativeland.village.grandpa.GrandpaBench
import yo.nativeland.village.grandpa.GrandpaCoffee2
import yo.nativeland.village.grandpa.GrandpaDigging
import yo.nativeland.village.grandpa.GrandpaFishing
import yo.nativeland.village.grandpa.GrandpaMushrooms
import yo.nativeland.village.grandpa.GrandpaPigPursuit
import yo.nativeland.village.grandpa.GrandpaPigSledding
import yo.nativeland.village.grandpa.GrandpaPullUps
import yo.nativeland.village.grandpa.GrandpaShaman
import yo.nativeland.village.grandpa.GrandpaSingleAction
import yo.nativeland.village.grandpa.GrandpaSkiPart
import yo.nativeland.village.grandpa.GrandpaSnowman
import yo.nativeland.village.grandpa.GrandpaSunbathe
import yo.nativeland.village.grandpa.GrandpaSwimming
import yo.nativeland.village.grandpa.GrandpaWalkAroundHouse
import yo.nativeland.village.grandpa.GrandpaWell
import yo.nativeland.village.grandpa.GrandpaWinterFishing
import yo.nativeland.village.grandpa.GrandpaWoodcutter
import yo.nativeland.village.grandpa.GrandpaWorkout
import yo.nativeland.village.grandpa.IceSkatingScene
import yo.nativeland.village.grandpa.KiteScene
import yo.nativeland.village.grandpa.MowingScene
import yo.nativeland.village.horse.Horse
import yo.nativeland.village.horse.HorseCartScript
import yo.lib.mp.gl.animals.horse.script.HorseScript
import yo.nativeland.village.human.HumanPartScript
import yo.nativeland.village.interactions.CatPlayInteraction
import yo.nativeland.village.interactions.DogInteraction
import yo.nativeland.village.interactions.DogStickInteraction
import yo.nativeland.village.interactions.PattyCakeInteraction
import yo.nativeland.village.interactions.PhotoInteraction
import yo.nativeland.village.interactions.SausageInteraction
import yo.nativeland.village.interactions.SnowballInteraction
import yo.nativeland.village.interactions.SugarInteraction
import yo.nativeland.village.interactions.SwingsInteraction
import yo.nativeland.village.map.VillageMap
import yo.nativeland.village.map.VillageLevel
import yo.nativeland.village.migratoryBirds.Flock
import yo.nativeland.village.migratoryBirds.MigratoryBirdsController
import yo.nativeland.village.migratoryBirds.FlockSpawnCommand
import yo.nativeland.village.pig.Pig
import yo.nativeland.village.stork.StorkArrival
import yo.nativeland.village.stork.StorkFather
import yo.nativeland.village.stork.StorksPart
import yo.nativeland.village.stork.StorkMother
import yo.nativeland.village.tractor.Tractor
import yo.nativeland.village.tractor.TractorScript
import yo.nativeland.village.ufo.Ufo
import yo.nativeland.village.ufo.AlienVisit
import yo.nativeland.village.ufo.UfoFlyThrough

class VillageArena : ArenaLandscape() {
    private var doorSpine: SpineObject? = null
    var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    private var treeWindSpine: SpineObject? = null
    private var treeObjectsSpine: SpineObject? = null
    var snowmanSpine: SpineObject? = null

    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController
    lateinit var grandpa: GrandpaActor
    lateinit var grandma: Grandma
    lateinit var dog: Dog
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig
    lateinit var well: SkeletonActor
    lateinit var tree: VillageTree
    lateinit var treeWind: SkeletonActor
    lateinit var treeObjects: SkeletonActor
    lateinit var tractor: Tractor
    lateinit var ufo: Ufo
    lateinit var cat2: Cat

    var signSkeleton: SkeletonActor? = null
    var fountainSkeleton: SkeletonActor? = null
    var roofSkeleton: SkeletonActor? = null
    var wellSkeleton: SkeletonActor? = null
    var stumpSkeleton: SkeletonActor? = null

    /**
     * Property initializers run in declaration order. geometry must come before villageMap,
     * because VillageMap(getWalkPath()) calls geometry during construction and would find it null
     * if the lines were swapped.
     */
    private val geometry = VillageGeometry(this)
    val villageMap = VillageMap(getWalkPath())
    val spineManager = VillageParts(this)
    private val actors = ArrayList<SkeletonActor>()
    val eventController = VillageEventController(this)
    val storkManager = StorksPart()
    val butterflyManager = ButterflySpawner()
    private val dragonflyManager = DragonflyPart()
    private val bugManager = BugSpawner()
    private val migratoryBirdsManager = MigratoryBirdsController()
    val firstContinent = listOf(24, 5, 0, 23, 1, 21, 22)
    private val secondContinent = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    private var currentWeatherAnimation = ""
    val stageController = VillageStageController(this)

    /**
     * Throws ClassCastException if the landscape is not a VillageLandscape. villageLandscape below
     * returns the same object.
     */
    val phuture: VillageLandscape
        get() = landscape as VillageLandscape

    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    override fun doCreateContent(): DisplayObject {
        val container: DisplayObject = ActorContainer()
        container.name = "arena"
        return container
    }

    override fun getMap(): VillageMap = villageMap

    override fun getWalkPath(): NavGraph = geometry.getWalkPath()

    /**
     * tree is created here, not at construction, because its load request is part of this task.
     */
    override fun doCreateLoadTask(): Task2 {
        tree = VillageTree(this)
        val task = CompositeTask()
        task.add(spineManager.loadDoor { doorSpine = checkNotNull(it) })
        task.add(spineManager.loadWell { wellSpine = checkNotNull(it) })
        task.add(spineManager.loadStump { stumpSpine = checkNotNull(it) })
        task.addOrNot(tree.requestLoad())
        task.add(spineManager.loadTreeWind { treeWindSpine = checkNotNull(it) })
        task.add(spineManager.loadTreeObjects { treeObjectsSpine = checkNotNull(it) })
        // The snowman spine is loaded in demo and test mode even when no recent snowman exists. A
        // missing snowman spine is accepted, unlike the other spines, which throw
        // IllegalStateException through checkNotNull.
        if (isSnowmanRecent() || CoreConfig.isDemoMode || CoreConfig.isTestMode) {
            task.add(spineManager.loadSnowman { snowmanSpine = it })
        }
        task.start()
        return task
    }

    /**
     * Order matters here. createActors() must run before startActors() and before anything that
     * reads the lateinit actor fields. The door spine must already be loaded, or checkNotNull
     * throws IllegalStateException.
     */
    override fun doAfterAttach() {
        log("[" + renderer.name + "] === VillageArena.doAfterAttach()")
        PseudoZSorter.sortByPseudoZ(container)
        geometry.update()
        getMap().landscape = phuture
        // Cleared so the first applyTreeByIntensity after attach always sets an animation on the
        // newly created treeWind, instead of matching a name left from a previous attachment.
        currentWeatherAnimation = ""
        landscape.context.onChange.addListener(::handleClick)
        landscape.getViewContext().getWindModel().onChange.addListener(::applyTreeByIntensity)
        landscape.getViewContext().getModel().getWeather().onChange.addListener(::onRainCloudyChange)
        val door = checkNotNull(doorSpine)
        val viewContext = viewContext
        doorController = DoorController(door, viewContext)
        benchController = BenchController(viewContext)
        tree.onAttach()
        createActors()
        startActors()
        well = spineManager.createWell(checkNotNull(wellSpine))
        spineManager.createStump(checkNotNull(stumpSpine))
        treeWind = spineManager.createTreeWind(checkNotNull(treeWindSpine))
        treeObjects = spineManager.createTreeObjects(checkNotNull(treeObjectsSpine))
        // Creation ignores demo and test mode. Only a recent build or the forceSnowman switch
        // leads here.
        if (isSnowmanRecent() || forceSnowman) {
            spineManager.createSnowman(snowmanSpine)
        }
        // The wind listener fires only on changes, so the current wind is applied once here by
        // hand.
        applyTreeByIntensity(null)
        if (CoreConfig.isDebug) {
            onDebugAttach()
        }
        log("[" + renderer.name + "] === ~VillageArena.doAfterAttach()")
    }

    /**
     * Actors are restarted only after a real hide longer than IDLE_TIMEOUT_MS: 5 s in debug, 5 min
     * otherwise. An undefined last-hide time never triggers a restart.
     */
    override fun doAppear() {
        log("VillageArena.doAppear()")
        if (!TimeUtil.isUndefined(landscape.getLastHideTime()) &&
            Clock.now() - landscape.getLastHideTime() > IDLE_TIMEOUT_MS
        ) {
            if (doorController.isOpen) {
                doorController.close()
            }
            resetActors()
            startActors()
        }
    }

    override fun doDisappear() {
        log("VillageArena.doDisappear()")
    }

    /**
     * Spines are removed from their holder actors before disposeChildren(). This keeps the
     * SpineObjects alive across detach; they are released only in doDispose().
     */
    override fun doDetach() {
        log("[" + renderer.name + "] === VillageArena.doDetach()")
        doorController.detach()
        eventController.detach()
        tree.onDetach()
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_wind"), treeWindSpine)
        detachSpine(container.getChildByName("tree_objects"), treeObjectsSpine)
        signSkeleton?.dispose()
        signSkeleton = null
        fountainSkeleton?.dispose()
        fountainSkeleton = null
        wellSkeleton?.dispose()
        wellSkeleton = null
        stumpSkeleton?.dispose()
        stumpSkeleton = null
        val snowman = container.getChildByNameOrNullRecursive("snowman")
        // The snowman spine is detached only while it is still parented by the "snowman" node.
        if (snowmanSpine?.parent == snowman) {
            detachSpine(snowman, snowmanSpine)
        }
        container.disposeChildren()
        disposeActors()
        // Removal relies on bound references to the same member on the same receiver comparing
        // equal, as Kotlin guarantees.
        landscape.context.onChange.removeListener(::handleClick)
        landscape.getViewContext().getWindModel().onChange.removeListener(::applyTreeByIntensity)
        soundController.stopAll()
        soundController.clear()
        log("[" + renderer.name + "] === ~VillageArena.doDetach()")
    }

    /**
     * A second dispose throws IllegalStateException instead of disposing the spines twice. The
     * skeleton manager is released last, after the base class teardown.
     */
    override fun doDispose() {
        log("[" + renderer.name + "] === VillageArena.doDispose()")
        if (isDisposed) {
            throw IllegalStateException("VillageArena is already disposed")
        }
        tree.dispose()
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeWindSpine)
        disposeSpine(treeObjectsSpine)
        disposeSpine(snowmanSpine)
        clock.dispose()
        // The freeze listener is tied to the arena's lifetime: it is added in doInit() and removed
        // here, not in attach or detach.
        CoreConfig.getFreezeProperty().removeListener(::onActorsFrozenChange)
        super.doDispose()
        getSkeletonManager().dispose()
        log("[" + renderer.name + "] === ~VillageArena.doDispose()")
    }

    /**
     * A landscape info change recomputes geometry, and with it the walk path.
     */
    override fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {
        geometry.update()
    }

    override fun doInit() {
        name = "arena"
        clock.setPaused(isPaused)
        setSkeletonManager(RsSpineManager(renderer))
        CoreConfig.getFreezeProperty().addListener(::onActorsFrozenChange)
        setPlayable(true)
        add(storkManager)
        add(butterflyManager)
        add(dragonflyManager)
        add(bugManager)
        add(migratoryBirdsManager)
    }

    /**
     * The clock runs only while playing.
     */
    override fun doPlayChange(isPlay: Boolean) {
        clock.setPaused(!isPlay)
    }

    // Debug commands
    override fun doSpecialEvent(event: String?): Boolean {
        if (!isAttached) {
            return false
        }
        when (event) {
            "snowman" -> {
                val script: ArenaScript = GrandpaSnowman()
                script.flagMask = 3
                grandpa.runScriptLoaded(script)
            }
            "sunbathe" -> {
                val script: ArenaScript = GrandpaSunbathe()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "horse_run" -> {
                horse.resetActivityState()
                horse.loadAsync {
                    val horseActor: ArenaActor = horse
                    // A WeightedRandom with a single entry always yields ROAD, whatever its
                    // weight.
                    horseActor.track = WeightedRandom(arrayOf(0.5f to VillageLevel.LevelId.ROAD)).next()
                    horse.pickDirection()
                    val script = HorseScript()
                    val gait = RandomUtil.randomItem(arrayOf("run", "grot", "canter"))
                    script.add(AnimationCommand(gait))
                    horse.runScript(script)
                }
            }
            "artist" -> grandpa.runScriptLoaded(GrandpaArtist(0))
            "bucket" -> grandpa.runScriptLoaded(GrandpaWell())
            "guitar" -> {
                val script: ArenaScript = GrandpaBench(1)
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "test_cat" -> if (::cat.isInitialized) {
                cat.loadAsync {
                    cat.resetActivityState()
                    cat.runTest()
                }
            }
            "test_cow" -> cow.loadAsync { cow.runTest() }
            "test_dog" -> dog.loadAsync {
                dog.resetActivityState()
                dog.runTest()
            }
            "ufo_alien" -> ufo.loadAsync { ufo.runScript(AlienVisit()) }
            "tractor" -> tractor.loadAsync {
                val script = TractorScript()
                script.flagMask = 1
                script.bind(tractor)
                script.setOnce(true)
                script.setup()
                tractor.runScript(script)
            }
            "test_grandma" -> grandma.loadAsync {
                grandma.resetActivityState()
                grandma.runTest()
            }
            "test_grandpa" -> grandpa.loadAsync {
                grandpa.resetActivityState()
                grandpa.runTest()
            }
            "scythe" -> grandpa.runScriptLoaded(MowingScene())
            "sleigh" -> {
                val script: ArenaScript = GrandpaPigSledding()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "swings" -> startSwings(1u)
            "firefly" -> {
                val butterfly = ButterflyActor(butterflyManager, ButterflyActor.ButterflyType.FIREFLY)
                container.addChild(butterfly)
                butterfly.placeRandomly()
                butterfly.playScript(ButterflyRoamer())
            }
            "grandma_cat_play" -> startGrandmaCatPlay(1u)
            "tamburin" -> {
                val script: ArenaScript = GrandpaShaman()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "ufo_cow" -> ufo.loadAsync {
                cow.loadAsync {
                    ufo.resetActivityState()
                    cow.resetActivityState()
                    cow.track = getMap().meadow.getTrack()
                    cow.prepare()
                    cow.direction = Direction.random()
                    val range = cow.walkRange
                    // Shrinks the walk range by the cow's width, so the random position keeps the
                    // cow away from the ends of its track.
                    range.expand(-cow.width)
                    cow.worldX = RandomUtil.randomIn(range)
                    val script = CowScript()
                    script.setSubject(cow)
                    script.setAbducted(true)
                    cow.runScript(script)
                }
            }
            "patty_cake" -> startPattyCake(1u)
            "dragonfly" -> {
                val dragonfly = DragonflyActor(dragonflyManager)
                container.addChild(dragonfly)
                dragonfly.playScript(DragonflyFlyActivity())
            }
            "pullups" -> tree.loadAsync {
                val script: ArenaScript = GrandpaPullUps()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "1" -> {
                log("1")
                spawnMigratoryBirds()
            }
            "2" -> {
                log("2")
                cat.resetActivityState()
                cat.loadAsync {
                    cat.prepare()
                    cat.track = getMap().getYard().getTrack()
                    cat.direction = 2
                    // The cat starts offscreen on the side opposite its facing, so it walks in.
                    cat.worldX = cat.getOffscreenX(Direction.opposite(cat.direction))
                    val script = CatScript(cat)
                    val subScript = CatSubScript(script)
                    script.add(AnimalAction(subScript))
                    cat.runScript(script)
                }
            }
            "axe" -> grandpa.runScriptLoaded(GrandpaWoodcutter())
            "bug" -> {
                val bug = BugActor(bugManager)
                container.addChild(bug)
                bug.playScript(BugWalker())
            }
            "cat" -> {
                cat.resetActivityState()
                cat.startLife()
            }
            "cow" -> cow.loadAsync {
                cow.resetActivityState()
                cow.setStaying(false)
                cow.resetAnimation()
                cow.track = getMap().meadow.getTrack()
                cow.pickDirection()
                val script = CowScript()
                val walk = WalkToCommand(
                    cow.worldX + Direction.sign(cow.direction) * RandomUtil.nextFloat(200f, 400f)
                )
                walk.setRun(true)
                script.prepend(walk)
                cow.runScript(script)
            }
            "cup" -> grandpa.runScriptLoaded(GrandpaCoffee2())
            "dog" -> {
                dog.resetActivityState()
                dog.startLife()
            }
            "ski" -> grandpa.runScriptLoaded(GrandpaSkiPart())
            "butterfly" -> {
                val butterfly = ButterflyActor(
                    butterflyManager,
                    if (butterflyManager.isNight()) ButterflyActor.ButterflyType.MOTH else ButterflyActor.ButterflyType.BUTTERFLY
                )
                container.addChild(butterfly)
                butterfly.placeRandomly()
                butterfly.playScript(ButterflyRoamer())
            }
            "bone" -> dog.loadAsync {
                dog.resetActivityState()
                dog.prepare()
                dog.track = VillageLevel.LevelId.ABOVE_ROAD
                dog.direction = if (Random.nextBoolean()) 1 else 2
                // The dog is placed 40 units behind the kennel relative to its facing, so the
                // kennel lies ahead of it. For example, kennel x = 500 with sign +1 gives 460.
                dog.worldX = dog.getKennel().getX() - Direction.sign(dog.direction) * 40f
                val script = DogScript()
                val dig = DogDigCommand()
                dig.setItemName(RandomUtil.randomItem(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                script.add(dig)
                dog.runScript(script)
            }
            "book" -> {
                val script: ArenaScript = GrandpaBench(3)
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "cart" -> grandpa.loadAsync {
                grandpa.resetActivityState()
                horse.loadAsync {
                    horse.resetActivityState()
                    val script: ArenaScript = HorseScript()
                    val cart = HorseCartScript()
                    cart.setSubject(horse)
                    cart.setupCart()
                    cart.setFlags(1u)
                    script.add(cart) {
                        val grandpaScript: GrandpaSingleAction = GrandpaScript()
                        grandpaScript.prepareWalk()
                        grandpa.runScript(grandpaScript)
                    }
                    horse.runScript(script)
                }
            }
            "clew" -> startClew(1u)
            "duck" -> grandpa.runScriptLoaded(DuckSwimming())
            "fish" -> {
                // Winter switches to ice fishing.
                val script: ArenaScript = if (landscape.context.getSeason().getId() == "winter") {
                    GrandpaWinterFishing()
                } else {
                    GrandpaFishing()
                }
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "kite" -> grandpa.runScriptLoaded(KiteScene())
            "milk" -> grandma.startMilking()
            "mona" -> grandma.loadAsync {
                val grandmaScript: ArenaScript = GrandmaPoseScript()
                // The two scripts get different flags: grandma 3u, grandpa 2u.
                grandmaScript.flagMask = 3
                grandma.runHumanScript(grandmaScript)
                val grandpaScript: ArenaScript = GrandpaArtist(1)
                grandpaScript.flagMask = 2
                grandpa.runScriptLoaded(grandpaScript)
            }
            "swim" -> grandpa.runScriptLoaded(GrandpaSwimming())
            "tree" -> {
                val script: ArenaScript = GrandpaAppleTree()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "yoga" -> {
                val script: ArenaScript = GrandpaWorkout(2)
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "cat_roof" -> startCatRoof(1u)
            "bench" -> {
                val script: ArenaScript = GrandpaBench(0)
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "horse" -> horse.loadAsync {
                horse.resetActivityState()
                horse.track = getMap().meadow.getTrack()
                horse.setStaying(false)
                horse.pickDirection()
                val script = HorseScript()
                val walk = WalkToCommand(
                    horse.worldX + Direction.sign(horse.direction) * RandomUtil.nextFloat(200f, 400f)
                )
                walk.setRun(true)
                script.prepend(walk)
                horse.runScript(script)
            }
            "photo" -> startPhoto(1u)
            "spade" -> {
                val script: ArenaScript = GrandpaDigging()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "stork" -> storkManager.getNest().loadAsync {
                storkManager.getNest().start()
                storkManager.getStork1().playScript(StorkArrival(storkManager))
                storkManager.getStork2().playScript(StorkMother(storkManager))
            }
            "sugar" -> startSugar(1u)
            "turns" -> grandpa.runScriptLoaded(GrandpaWalkAroundHouse())
            "grandma" -> {
                grandma.resetActivityState()
                grandma.startLife()
            }
            "grandpa" -> {
                grandpa.resetActivityState()
                grandpa.startLife()
            }
            "ufo_flight" -> ufo.loadAsync { ufo.runScript(UfoFlyThrough()) }
            "balalayka" -> {
                val script: ArenaScript = GrandpaBench(2)
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "snowball" -> startSnowball(1u)
            "mushroom" -> {
                val script: ArenaScript = GrandpaMushrooms()
                // Flags are set only in debug builds.
                if (CoreConfig.isDebug) {
                    script.flagMask = 1
                }
                grandpa.runScriptLoaded(script)
            }
            "dog_play" -> startDogPlay(1u)
            "stork_baby" -> storkManager.getStork1().playScript(StorkFather(true))
            "ufo_grandpa" -> ufo.loadAsync {
                grandpa.loadAsync {
                    ufo.resetActivityState()
                    grandpa.resetActivityState()
                    grandpa.prepare()
                    grandpa.worldPositionXZ = getWalkPath().getPoint(0).copy()
                    grandpa.direction = Direction.random()
                    val script = GrandpaScript()
                    script.setSubject(grandpa)
                    script.setupUfo()
                    grandpa.runScript(script)
                }
            }
            "cat_fight" -> startCatFight(1u)
            "workout" -> {
                // Picks a workout variant 0, 1 or 2.
                val script: ArenaScript = GrandpaWorkout(Random.nextInt(3))
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "pig_chase" -> grandpa.runScriptLoaded(GrandpaPigPursuit())
            "sausage" -> startSausage(1u)
            "grandma_yoga" -> {
                val script: ArenaScript = YogaGrandma()
                script.flagMask = 1
                grandma.runGrandmaScript(script)
            }
            "test_horse" -> horse.loadAsync { horse.runTest() }
            "skating" -> {
                val script: ArenaScript = IceSkatingScene()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            else -> return false
        }
        return true
    }

    /**
     * Needs createActors() to have run first, since every actor field read here is lateinit. The
     * butterfly exists only to drive a load. It is never added to the container and is disposed
     * once loaded.
     */
    fun createActorsLoadTask(): Task2 {
        val task = CompositeTask()
        task.addOrNot(storkManager.createLoadTask())
        task.addOrNot(grandpa.requestLoad())
        task.addOrNot(grandma.requestLoad())
        task.addOrNot(chickenFlock.createLoadTask())
        task.addOrNot(cat.requestLoad())
        task.addOrNot(dog.requestLoad())
        task.addOrNot(cow.requestLoad())
        task.addOrNot(horse.requestLoad())
        task.addOrNot(ufo.requestLoad())
        val butterfly = ButterflyActor(butterflyManager, ButterflyActor.ButterflyType.BUTTERFLY)
        task.addOrNot(butterfly.loadAsync { butterfly.dispose() })
        task.start()
        return task
    }

    /**
     * The work is posted to the stage thread. While frozen, actors are rebuilt but not started,
     * because startActors() does nothing while the freeze property is set. Unfreezing starts them.
     */
    fun onActorsFrozenChange(frozen: Boolean) {
        stage.threadController.post {
            if (frozen) {
                disposeActors()
                createActors()
            } else {
                startActors()
            }
        }
    }

    /**
     * Does nothing when the trace's presence already matches visible.
     */
    fun setActorTraceVisible(actor: SkeletonActor, visible: Boolean) {
        if ((actor.trace != null) == visible) {
            return
        }
        if (visible) {
            val trace = BatchedLine(landscape.projector, container)
            val scale = 255f
            val red = Math.min((0.0f * scale).toInt(), 255)
            val green = Math.min((scale * 1.0f).toInt(), 255)
            // The colour is 0x00FF33: red 0, green 255 shifted left by 8, blue 255 × 0.2 = 51.
            trace.color = Math.min((scale * 0.2f).toInt(), 255) or (red shl 16 or (green shl 8))
            trace.alpha = 1.0f
            trace.thickness = 2.0f
            trace.name = actor.name + "_trace"
            container.addChild(trace)
            actor.trace = trace
            return
        }
        // Hiding only takes the trace out of the container.
        container.removeChild(checkNotNull(actor.trace))
    }

    /**
     * Both humans must be loaded before either is reset. Both parts wait for their partner, so
     * neither starts alone. Callers pass 0u by default; debug events pass 1u.
     */
    fun startPattyCake(flags: UInt = 0u) {
        grandpa.loadAsync {
            grandma.loadAsync {
                grandpa.resetActivityState()
                grandma.resetActivityState()
                val interaction = PattyCakeInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.activity = interaction.name
                grandpa.interaction = interaction
                val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.name)
                grandmaPart.setFlags(flags)
                grandmaPart.setWaitForPartner(true)
                grandma.runGrandmaScript(grandmaPart)
                val script = GrandpaScript()
                script.setSubject(grandpa)
                val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.setInteractionName(interaction.name)
                grandpaPart.setFlags(flags)
                grandpaPart.setWaitForPartner(true)
                script.addStep(grandpaPart)
                grandpa.runScript(script)
            }
        }
    }

    fun startPhoto(flags: UInt = 0u) {
        grandpa.loadAsync {
            grandma.loadAsync {
                grandpa.resetActivityState()
                grandma.resetActivityState()
                val interaction = PhotoInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.activity = interaction.name
                grandpa.interaction = interaction
                val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.name)
                grandmaPart.setFlags(flags)
                grandmaPart.setWaitForPartner(true)
                grandma.runGrandmaScript(grandmaPart)
                val script: ArenaScript = GrandpaScript()
                script.bind(grandpa)
                val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.setInteractionName(interaction.name)
                grandpaPart.setFlags(flags)
                grandpaPart.setWaitForPartner(true)
                script.add(grandpaPart)
                grandpa.runScript(script)
            }
        }
    }

    fun startSnowball(flags: UInt = 0u) {
        grandpa.loadAsync {
            grandma.loadAsync {
                grandpa.resetActivityState()
                grandma.resetActivityState()
                val interaction = SnowballInteraction(grandpa, grandma)
                interaction.prepare()
                grandpa.activity = interaction.name
                grandpa.interaction = interaction
                val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.name)
                grandmaPart.setFlags(flags)
                grandmaPart.setWaitForPartner(true)
                grandma.runGrandmaScript(grandmaPart)
                val script: ArenaScript = GrandpaScript()
                script.bind(grandpa)
                val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.setInteractionName(interaction.name)
                grandpaPart.setFlags(flags)
                grandpaPart.setWaitForPartner(true)
                script.add(grandpaPart)
                grandpa.runScript(script)
            }
        }
    }

    fun startSwings(flags: UInt = 0u) {
        // The swings also need the tree loaded, not just both humans.
        tree.loadAsync {
            grandpa.loadAsync {
                grandma.loadAsync {
                    grandpa.resetActivityState()
                    grandma.resetActivityState()
                    val interaction = SwingsInteraction(grandpa, grandma)
                    grandpa.activity = interaction.name
                    grandpa.interaction = interaction
                    val grandmaScript: ArenaScript = GrandmaScript()
                    grandmaScript.bind(grandma)
                    val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                    grandmaPart.setInteractionName(interaction.name)
                    grandmaPart.setFlags(flags)
                    grandmaPart.setWaitForPartner(true)
                    grandmaScript.add(grandmaPart)
                    grandma.runScript(grandmaScript)
                    val script = GrandpaScript()
                    script.setSubject(grandpa)
                    val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                    grandpaPart.setInteractionName(interaction.name)
                    grandpaPart.setFlags(flags)
                    grandpaPart.setWaitForPartner(true)
                    script.addStep(grandpaPart)
                    grandpa.runScript(script)
                }
            }
        }
    }

    private fun startGrandmaCatPlay(flags: UInt) {
        grandma.loadAsync {
            cat.loadAsync {
                grandma.resetActivityState()
                cat.resetActivityState()
                val interaction = CatPlayInteraction(grandma, cat)
                grandma.activity = interaction.name
                grandma.interaction = interaction
                // Exact match, so only flags 1u builds the forced cat part. Any other value falls
                // through to the idle-cat path.
                if (flags == 1u) {
                    grandma.prepare()
                    grandma.resetAnimation()
                    cat.prepare()
                    val catScript: ArenaScript = CatScript()
                    catScript.setInteractionName(interaction.name)
                    catScript.flags = flags
                    val command: ArenaScript = PartCommand(interaction.CatPart())
                    command.flags = flags
                    catScript.add(command)
                    cat.runScript(catScript)
                } else if (!cat.isDoing("cat_play_grandma")) {
                    cat.script?.cancel()
                    cat.clearActivity()
                    cat.direction = 2
                    cat.track = VillageLevel.LevelId.TREE
                    val catScript: AnimalScript = CatScript(cat)
                    catScript.startIdle()
                    cat.runScript(catScript)
                    // This relies on startIdle and runScript giving the cat the "cat_play_grandma"
                    // activity before runScript returns. If they don't, an IllegalStateException
                    // is thrown.
                    if (!cat.isDoing("cat_play_grandma")) {
                        throw IllegalStateException("cat is not allowed to play")
                    }
                }
                val grandmaPart: ArenaScript = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.name)
                grandmaPart.flags = flags
                grandma.runGrandmaScript(grandmaPart)
            }
        }
    }

    private fun startClew(flags: UInt) {
        grandma.loadAsync {
            cat.loadAsync {
                grandma.resetActivityState()
                cat.resetActivityState()
                cat.direction = 2
                cat.track = VillageLevel.LevelId.BENCH
                val script = CatScript(cat)
                script.setFlags(flags)
                script.setupBench()
                cat.runScript(script)
                grandma.startClewScript(flags)
            }
        }
    }

    private fun startCatFight(flags: UInt) {
        cat.loadAsync {
            // Waits for both cats to load, although only cat is given a script here.
            cat2.loadAsync {
                cat.resetActivityState()
                cat2.resetActivityState()
                cat.track = VillageLevel.LevelId.ABOVE_ROAD
                cat.direction = if (Random.nextBoolean()) 1 else 2
                cat.worldX = cat.findRandomSpot().getX()
                val script = CatScript(cat)
                script.setupFight()
                script.setFlags(flags)
                cat.runScript(script)
            }
        }
    }

    private fun startCatRoof(flags: UInt) {
        val script: ArenaScript = CatScript(cat)
        script.flags = flags
        val action: ArenaScript = AnimalAction(CatRoof.Climb())
        action.flags = flags
        script.add(action)
        cat.playScript(script)
    }

    private fun startSausage(flags: UInt) {
        grandpa.loadAsync {
            dog.loadAsync {
                grandpa.resetActivityState()
                dog.resetActivityState()
                dog.track = VillageLevel.LevelId.ABOVE_ROAD
                val interaction: DogInteraction = SausageInteraction(grandpa, dog)
                interaction.prepare()
                val activity = "dog_eats_sausage"
                grandpa.activity = activity
                grandpa.interaction = interaction
                // This is a bit test, so flags 1u and 3u both take the scripted dog path.
                // startGrandmaCatPlay, by contrast, compares flags == 1u exactly.
                if ((flags and 1u) != 0u) {
                    dog.pose = AnimalPose.STAND
                    dog.activity = activity
                    dog.prepare()
                    val script: ArenaScript = DogScript()
                    script.add(PartCommand(interaction.DogPart()))
                    script.add(DogSausageStep(flags, this, activity)) { dog.clearActivity() }
                    dog.runScript(script)
                } else {
                    dog.pose = AnimalPose.STAND
                    dog.direction = Direction.opposite(interaction.side)
                    dog.track = interaction.track
                    val script = DogScript(dog)
                    script.startIdle()
                    // When the idle script ends, the dog must have picked up the activity, or
                    // check() throws IllegalStateException.
                    script.setOnFinish { check(dog.isDoing(activity)) }
                    dog.runScript(script)
                }
                val grandpaScript: ArenaScript = GrandpaScript()
                grandpaScript.bind(grandpa)
                val grandpaPart: ArenaScript = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.flags = flags
                grandpaScript.add(grandpaPart)
                grandpa.runScript(grandpaScript) { grandpa.clearActivity() }
            }
        }
    }

    private fun startDogPlay(flags: UInt) {
        grandpa.loadAsync {
            dog.loadAsync {
                grandpa.resetActivityState()
                dog.resetActivityState()
                val dogActor: ArenaActor = dog
                val track = VillageLevel.LevelId.ABOVE_ROAD
                dogActor.track = track
                val interaction = DogStickInteraction(grandpa, dog)
                interaction.prepare()
                val activity = "play_dog_stick"
                grandpa.activity = activity
                grandpa.interaction = interaction
                dog.direction = Direction.opposite(interaction.getSide())
                if ((flags and 1u) != 0u) {
                    dog.activity = activity
                    dog.prepare()
                    val script: ArenaScript = DogScript()
                    script.flags = flags
                    script.add(PartCommand(interaction.DogPart()))
                    script.add(DogStickStep(flags, this, activity))
                    dog.runScript(script)
                } else {
                    dog.track = track
                    dog.direction = interaction.getSide()
                    // The dog sits 200 units out from the interaction's base x, on the
                    // interaction's side. For example, base 300 and sign −1 give 100.
                    dog.worldX = interaction.getBaseX() + Direction.sign(interaction.getSide()) * 200f
                    val script = DogScript(dog)
                    script.setPose(AnimalPose.SIT)
                    script.setOnFinish { check(dog.isDoing(activity)) }
                    dog.runScript(script)
                }
                // Launched after the dog's script has started and before grandpa's script.
                interaction.launch()
                val grandpaScript: ArenaScript = GrandpaScript()
                grandpaScript.bind(grandpa)
                val grandpaPart: ArenaScript = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.flags = flags
                grandpaScript.add(grandpaPart)
                grandpa.runScript(grandpaScript) { grandpa.clearActivity() }
            }
        }
    }

    private fun startSugar(flags: UInt) {
        grandpa.loadAsync {
            dog.loadAsync {
                grandpa.resetActivityState()
                dog.resetActivityState()
                dog.track = VillageLevel.LevelId.ABOVE_ROAD
                val interaction: DogInteraction = SugarInteraction(grandpa, dog)
                interaction.prepare()
                val activity = "dog_eats_sausage"
                grandpa.activity = activity
                grandpa.interaction = interaction
                dog.direction = Direction.opposite(interaction.side)
                if ((flags and 1u) != 0u) {
                    dog.prepare()
                    dog.activity = activity
                    val script = DogScript()
                    script.add(PartCommand(interaction.DogPart()))
                    script.add(DogSugarStep(flags, this, activity))
                    dog.runScript(script)
                } else {
                    val script = DogScript(dog)
                    script.startIdle()
                    script.setOnFinish { check(dog.isDoing(activity)) }
                    dog.runScript(script)
                }
                val grandpaScript: ArenaScript = GrandpaScript()
                grandpaScript.bind(grandpa)
                val grandpaPart: ArenaScript = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.flags = flags
                grandpaScript.add(grandpaPart)
                grandpa.runScript(grandpaScript) { grandpa.clearActivity() }
            }
        }
    }

    /**
     * Every actor goes both into the container and into actors. The actors list is what
     * resetActors() and disposeActors() walk. chickenFlock is kept outside the list and handled
     * separately.
     */
    private fun createActors() {
        chickenFlock = ChickenFlock(this)
        val grandpa = GrandpaActor(this)
        container.addChild(grandpa)
        actors.add(grandpa)
        this.grandpa = grandpa
        val grandma = Grandma(this)
        container.addChild(grandma)
        actors.add(grandma)
        this.grandma = grandma
        val dog = Dog(this)
        container.addChild(dog)
        actors.add(dog)
        this.dog = dog
        val cat = Cat(this)
        container.addChild(cat)
        actors.add(cat)
        this.cat = cat
        val horse = Horse(this)
        container.addChild(horse)
        actors.add(horse)
        this.horse = horse
        val cow = Cow(this)
        container.addChild(cow)
        actors.add(cow)
        this.cow = cow
        val pig = Pig(this)
        container.addChild(pig)
        actors.add(pig)
        this.pig = pig
        val tractor = Tractor(this)
        container.addChild(tractor)
        actors.add(tractor)
        this.tractor = tractor
        val ufo = Ufo(this)
        container.addChild(ufo)
        actors.add(ufo)
        this.ufo = ufo
        val cat2 = Cat(this)
        cat2.name = "cat2"
        // cat2 gets its own name and the secondary flag so it can be told apart from cat.
        cat2.secondary = true
        container.addChild(cat2)
        actors.add(cat2)
        this.cat2 = cat2
    }

    private fun onDebugAttach() {}

    private fun resetActors() {
        chickenFlock.reset()
        for (actor in actors) {
            actor.resetActivityState()
        }
    }

    private fun disposeActors() {
        chickenFlock.dispose()
        for (actor in actors) {
            // Already disposed actors are skipped.
            if (!actor.isDisposed) {
                actor.dispose()
            }
        }
    }

    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    /**
     * Nothing starts while frozen or in test or demo mode. pig and cat2 are never started here.
     */
    private fun startActors() {
        if (!CoreConfig.getFreezeProperty().value && !CoreConfig.isTestMode && !CoreConfig.isDemoMode) {
            chickenFlock.start()
            grandpa.startLife()
            grandma.startLife()
            dog.startLife()
            cat.startLife()
            cow.startLife()
            horse.startLife()
            tractor.startLife()
            ufo.startLife()
        }
    }

    /**
     * Only a full context change or a season change refreshes the chickens. Any event that is not
     * a DeltaEvent carrying a LandscapeContextDelta throws ClassCastException.
     */
    private fun handleClick(e: Event?) {
        val delta = (e as DeltaEvent).delta as ContextDelta
        if (!delta.allChanged && !delta.season) {
            return
        }
        chickenFlock.update()
    }

    private fun applyTreeByIntensity(e: Event?) {
        val signum = Math.signum(landscape.context.getWindSpeed())
        val abs = Math.abs(landscape.context.getWindSpeed())
        // Intensity is v²/225 clamped to [0, 1], since 137.8125 / 0.6125 = 225. It reaches 1 at a
        // wind speed of 15. For example, speed 6 gives 0.16 (calm) and speed 9 gives 0.36 (second
        // storm level).
        val intensity = Math.min(Math.max(0.6125f * (abs * abs) / 137.8125f, 0.0f), 1.0f)
        val state: SpineAnimationState = tree.spineObject.state
        val current: SpineTrackEntry? = state.getCurrent(1)
        if (current != null) {
            // The alpha sign is opposite to the wind's sign, so a positive wind speed gives a
            // negative alpha. Nothing is applied unless track 1 already has an entry.
            current.setAlpha(-signum * intensity)
            val windState = treeWindSpine?.state
            if (windState != null) {
                // Direction 1 goes with positive wind speed, and 2 with zero or negative.
                treeWind.direction = if (signum > 0.0f) 1 else 2
                var current1: SpineTrackEntry? = windState.getCurrent(0)
                val season = landscape.context.info.season.getId()
                var animation: String? = null
                when (season) {
                    "autumn" -> {
                        animation = when {
                            intensity < 0.2f -> "calm_autumn"
                            intensity < 0.333f -> "autumn_storm_leaf"
                            intensity < 0.666f -> "autumn_storm_leaf2"
                            else -> "autumn_storm_leaf3"
                        }
                    }
                    "spring" -> {
                        animation = when {
                            intensity < 0.2f -> "calm_spring"
                            intensity < 0.333f -> "spring_storm_flower"
                            intensity < 0.666f -> "spring_storm_flower2"
                            else -> "spring_storm_flower3"
                        }
                    }
                    "winter" -> {
                        if (!(intensity < 0.2f)) {
                            animation = when {
                                intensity < 0.333f -> "winter_storm_snow"
                                intensity < 0.666f -> "winter_storm_snow2"
                                else -> "winter_storm_snow3"
                            }
                        }
                    }
                }
                // No animation is chosen in winter below 0.2 or in any season other than autumn,
                // spring and winter. In that case the running loop is only told to stop looping,
                // so it plays out instead of being cut off.
                if (animation == null) {
                    current1?.setLoop(false)
                } else if (currentWeatherAnimation != animation) {
                    currentWeatherAnimation = animation
                    current1 = treeWind.setAnimation(0, currentWeatherAnimation, true, false)
                }
                // Below intensity 0.2 the time scale is always 1. At 0.2 and above it depends on
                // intensity.
                current1?.setTimeScale(
                    if (intensity < 0.2f) 1.0f
                    else MathUtil.normalize(intensity, 0.2f, 1.0f) * 1.2f + 0.35f
                )
            }
        }
    }

    /**
     * The rain track is started only when it is not already playing, so repeated weather updates
     * don't stack it. Any non-rain precipitation stops it.
     */
    private fun onRainCloudyChange(value: Any?) {
        if (viewContext.getModel().getWeather().current.precipitation.isRain()) {
            if (!soundController.isPlaying("rain")) {
                soundController.play(ArenaSoundController.Track("rain", null), 8000)
            }
            return
        }
        soundController.stop("rain")
    }

    /**
     * Only a live Actor holder with a non-null spine is touched. A null or non-Actor holder, or a
     * null spine, leaves everything as it is. The holder gets an empty DisplayObject as content so
     * it no longer refers to the spine.
     */
    private fun detachSpine(obj: DisplayObject?, spine: SpineObject?) {
        val actor = obj as? Actor
        if (actor != null && !actor.isDisposed && spine != null) {
            actor.removeChild(spine)
            actor.content = DisplayObject()
        }
    }

    private fun spawnMigratoryBirds() {
        val flock = Flock(migratoryBirdsManager)
        container.addChild(flock)
        flock.playScript(FlockSpawnCommand())
    }

    // The snowman was built within the last three days
    private fun isSnowmanRecent(): Boolean {
        // 259200000 ms = 3 × 86400000 ms.
        return viewContext.getModel().moment.getTime() -
            landscape.getStore().getTimestamp("snowman_build_timestamp") <= 259200000L
    }

    companion object {
        /**
         * Held in the companion object, so one switch is shared by every VillageArena. It is read
         * only when an arena attaches.
         */
        private var forceSnowman = false
        /**
         * 300000 ms is 5 minutes.
         */
        private val IDLE_TIMEOUT_MS = if (CoreConfig.isDebug) 5000L else 300000L

        fun setForceSnowman(value: Boolean) {
            forceSnowman = value
        }
    }
}
