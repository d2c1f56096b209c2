/*
 * Builds and runs a village landscape scene. The preload loads the shared spine props and the
 * tree. On start, the arena places those props, creates a fixed set of skeleton actors and starts
 * their default scripts. Each actor is held both by the display container and by a private list,
 * and the reset, freeze and dispose passes walk that list; the chicken flock is handled beside it.
 * Context change listeners, added at start and removed at detach, keep the tree sway, the wind
 * animation, the rain sound and the chickens in step with the landscape. String-keyed special
 * events start single scripts or paired interactions, first waiting for the actors involved to
 * load. Start reads the preload's spines through checkNotNull, so the preload has to finish first.
 */
package yo.nativeland.village

import rs.core.random.RandomUtils
import yo.nativeland.village.dog.DogIdleRandom
import yo.lib.mp.gl.landscape.arena.ArenaLevel

import kotlin.random.Random
import rs.core.App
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
import rs.lib.mp.pixi.DisplayObjectContainer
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
import yo.nativeland.village.commands.ChangeGaitCommand
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.bug.BugActor
import yo.nativeland.village.bug.BugSpawner
import yo.nativeland.village.bug.BugWalker
import yo.nativeland.village.butterfly.ButterflyActor
import yo.nativeland.village.butterfly.ButterflySpawner
import yo.nativeland.village.butterfly.ButterflyRoamer
import yo.nativeland.village.cat.Cat
import yo.nativeland.village.cat.CatRoofLife
import yo.nativeland.village.cat.CatWanderScript
import yo.nativeland.village.chicken.ChickenFlock
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.controllers.VillageActorOffsets
import yo.nativeland.village.controllers.DoorController
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.cow.CowWanderDemo
import yo.nativeland.village.cow.CowWanderScript
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.dog.DogDigTreasure
import yo.nativeland.village.dog.DogRoam
import yo.nativeland.village.dragonfly.DragonflyActor
import yo.nativeland.village.dragonfly.DragonflyPart
import yo.nativeland.village.dragonfly.DragonflyFlyActivity
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBenchScript
import yo.nativeland.village.grandma.GrandmaWanderScript
import yo.nativeland.village.grandma.YogaGrandma
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaWander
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
import yo.nativeland.village.horse.HorseCart
import yo.nativeland.village.horse.HorseWander
import yo.nativeland.village.human.HumanPartScript
import yo.nativeland.village.interactions.GrandmaCatPlayInteraction
import yo.nativeland.village.interactions.FeedDogActivity
import yo.nativeland.village.interactions.PlayStickInteraction
import yo.nativeland.village.interactions.PattyCakeInteraction
import yo.nativeland.village.interactions.PhotoInteraction
import yo.nativeland.village.interactions.DogSausageInteraction
import yo.nativeland.village.interactions.SnowballInteraction
import yo.nativeland.village.interactions.DogSausageActivity
import yo.nativeland.village.interactions.SwingInteraction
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

/**
 * The lateinit actor fields are assigned only in createActors, so reading them before doStart
 * throws UninitializedPropertyAccessException. After disposeActors they still point at the
 * disposed actors until createActors assigns new ones.
 */
class VillageArena : ArenaLandscape() {
    /**
     * The preload callbacks fill these spines. The door, well, stump, tree wind and tree objects
     * spines must be non-null by doStart, which reads each one through checkNotNull and throws
     * IllegalStateException on null.
     */
    private var doorSpine: SpineObject? = null
    var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    private var treeWindSpine: SpineObject? = null
    private var treeObjectsSpine: SpineObject? = null
    /**
     * The preload loads this only when the snowman is recent or the demo or test mode is on; in
     * every other case it stays null.
     */
    var snowmanSpine: SpineObject? = null

    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: VillageActorOffsets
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

    /**
     * doDetach disposes the sign, fountain, well and stump skeletons and sets each of those fields
     * back to null.
     */
    var signSkeleton: SkeletonActor? = null
    var fountainSkeleton: SkeletonActor? = null
    var roofSkeleton: SkeletonActor? = null
    var wellSkeleton: SkeletonActor? = null
    var stumpSkeleton: SkeletonActor? = null

    /** The sausage prop (VillageParts.getOrCreateSosiska), made once and kept here. */
    var benchSkeleton: SkeletonActor? = null

    /** The dog's stick prop (VillageParts.getOrCreateStick), made once and kept here. */
    var gateSkeleton: SkeletonActor? = null

    /**
     * This must stay declared above villageMap. Kotlin runs property initializers in declaration
     * order, and villageMap's initializer calls getWalkPath, which reads geometry.navGraph;
     * swapping the two would read geometry before it is set.
     */
    private val geometry = VillageNavGraphOverlay(this)
    val villageMap = VillageMap(getWalkPath())
    val parts = VillageParts(this)
    /**
     * Every actor made by createActors, in creation order. resetActors and disposeActors walk it,
     * and disposeActors empties it.
     */
    private val actors = ArrayList<SkeletonActor>()
    val eventController = VillageEventController(this)
    val milkBowl = MilkBowl(this)
    val storkManager = StorksPart()
    val butterflyManager = ButterflySpawner()
    private val dragonflyManager = DragonflyPart()
    private val bugManager = BugSpawner()
    private val migratoryBirdsManager = MigratoryBirdsController()
    val firstContinent = listOf(24, 5, 0, 23, 1, 21, 22)
    private val secondContinent = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Name of the wind-spine animation last started by applyTreeByIntensity. A new animation is
     * set only when the chosen name differs from it. doStart clears it, so the first sway after an
     * attach always sets an animation.
     */
    private var currentWeatherAnimation = ""
    /** When the arena was last hidden; 0 (no time) until then. */
    private var lastHideTime = 0L
    val stageController = VillageSeasons(this)

    /**
     * Both this and villageLandscape cast the same landscape, so either one throws
     * ClassCastException if the landscape is not a VillageLandscape.
     */
    val phuture: VillageLandscape
        get() = landscape as VillageLandscape

    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    /**
     * An ActorContainer named "arena" becomes the arena's content, which is what the
     * container-based calls below add actors to.
     */
    override fun getContent(): DisplayObject {
        val container: DisplayObject = ActorContainer()
        container.name = "arena"
        return container
    }

    override fun getMap(): VillageMap = villageMap

    /** The container the arena's actors stand in. */
    val actorContainer: DisplayObjectContainer
        get() = getContainer()

    /** The village's walk levels (its map). */
    fun getLayout(): VillageMap = villageMap

    /**
     * levelManager, getLayout and getMap all return the same villageMap instance, so a change made
     * through one is seen through the others.
     */
    val levelManager: VillageMap
        get() = villageMap

    override fun getWalkPath(): NavGraph = geometry.navGraph

    /**
     * The tree is created here rather than in a field initializer, after initialize(). Each load
     * task goes into one CompositeTask through addOrNot, and the callbacks store the loaded spines
     * in the fields that doStart later reads.
     */
    override fun createPreloadTask(): Task2 {
        // The preload comes before the attach: the arena is built first, for its skeleton manager.
        initialize()
        tree = VillageTree(this)
        val task = CompositeTask()
        // checkNotNull makes a null load result throw inside the callback, so a missing door spine
        // fails at load time and not later in doStart.
        task.addOrNot(parts.createLoadTaskDoor { doorSpine = checkNotNull(it) })
        task.addOrNot(parts.createLoadTaskWell { wellSpine = checkNotNull(it) })
        task.addOrNot(parts.createLoadTaskWoodLog { stumpSpine = checkNotNull(it) })
        task.addOrNot(tree.loadAsync())
        task.addOrNot(parts.createLoadTaskTreeWind { treeWindSpine = checkNotNull(it) })
        task.addOrNot(parts.createLoadTaskTreeObjects { treeObjectsSpine = checkNotNull(it) })
        // The demo and test modes load the snowman even when it is not recent. forceSnowman has no
        // effect here; it only affects placement in doStart.
        if (isSnowmanRecent() || CoreConfig.isDemoMode || CoreConfig.isTestMode) {
            task.addOrNot(parts.createLoadTaskSnowman { snowmanSpine = it })
        }
        // The task is started before it is returned and is also kept in preloadTask, so other code
        // can reach the same running task.
        task.start()
        preloadTask = task
        return task
    }

    /** The arena's preload (its spines and the tree), once createPreloadTask made it. */
    lateinit var preloadTask: Task2

    /** The depths the promo shots place the actors at. */
    fun getLines(): VillageLines = VillageLines(villageMap)

    /**
     * Runs after the preload. It sorts the container, shows or hides the graph overlay, sets up
     * the map levels and adds the three context listeners. It then builds the door and bench
     * controllers, attaches the tree, creates and starts the actors, and places the spine props.
     * Last, it applies the current wind once.
     */
    override fun doStart() {
        log("[" + landscape.renderer.name + "] === VillageArena.doAfterAttach()")
        PseudoZSorter.sortByPseudoZ(container)
        geometry.updateVisibility()
        getMap().initLevels(phuture)
        // Clearing the name forces applyTreeByIntensity to set a wind animation on its first call
        // after this attach.
        currentWeatherAnimation = ""
        landscape.context.changeEvent.add(::handleClick)
        landscape.context.changeEvent.add(::applyTreeByIntensity)
        landscape.context.changeEvent.add(::onRainCloudyChange)
        val door = checkNotNull(doorSpine)
        doorController = DoorController(door, getLandscapeView())
        benchController = VillageActorOffsets(getLandscapeView())
        tree.attach()
        // createActors must run before startActors, because startActors calls methods on the
        // lateinit actor fields that createActors sets.
        createActors()
        startActors()
        // placeTreeWind must assign treeWind before the applyTreeByIntensity call below. That call
        // sets treeWind.direction whenever both the tree's track 1 and the wind spine's state
        // exist.
        well = parts.placeWell(checkNotNull(wellSpine))
        parts.placeStump(checkNotNull(stumpSpine))
        treeWind = parts.placeTreeWind(checkNotNull(treeWindSpine))
        treeObjects = parts.placeTreeObjects(checkNotNull(treeObjectsSpine))
        // placeSnowman receives snowmanSpine as it is. When only forceSnowman is set, the preload
        // did not load the snowman, and the field is null here.
        if (isSnowmanRecent() || forceSnowman) {
            parts.placeSnowman(snowmanSpine)
        }
        // With a null event, the tree and wind animation take the context's current wind right
        // away instead of waiting for the next change event.
        applyTreeByIntensity(null)
        if (CoreConfig.isDebug) {
            onDebugAttach()
        }
        log("[" + landscape.renderer.name + "] === ~VillageArena.doAfterAttach()")
    }

    /**
     * A reset happens only after a hide longer than IDLE_TIMEOUT_MS. For example, in a non-debug
     * build a hide of 360000 ms exceeds 300000 ms, so an open door is closed and every actor is
     * reset and restarted. A hide of 200000 ms leaves all actors as they were.
     */
    private fun doAppear() {
        log("VillageArena.doAppear()")
        if (!TimeUtil.isUndefined(lastHideTime) &&
            App.now() - lastHideTime > IDLE_TIMEOUT_MS
        ) {
            if (doorController.isDoorOpen()) {
                doorController.playClose()
            }
            resetActors()
            startActors()
        }
    }

    private fun doDisappear() {
        log("VillageArena.doDisappear()")
        // Only the time is recorded here; the actors keep running while hidden. doAppear compares
        // this time with the current time.
        lastHideTime = App.now()
    }

    /** The arena appears and disappears with its part's visibility. */
    override fun onVisibilityChanged(value: Boolean) {
        if (value) doAppear() else doDisappear()
    }

    /**
     * Undoes doStart in roughly reverse order. It releases the controllers and the tree, removes
     * the shared spines from their holder actors, and disposes the held skeletons and the
     * remaining children. It then disposes the actors, removes the three context listeners and
     * stops and clears all sounds. The spines themselves are disposed later, in onDispose.
     */
    override fun doDetach() {
        log("[" + landscape.renderer.name + "] === VillageArena.doDetach()")
        doorController.subscribeCultureChanges()
        eventController.detach()
        tree.detach()
        // The holder actors are found by name. detachSpine does nothing when a name is missing or
        // when the object found is not an Actor.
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
        // The snowman holder is searched for recursively. The spine is removed only when its
        // current parent is that holder, so a snowman spine that was never placed is left alone.
        val snowman = container.getChildByNameOrNullRecursive("snowman")
        if (snowmanSpine?.parent == snowman) {
            detachSpine(snowman, snowmanSpine)
        }
        // The shared spines were already removed from their holders above, so disposing the
        // container's children does not reach them.
        container.disposeChildren()
        // disposeActors also empties the actors list, so a later doStart can build a new set with
        // createActors.
        disposeActors()
        landscape.context.changeEvent.remove(::handleClick)
        landscape.context.changeEvent.remove(::applyTreeByIntensity)
        landscape.context.changeEvent.remove(::onRainCloudyChange)
        // The sounds are stopped first and then cleared, which also drops the rain track that
        // onRainCloudyChange may have started.
        soundController.stopAll()
        soundController.clear()
        log("[" + landscape.renderer.name + "] === ~VillageArena.doDetach()")
    }

    override fun onDispose() {
        log("[" + landscape.renderer.name + "] === VillageArena.doDispose()")
        // Disposing twice throws IllegalStateException instead of disposing the spines and the
        // spine manager a second time.
        if (isDisposed) {
            throw IllegalStateException("VillageArena is already disposed")
        }
        tree.dispose()
        // disposeSpine skips null and already disposed spines, so a snowman spine that was never
        // loaded is fine here.
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeWindSpine)
        disposeSpine(treeObjectsSpine)
        disposeSpine(snowmanSpine)
        // The freeze listener added in doInit is removed before super.onDispose. Without this, a
        // later freeze change would post work to an arena that is already disposed.
        CoreConfig.getFreezeProperty().removeListener(::onActorsFrozenChange)
        super.onDispose()
        // The spine manager is disposed last, after every spine and after super.onDispose.
        spineManager.dispose()
        log("[" + landscape.renderer.name + "] === ~VillageArena.doDispose()")
    }

    /**
     * A landscape info change (which lays the landscape out again) shows or hides the walk graph
     * overlay.
     */
    override fun doLayout() {
        geometry.updateVisibility()
    }

    /**
     * Creates the spine manager from the renderer and adds the freeze listener. It also adds the
     * stork, butterfly, dragonfly, bug and migratory bird managers as children of the arena.
     */
    override fun doInit() {
        name = "arena"
        spineManager = RsSpineManager(landscape.renderer)
        CoreConfig.getFreezeProperty().addListener(::onActorsFrozenChange)
        setInteractive(true)
        add(storkManager)
        add(butterflyManager)
        add(dragonflyManager)
        add(bugManager)
        add(migratoryBirdsManager)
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
                    // A WeightedRandom with a single ROAD entry chooses the horse's level.
                    horseActor.level = WeightedRandom(0.5f to VillageLevel.LevelId.ROAD).next() as VillageLevel.LevelId
                    horse.direction = Direction.random()
                    val script = HorseWander()
                    // The gait is drawn evenly from three names. It reaches the script as a
                    // ChangeGaitCommand queued before runScript.
                    val gait = RandomUtil.randomItem(arrayOf("run", "grot", "canter"))
                    script.addCommand(ChangeGaitCommand(gait))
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
                    cat.playIdleScript()
                }
            }
            "test_cow" -> cow.loadAsync { cow.runScript(CowWanderDemo()) }
            "test_dog" -> dog.loadAsync {
                dog.resetActivityState()
                dog.runTest()
            }
            "ufo_alien" -> ufo.loadAsync { ufo.runScript(AlienVisit()) }
            "tractor" -> tractor.loadAsync {
                val script = TractorScript()
                script.flagMask = 1
                script.actor = tractor
                script.setOnce(true)
                script.randomize()
                tractor.runScript(script)
            }
            "test_grandma" -> grandma.loadAsync {
                grandma.resetActivityState()
                grandma.runGreeting()
            }
            "test_grandpa" -> grandpa.loadAsync {
                grandpa.resetActivityState()
                grandpa.playTestScene()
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
                butterfly.runScript(ButterflyRoamer())
            }
            "grandma_cat_play" -> startGrandmaCatPlay(1u)
            "tamburin" -> {
                val script: ArenaScript = GrandpaShaman()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "ufo_cow" -> ufo.loadAsync {
                // The UFO and the cow load one after the other before either is reset. The cow is
                // then spawned on the backyard level with a random facing, and its script begins
                // with the abduction flow.
                cow.loadAsync {
                    ufo.resetActivityState()
                    cow.resetActivityState()
                    cow.level = VillageLevel.LevelId.BACKYARD
                    cow.prepareSpawn()
                    cow.direction = Direction.random()
                    val range = cow.walkRange
                    range.expand(-cow.width)
                    cow.worldX = RandomUtil.randomIn(range)
                    val script = CowWanderScript()
                    script.actor = cow
                    script.startAbduction(false)
                    cow.runScript(script)
                }
            }
            "patty_cake" -> startPattyCake(1u)
            "dragonfly" -> {
                val dragonfly = DragonflyActor(dragonflyManager)
                container.addChild(dragonfly)
                dragonfly.runScript(DragonflyFlyActivity())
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
                    cat.prepareSpawn()
                    cat.level = VillageLevel.LevelId.BACKYARD
                    cat.direction = 2
                    // With direction 2, the cat starts off-viewport on the side opposite its
                    // facing, so its walk brings it into view. Its wander script runs the idle
                    // sub-script first.
                    cat.worldX = cat.getOffViewportWorldX(Direction.opposite(cat.direction))
                    val script = CatWanderScript(cat)
                    val subScript = script.CatIdleScript(script)
                    script.runScript(subScript)
                    cat.runScript(script)
                }
            }
            "axe" -> grandpa.runScriptLoaded(GrandpaWoodcutter())
            "bug" -> {
                val bug = BugActor(bugManager)
                container.addChild(bug)
                bug.runScript(BugWalker())
            }
            "cat" -> {
                cat.resetActivityState()
                cat.playTouchScript()
            }
            "cow" -> cow.loadAsync {
                cow.resetActivityState()
                cow.setStaying(false)
                cow.resetAnimation()
                cow.level = VillageLevel.LevelId.BACKYARD
                cow.direction = Direction.random()
                val script = CowWanderScript()
                script.addCommand(SetModeCommand("run"))
                // The target is the current x plus 200 to 400 in the facing's sign. For example,
                // at worldX 500 with a negative sign and a draw of 300, the cow runs to x 200.
                script.addCommand(GoCommand(
                    cow.worldX + Direction.sign(cow.direction) * RandomUtil.nextFloat(200f, 400f)
                ))
                cow.runScript(script)
            }
            "cup" -> grandpa.runScriptLoaded(GrandpaCoffee2())
            "dog" -> {
                dog.resetActivityState()
                dog.startRoam()
            }
            "ski" -> grandpa.runScriptLoaded(GrandpaSkiPart())
            "butterfly" -> {
                val butterfly = ButterflyActor(
                    butterflyManager,
                    if (butterflyManager.isNightTime) ButterflyActor.ButterflyType.MOTH else ButterflyActor.ButterflyType.BUTTERFLY
                )
                container.addChild(butterfly)
                butterfly.placeRandomly()
                butterfly.runScript(ButterflyRoamer())
            }
            "bone" -> dog.loadAsync {
                dog.resetActivityState()
                dog.prepareSpawn()
                dog.level = VillageLevel.LevelId.ABOVE_ROAD
                // The facing is chosen evenly between 1 and 2 before the position, because the
                // placement below uses its sign.
                dog.direction = if (Random.nextBoolean()) 1 else 2
                // The dog is placed 40 units behind a random spot on its level relative to its
                // facing, so the spot lies ahead of it.
                dog.worldX = RandomUtils.randomIn(dog.findRandomPosition()) - Direction.sign(dog.direction) * 40f
                val script = DogRoam()
                val dig = DogDigTreasure()
                // The dig target is one of four treasure names, chosen evenly. The dig script is
                // queued inside the roam script, so it runs as part of the roam.
                dig.setTreasure(RandomUtil.randomItem(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                script.addScript(dig)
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
                    val script: ArenaScript = HorseWander()
                    val cart = HorseCart()
                    cart.actor = horse
                    cart.prepare2()
                    cart.flagMask = 1
                    // The callback given with the cart to the horse script's runScript is what
                    // starts grandpa's wander, set to start by going out of the home.
                    script.runScript(cart) {
                        val grandpaScript = GrandpaWander()
                        grandpaScript.setHomeOutStart()
                        grandpa.runScript(grandpaScript)
                    }
                    horse.runScript(script)
                }
            }
            "clew" -> startClew(1u)
            "duck" -> grandpa.runScriptLoaded(DuckSwimming())
            "fish" -> {
                // The season id chooses between the winter and the summer fishing scene; both use
                // flagMask 1.
                val script: ArenaScript = if (landscape.context.momentEvent.getSeasonId() == "winter") {
                    GrandpaWinterFishing()
                } else {
                    GrandpaFishing()
                }
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "kite" -> grandpa.runScriptLoaded(KiteScene())
            "milk" -> grandma.runEnterSequence()
            "mona" -> grandma.loadAsync {
                val grandmaScript: ArenaScript = GrandmaBenchScript()
                // Grandma's bench script and grandpa's artist script start one after the other,
                // inside grandma's load callback only.
                grandmaScript.flagMask = 3
                grandma.runScript3(grandmaScript)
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
                horse.level = VillageLevel.LevelId.BACKYARD
                horse.setStaying(false)
                horse.direction = Direction.random()
                val script = HorseWander()
                script.addCommand(SetModeCommand("run"))
                script.addCommand(GoCommand(
                    horse.worldX + Direction.sign(horse.direction) * RandomUtil.nextFloat(200f, 400f)
                ))
                horse.runScript(script)
            }
            "photo" -> startPhoto(1u)
            "spade" -> {
                val script: ArenaScript = GrandpaDigging()
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "stork" -> storkManager.nest.loadAsync {
                storkManager.nest.start()
                storkManager.father.runScript(StorkArrival(storkManager))
                storkManager.mother.runScript(StorkMother(storkManager))
            }
            "sugar" -> startSugar(1u)
            "turns" -> grandpa.runScriptLoaded(GrandpaWalkAroundHouse())
            "grandma" -> {
                grandma.resetActivityState()
                grandma.runIdleScript(0)
            }
            "grandpa" -> {
                grandpa.resetActivityState()
                grandpa.startWandering()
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
                // flagMask is set only in debug builds, so in other builds the mushroom script
                // keeps its default flags.
                if (CoreConfig.isDebug) {
                    script.flagMask = 1
                }
                grandpa.runScriptLoaded(script)
            }
            "dog_play" -> startDogPlay(1u)
            "stork_baby" -> storkManager.father.runScript(StorkFather(true))
            "ufo_grandpa" -> ufo.loadAsync {
                grandpa.loadAsync {
                    ufo.resetActivityState()
                    grandpa.resetActivityState()
                    grandpa.prepareSpawn()
                    // Grandpa is spawned at the first node of the walk graph, through a copy of
                    // that node's position. He then runs the abduction version of his wander.
                    grandpa.worldPositionXZ = getWalkPath().getNode(0).position.copy()
                    grandpa.direction = Direction.random()
                    val script = GrandpaWander()
                    script.actor = grandpa
                    script.startAbduction()
                    grandpa.runScript(script)
                }
            }
            "cat_fight" -> startCatFight(1u)
            "workout" -> {
                // kotlin.random's nextInt(3) picks workout 0, 1 or 2; the "yoga" entry always uses
                // 2.
                val script: ArenaScript = GrandpaWorkout(Random.nextInt(3))
                script.flagMask = 1
                grandpa.runScriptLoaded(script)
            }
            "pig_chase" -> grandpa.runScriptLoaded(GrandpaPigPursuit())
            "sausage" -> startSausage(1u)
            "grandma_yoga" -> {
                val script: ArenaScript = YogaGrandma()
                script.flagMask = 1
                grandma.runScript3(script)
            }
            "test_horse" -> horse.loadAsync { horse.schedulePastureScript() }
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
     * Needs createActors to have run, since it reads the lateinit actors. The storks, people,
     * rooster, animals and UFO load in one started CompositeTask. A temporary butterfly is created
     * only to load the butterfly assets, and its load callback disposes it.
     */
    fun createActorsLoadTask(): Task2 {
        val task = CompositeTask()
        task.addOrNot(storkManager.createLoadTask())
        task.addOrNot(grandpa.loadAsync())
        task.addOrNot(grandma.loadAsync())
        task.addOrNot(chickenFlock.roosterTask)
        task.addOrNot(cat.loadAsync())
        task.addOrNot(dog.loadAsync())
        task.addOrNot(cow.loadAsync())
        task.addOrNot(horse.loadAsync())
        task.addOrNot(ufo.loadAsync())
        val butterfly = ButterflyActor(butterflyManager, ButterflyActor.ButterflyType.BUTTERFLY)
        task.addOrNot(butterfly.loadAsync { butterfly.dispose() })
        task.start()
        return task
    }

    /**
     * Posted to the stage's thread controller, so the change is handled on that thread and not in
     * the listener call. Freezing recreates fresh actors without starting them. Unfreezing starts
     * the actors that exist, and startActors then sees the freeze flag as false.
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
     * Whether actor.pivotObject is set serves as the trace's on or off state. Asking for the state
     * already in place returns with no change, so a second show never adds a second line.
     */
    fun setActorTraceVisible(actor: SkeletonActor, visible: Boolean) {
        if ((actor.pivotObject != null) == visible) {
            return
        }
        if (visible) {
            val trace = BatchedLine(landscape.projector, container)
            val scale = 255f
            val red = Math.min((0.0f * scale).toInt(), 255)
            val green = Math.min((scale * 1.0f).toInt(), 255)
            // The color packs red, green and blue into 0xRRGGBB: red 0, green 255, blue min(51,
            // 255) = 51, which gives 0x00FF33.
            trace.color = Math.min((scale * 0.2f).toInt(), 255) or (red shl 16 or (green shl 8))
            trace.alpha = 1.0f
            trace.thickness = 2.0f
            trace.name = actor.name + "_trace"
            container.addChild(trace)
            actor.pivotObject = trace
            return
        }
        // Hiding takes the trace out of the container and clears the actor's reference to it.
        container.removeChild(checkNotNull(actor.pivotObject))
        actor.pivotObject = null
    }

    /**
     * Every paired interaction below follows one order. Both actors load, nested, and are reset.
     * The interaction picks its placement, and grandpa takes its name as his activity and the
     * interaction as his hand item. Grandma's part then starts, and grandpa's part runs inside a
     * GrandpaWander. flags, 0u by default and 1u from the special events, becomes each part's
     * flagMask.
     */
    fun startPattyCake(flags: UInt = 0u) {
        grandpa.loadAsync {
            grandma.loadAsync {
                grandpa.resetActivityState()
                grandma.resetActivityState()
                val interaction = PattyCakeInteraction(grandpa, grandma)
                interaction.pickRandomPlacement()
                grandpa.activity = interaction.animName
                grandpa.handItem = interaction
                val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.animName)
                grandmaPart.flagMask = flags.toInt()
                // Both parts are set to wait for their partner, so neither side's animation runs
                // ahead of the other.
                grandmaPart.setWaitForPartner(true)
                // Grandma's part runs directly through runScript3, while grandpa's part is nested
                // in his wander script just below.
                grandma.runScript3(grandmaPart)
                val script = GrandpaWander()
                script.actor = grandpa
                val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.setInteractionName(interaction.animName)
                grandpaPart.flagMask = flags.toInt()
                grandpaPart.setWaitForPartner(true)
                // The part is queued inside the wander before the wander is handed to grandpa, so
                // it runs as part of that wander.
                script.runScript(grandpaPart)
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
                interaction.randomizePlacement()
                grandpa.activity = interaction.animFolder
                grandpa.handItem = interaction
                val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.animFolder)
                grandmaPart.flagMask = flags.toInt()
                grandmaPart.setWaitForPartner(true)
                grandma.runScript3(grandmaPart)
                val script: ArenaScript = GrandpaWander()
                script.actor = grandpa
                val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.setInteractionName(interaction.animFolder)
                grandpaPart.flagMask = flags.toInt()
                grandpaPart.setWaitForPartner(true)
                script.runScript(grandpaPart)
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
                interaction.randomizeSetup()
                grandpa.activity = interaction.snowballName
                grandpa.handItem = interaction
                val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.snowballName)
                grandmaPart.flagMask = flags.toInt()
                grandmaPart.setWaitForPartner(true)
                grandma.runScript3(grandmaPart)
                val script: ArenaScript = GrandpaWander()
                script.actor = grandpa
                val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.setInteractionName(interaction.snowballName)
                grandpaPart.flagMask = flags.toInt()
                grandpaPart.setWaitForPartner(true)
                script.runScript(grandpaPart)
                grandpa.runScript(script)
            }
        }
    }

    /**
     * Like the other pairs, but it also waits for the tree to load, and it sets no placement.
     * Grandma's part is nested in a GrandmaWanderScript rather than run through runScript3.
     */
    fun startSwings(flags: UInt = 0u) {
        tree.loadAsync {
            grandpa.loadAsync {
                grandma.loadAsync {
                    grandpa.resetActivityState()
                    grandma.resetActivityState()
                    val interaction = SwingInteraction(grandpa, grandma)
                    grandpa.activity = interaction.category
                    grandpa.handItem = interaction
                    val grandmaScript: ArenaScript = GrandmaWanderScript()
                    grandmaScript.actor = grandma
                    val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                    grandmaPart.setInteractionName(interaction.category)
                    grandmaPart.flagMask = flags.toInt()
                    grandmaPart.setWaitForPartner(true)
                    grandmaScript.runScript(grandmaPart)
                    grandma.runScript(grandmaScript)
                    val script = GrandpaWander()
                    script.actor = grandpa
                    val grandpaPart = HumanPartScript(interaction.GrandpaPart())
                    grandpaPart.setInteractionName(interaction.category)
                    grandpaPart.flagMask = flags.toInt()
                    grandpaPart.setWaitForPartner(true)
                    script.runScript(grandpaPart)
                    grandpa.runScript(script)
                }
            }
        }
    }

    /**
     * Grandma takes the play name as her activity, and the interaction as her hand item, before
     * either branch runs. Only flags exactly equal to 1u take the spawn path; any other value uses
     * the second branch.
     */
    private fun startGrandmaCatPlay(flags: UInt) {
        grandma.loadAsync {
            cat.loadAsync {
                grandma.resetActivityState()
                cat.resetActivityState()
                val interaction = GrandmaCatPlayInteraction(grandma, cat)
                grandma.activity = interaction.playName
                grandma.handItem = interaction
                // Spawn path: grandma and the cat are prepared for spawning. The cat's part runs
                // inside a CatWanderScript named after the interaction.
                if (flags == 1u) {
                    grandma.prepareSpawn()
                    grandma.resetAnimation()
                    cat.prepareSpawn()
                    val catScript: ArenaScript = CatWanderScript()
                    catScript.setInteractionName(interaction.playName)
                    catScript.flagMask = flags.toInt()
                    val command: ArenaScript = HumanPartScript(interaction.CatPart())
                    command.flagMask = flags.toInt()
                    catScript.runScript(command)
                    cat.runScript(catScript)
                } else if (!cat.isActivityActive("cat_play_grandma")) {
                    cat.script?.cancel()
                    cat.resetActivity()
                    cat.direction = 2
                    cat.level = VillageLevel.LevelId.TREE
                    val catScript = CatWanderScript(cat)
                    catScript.scheduleIdleAction()
                    cat.runScript(catScript)
                    // The check runs right after runScript. If the cat's activity is still not
                    // "cat_play_grandma" at that point, it throws IllegalStateException.
                    if (!cat.isActivityActive("cat_play_grandma")) {
                        throw IllegalStateException("cat is not allowed to play")
                    }
                }
                val grandmaPart = HumanPartScript(interaction.GrandmaPart())
                grandmaPart.setInteractionName(interaction.playName)
                grandmaPart.flagMask = flags.toInt()
                grandma.runScript3(grandmaPart)
            }
        }
    }

    /**
     * The cat is put on the bench level facing 2 and placed on that level by its wander script.
     * Grandma then starts knitting with the same flags.
     */
    private fun startClew(flags: UInt) {
        grandma.loadAsync {
            cat.loadAsync {
                grandma.resetActivityState()
                cat.resetActivityState()
                cat.direction = 2
                cat.level = VillageLevel.LevelId.BENCH
                val script = CatWanderScript(cat)
                script.flagMask = flags.toInt()
                script.placeCatOnLevel()
                cat.runScript(script)
                grandma.runKnitActivity(flags.toInt())
            }
        }
    }

    /**
     * Both cats are loaded and reset, but only the first cat gets a script, with a fight
     * requested. It starts on the above-road level with a random facing at a random position
     * there.
     */
    private fun startCatFight(flags: UInt) {
        cat.loadAsync {
            cat2.loadAsync {
                cat.resetActivityState()
                cat2.resetActivityState()
                cat.level = VillageLevel.LevelId.ABOVE_ROAD
                cat.direction = if (Random.nextBoolean()) 1 else 2
                cat.worldX = RandomUtils.randomIn(cat.findRandomPosition())
                val script = CatWanderScript(cat)
                script.requestCatFight()
                script.flagMask = flags.toInt()
                cat.runScript(script)
            }
        }
    }

    /**
     * Unlike the entries around it, this one does not wait for a load: the cat runs its wander
     * with the roof action nested inside right away.
     */
    private fun startCatRoof(flags: UInt) {
        val script: ArenaScript = CatWanderScript(cat)
        script.flagMask = flags.toInt()
        val action: ArenaScript = CatRoofLife()
        action.flagMask = flags.toInt()
        script.runScript(action)
        cat.runScript(script)
    }

    /**
     * Bit 1 of flags chooses the branch. For example, 1u and 3u spawn the dog into the
     * interaction, while 0u and 2u keep the dog idle in place. Both branches use the same activity
     * string as startSugar.
     */
    private fun startSausage(flags: UInt) {
        grandpa.loadAsync {
            dog.loadAsync {
                grandpa.resetActivityState()
                dog.resetActivityState()
                dog.level = VillageLevel.LevelId.ABOVE_ROAD
                val interaction: FeedDogActivity = DogSausageInteraction(grandpa, dog)
                interaction.prepare()
                val activity = "dog_eats_sausage"
                grandpa.activity = activity
                grandpa.handItem = interaction
                if ((flags and 1u) != 0u) {
                    dog.pose = AnimalPose.STAND
                    dog.activity = activity
                    dog.prepareSpawn()
                    val script: ArenaScript = DogRoam()
                    script.runScript(HumanPartScript(interaction.DogPart()))
                    // After the dog's part, the dog waits on WaitForActorTask for the activity,
                    // and its callback clears the dog's activity.
                    script.runScript(WaitForActorTask(flags.toInt(), this, activity)) { dog.resetActivity() }
                    dog.runScript(script)
                } else {
                    dog.pose = AnimalPose.STAND
                    // Non-spawn path: the dog faces opposite to the interaction's side, on
                    // grandpa's level. Its onFinish check throws IllegalStateException if its
                    // activity is no longer "dog_eats_sausage" when its script ends.
                    dog.direction = Direction.opposite(interaction.side)
                    dog.level = grandpa.level
                    val script = DogRoam(dog)
                    script.goIdle()
                    script.setOnFinish { check(dog.isActivityActive(activity)) }
                    dog.runScript(script)
                }
                val grandpaScript: ArenaScript = GrandpaWander()
                grandpaScript.actor = grandpa
                val grandpaPart: ArenaScript = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.flagMask = flags.toInt()
                grandpaScript.runScript(grandpaPart)
                // The callback clears grandpa's activity, which was set above before either
                // branch.
                grandpa.runScript(grandpaScript) { grandpa.resetActivity() }
            }
        }
    }

    /**
     * The dog is put on the above-road level and faces away from the interaction's side. The
     * branch then either spawns it into the stick game or sits it at a set offset.
     */
    private fun startDogPlay(flags: UInt) {
        grandpa.loadAsync {
            dog.loadAsync {
                grandpa.resetActivityState()
                dog.resetActivityState()
                val dogActor: ArenaActor = dog
                val track = VillageLevel.LevelId.ABOVE_ROAD
                dogActor.level = track
                val interaction = PlayStickInteraction(grandpa, dog)
                interaction.prepare()
                val activity = "play_dog_stick"
                grandpa.activity = activity
                grandpa.handItem = interaction
                dog.direction = Direction.opposite(interaction.side)
                if ((flags and 1u) != 0u) {
                    dog.activity = activity
                    dog.prepareSpawn()
                    val script: ArenaScript = DogRoam()
                    script.flagMask = flags.toInt()
                    script.runScript(HumanPartScript(interaction.DogPart()))
                    script.runScript(WaitForActorTask(flags.toInt(), this, activity))
                    dog.runScript(script)
                } else {
                    dog.level = track
                    dog.direction = interaction.side
                    // Non-spawn path: the dog turns to face the side itself and sits 200 units
                    // from the interaction's base x, toward that side. For example, a base x of
                    // 1000 with a positive sign places it at 1200.
                    dog.worldX = interaction.baseX + Direction.sign(interaction.side) * 200f
                    val script = DogRoam(dog)
                    script.playPose(AnimalPose.SIT)
                    script.setOnFinish { check(dog.isActivityActive(activity)) }
                    dog.runScript(script)
                }
                // The stick skeleton is made after the dog's script is set up and before grandpa's
                // part starts.
                interaction.spawnSkeleton()
                val grandpaScript: ArenaScript = GrandpaWander()
                grandpaScript.actor = grandpa
                val grandpaPart: ArenaScript = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.flagMask = flags.toInt()
                grandpaScript.runScript(grandpaPart)
                grandpa.runScript(grandpaScript) { grandpa.resetActivity() }
            }
        }
    }

    /**
     * The same flow as startSausage, but with DogSausageActivity. In the non-spawn path the dog
     * keeps its current level and position.
     */
    private fun startSugar(flags: UInt) {
        grandpa.loadAsync {
            dog.loadAsync {
                grandpa.resetActivityState()
                dog.resetActivityState()
                dog.level = VillageLevel.LevelId.ABOVE_ROAD
                val interaction: FeedDogActivity = DogSausageActivity(grandpa, dog)
                interaction.prepare()
                val activity = "dog_eats_sausage"
                grandpa.activity = activity
                grandpa.handItem = interaction
                dog.direction = Direction.opposite(interaction.side)
                if ((flags and 1u) != 0u) {
                    dog.prepareSpawn()
                    dog.activity = activity
                    val script = DogRoam()
                    script.runScript(HumanPartScript(interaction.DogPart()))
                    script.runScript(WaitForActorTask(flags.toInt(), this, activity))
                    dog.runScript(script)
                } else {
                    val script = DogRoam(dog)
                    script.goIdle()
                    script.setOnFinish { check(dog.isActivityActive(activity)) }
                    dog.runScript(script)
                }
                val grandpaScript: ArenaScript = GrandpaWander()
                grandpaScript.actor = grandpa
                val grandpaPart: ArenaScript = HumanPartScript(interaction.GrandpaPart())
                grandpaPart.flagMask = flags.toInt()
                grandpaScript.runScript(grandpaPart)
                grandpa.runScript(grandpaScript) { grandpa.resetActivity() }
            }
        }
    }

    /**
     * Each actor is added to the container, to the actors list and to its lateinit field, so reset
     * and dispose reach it through the list. The chicken flock is kept out of the list and is
     * handled by name in the other passes.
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
        // The second cat gets its own name and the secondary flag, which separates it from the
        // first Cat instance.
        val cat2 = Cat(this)
        cat2.name = "cat2"
        cat2.secondary = true
        container.addChild(cat2)
        actors.add(cat2)
        this.cat2 = cat2
    }

    private fun onDebugAttach() {}

    /**
     * Resetting pauses the chickens rather than disposing them; startActors later calls
     * refreshState on them.
     */
    private fun resetActors() {
        chickenFlock.pause()
        for (actor in actors) {
            actor.resetActivityState()
        }
    }

    /**
     * Disposal skips actors that are already disposed, so calling it twice in a row does not
     * dispose any actor twice. The list is then emptied for the next createActors.
     */
    private fun disposeActors() {
        chickenFlock.dispose()
        for (actor in actors) {
            if (!actor.isDisposed) {
                actor.dispose()
            }
        }
        actors.clear()
    }

    /**
     * A null spine or an already disposed one is skipped, which lets onDispose call this on every
     * spine field without checks of its own.
     */
    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    /**
     * Each actor starts its default routine only when actors are not frozen and neither the test
     * nor the demo mode is on. In those cases the actors stay idle until a special event drives
     * them.
     */
    private fun startActors() {
        if (!CoreConfig.getFreezeProperty().value && !CoreConfig.isTestMode && !CoreConfig.isDemoMode) {
            chickenFlock.refreshState()
            grandpa.startWandering()
            grandma.runIdleScript(0)
            dog.startRoam()
            cat.playTouchScript()
            cow.startWander()
            horse.scheduleGrazeScript()
            tractor.restartIdleScript()
            ufo.replayScript()
        }
    }

    /**
     * Only a full context change or a day (and so season) change refreshes the chickens. Any event
     * that is not a DeltaEvent carrying a LandscapeContextDelta throws ClassCastException.
     */
    fun handleClick(e: Event?) {
        // Day and full changes pass this check; any other context change returns before touching
        // the chickens.
        val delta = (e as DeltaEvent).delta as ContextDelta
        if (!delta.allChanged && !delta.dayChanged) {
            return
        }
        chickenFlock.updateWander()
    }

    /** A sky (wind) change sways the tree again (SkyChangeHandler). */
    fun onSkyChange(e: Event?) = applyTreeByIntensity(e)

    /**
     * Sways the tree by wind speed and chooses the wind spine's seasonal animation. Intensity
     * grows with the square of the speed and is clamped to 0..1. The tree's track 1 gets the
     * intensity as alpha, with the sign opposite to the wind's sign.
     */
    private fun applyTreeByIntensity(e: Event?) {
        val signum = Math.signum(landscape.context.windSpeed)
        val abs = Math.abs(landscape.context.windSpeed)
        // Example: at windSpeed 7.5, 0.6125 × 56.25 / 137.8125 gives 0.25. A speed of 15 gives
        // exactly 1, and at 20 the result of about 1.78 is clamped to 1.
        val intensity = Math.min(Math.max(0.6125f * (abs * abs) / 137.8125f, 0.0f), 1.0f)
        val state: SpineAnimationState = tree.spineObject.state
        // Nothing happens until the tree's track 1 has an entry, so the wind animation is also
        // left unchanged while that track is empty.
        val current: SpineTrackEntry? = state.getCurrent(1)
        if (current != null) {
            current.setAlpha(-signum * intensity)
            val windState = treeWindSpine?.state
            if (windState != null) {
                // Positive wind faces the wind spine 1. Zero or negative wind faces it 2.
                treeWind.direction = if (signum > 0.0f) 1 else 2
                var current1: SpineTrackEntry? = windState.getCurrent(0)
                val season = landscape.context.momentEvent.getSeasonId()
                var animation: String? = null
                // Autumn and spring have a calm animation below 0.2 and three storm levels above
                // it. For example, intensity 0.25 in autumn gives "autumn_storm_leaf". Winter has
                // no calm animation, and any other season id leaves the name null.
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
                // With no animation chosen, the current wind entry only stops looping, so it
                // finishes its cycle and is not cut off.
                if (animation == null) {
                    current1?.setLoop(false)
                } else if (currentWeatherAnimation != animation) {
                    currentWeatherAnimation = animation
                    current1 = treeWind.setAnimation(0, currentWeatherAnimation, true, false)
                }
                // Below 0.2 the wind plays at normal speed. Above that, the speed is 0.35 plus 1.2
                // times the value interpolate gives for the intensity within 0.2..1.
                current1?.timeScale = (
                    if (intensity < 0.2f) 1.0f
                    else rs.core.MathUtil.interpolate(intensity, 0.2f, 1.0f, 0f, 1f) * 1.2f + 0.35f
                )
            }
        }
    }

    /**
     * Listens to every context change and checks the sky's precipitation each time. The rain track
     * starts only when it is not already playing, so repeated changes during rain do not restart
     * it.
     */
    fun onRainCloudyChange(value: Any?) {
        if (landscape.context.weather.sky.precipitation.isRain()) {
            if (!soundController.isPlaying("rain")) {
                soundController.play(ArenaSoundController.Track("rain", null), 8000)
            }
            return
        }
        soundController.stop("rain")
    }

    /**
     * Besides removing the spine, the holder gets a new empty DisplayObject as its content, so it
     * no longer refers to the removed spine.
     */
    private fun detachSpine(obj: DisplayObject?, spine: SpineObject?) {
        val actor = obj as? Actor
        if (actor != null && !actor.isDisposed && spine != null) {
            actor.removeChild(spine)
            actor.content = DisplayObject()
        }
    }

    /**
     * The flock is added to the container before its spawn command runs, so the command starts
     * with the flock already in the scene.
     */
    private fun spawnMigratoryBirds() {
        val flock = Flock(migratoryBirdsManager)
        container.addChild(flock)
        flock.runScript(FlockSpawnCommand())
    }

    // The snowman was built within the last three days
    private fun isSnowmanRecent(): Boolean {
        // A build timestamp later than the current GMT time gives a negative difference, which
        // also counts as recent.
        return landscape.context.time.getGmt() -
            landscape.info.getTimestamp("snowman_build_timestamp") <= 259200000L
    }

    companion object {
        /**
         * Kept in the companion, so one flag is shared by every VillageArena. It is read only by
         * doStart, when deciding whether to place the snowman.
         */
        private var forceSnowman = false
        /**
         * The value is fixed when the class loads: 5000 ms (five seconds) in debug builds and
         * 300000 ms (five minutes) otherwise.
         */
        private val IDLE_TIMEOUT_MS = if (CoreConfig.isDebug) 5000L else 300000L

        fun setForceSnowman(value: Boolean) {
            forceSnowman = value
        }
    }
}

/** The test scene of the dog: it idles through its random idle actions. */
private fun Dog.runTest() {
    runScript(DogIdleRandom())
}

/** A tractor run once drives by and finishes (its AI ends the script). */
private fun TractorScript.setOnce(value: Boolean) {
    setAutoFinish(value)
}

/** The actor takes [name] as its activity when the script starts. */
private fun ArenaScript.setInteractionName(name: String) {
    // Each call adds one more start listener, so naming a script twice sets the activity twice
    // when it starts, the second name last.
    startEvent.add { arenaActor.activity = name }
}

/**
 * The depths of the village's lines by the walk levels: the path is the road, the lawn the level
 * below it, the house line the backyard the house stands on, and the far line the farthest level.
 */
class VillageLines(private val map: VillageMap) {
    fun getPathLine(): ArenaLevel = map.roadLevel

    fun getLawnLine(): ArenaLevel = map.lowerLevel

    fun getHouseLine(): ArenaLevel = map.backyard

    /**
     * If several levels share the largest offset, the first of them in the list is returned.
     */
    fun getFarLine(): ArenaLevel = map.levels.maxBy { it.offset }
}
