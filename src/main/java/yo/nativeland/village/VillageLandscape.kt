/*
 * Builds a village scene as an arena part. doInit creates a LandscapeView and puts a season part
 * under its root. Hills, firs, the village arena, balloons, birds, pond water, ground layers and
 * airplanes go into that season part, while the fence, house, garland, tree, well and pond layers
 * go into the arena itself. The wind model and the ambience sound follow the play flag, both at
 * init and in doPlayChange, and are disposed together with the seasonal action handler. Shots,
 * season changes and sky clearing are all routed through the arena's stage controller.
 */
package yo.nativeland.village

import rs.core.FloatRange
import rs.core.json.JsonUtil
import rs.core.task.CompositeTask
import rs.core.task.TaskWrapper
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.lib.mp.gl.landscape.arena.ArenaPart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.newyearTree.NewyearTreeLandscape
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SwayingPart
import yo.lib.mp.gl.landscape.parts.village.VillageAmbience
import yo.lib.mp.gl.landscape.parts.water.animated.AnimatedWaterPart
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.nativeland.village.house.VillageHouse

/**
 * The VillageArena passed to the super constructor is what the villageArena cast relies on.
 */
class VillageLandscape : ArenaPart(VillageArena()) {
    /**
     * Assigned in doInit; onInfoChanged later re-applies its visibility from the landscape's
     * custom JSON.
     */
    lateinit var foreground: SwayingPart
    private lateinit var balloons: BalloonSpawner
    private lateinit var soundController: VillageAmbience
    /**
     * Shared with VillageAmbience, which is built from it, so doInit must create the wind model
     * before the sound controller.
     */
    private lateinit var windModel: DynamicWindModel
    lateinit var house: VillageHouse
    lateinit var newYearTree: NewyearTreeLandscape
    /**
     * Created with the landscape, started first thing in doInit, disposed in doDispose, and its
     * actions are what getActions returns.
     */
    private val actionHandler = SeasonalActions(this)

    val villageArena: VillageArena
        get() = baseArena as VillageArena

    /**
     * Reads the "show_foreground" flag from the info's custom JSON and treats a missing key as
     * true.
     */
    val isForegroundVisible: Boolean
        get() = JsonUtil.getBoolean(requireInfo().customJson, "show_foreground", true)

    /**
     * Releases its own helpers first and only then lets the superclass tear down the rest.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        actionHandler.dispose()
        super.doDispose()
    }

    override fun doInit() {
        actionHandler.start()

        val view = LandscapeView(this)
        view.setParallaxRange(15f, 2f)
        // Works out to about 2.083.
        view.depthScale = 25f / 12
        view.setScale(1f)
        view.baseDistance = 1200f
        this.view = view

        val seasonPart = SeasonBookPart()
        seasonPart.setOverrideName(null)
        seasonPart.path = "season"
        view.rootPart.add(seasonPart)

        // Enabled only when isPlay is true, so a landscape that is not playing starts with its
        // wind paused.
        windModel = DynamicWindModel().also {
            it.setContext(context)
            it.setEnabled(isPlay)
        }
        //hills
        val hillsPart = HillsPart()
        hillsPart.setDistance(2000f)
        seasonPart.add(hillsPart)

        //firs
        val groundPart2 = GroundPart2("firs", 800f)
        groundPart2.setParallaxDistance(1200f)
        seasonPart.add(groundPart2)

        // The firs, water and ground layers all share this 1200 parallax distance, which matches
        // the view's base distance.
        villageArena.setParallaxDistance(1200f)
        seasonPart.add(villageArena)

        //balloons
        val balloonContainer = BalloonSpawner("balloons", "ground")
        // This is 672 scaled by the view, so a vectorScale of 2 gives a groundY of 1344.
        balloonContainer.groundY = 42 * 16 * view.vectorScale
        balloonContainer.setDistance(900f)
        seasonPart.add(balloonContainer)
        balloons = balloonContainer

        val birdsPart = BirdsPart(600f, "birds", "ground")
        birdsPart.type = "crow"
        birdsPart.setFlightHeight(125f)
        birdsPart.setDistance(850f)
        seasonPart.add(birdsPart)

        //water
        val waterContainer = PondWaterPart()
        waterContainer.setParallaxDistance(1200f)
        waterContainer.setIcePolicy(AnimatedWaterPart.IcePolicy.WINTER)
        seasonPart.add(waterContainer)

        //ground
        val groundPart = GroundPart("ground", 700f, 2000f)
        groundPart.isGroundLayer = true
        groundPart.setParallaxDistance(1200f)
        seasonPart.add(groundPart)

        val roadPart = GroundPart2("road", 700f)
        roadPart.isGroundLayer = true
        roadPart.setParallaxDistance(1200f)
        seasonPart.add(roadPart)

        val frontGroundPart = GroundPart2("ground_front", 700f)
        frontGroundPart.isGroundLayer = true
        frontGroundPart.setParallaxDistance(1200f)
        seasonPart.add(frontGroundPart)

        //fence
        val fencePart = GroundPart2("fence", BASE_WIDTH)
        villageArena.add(fencePart)

        // Added to the arena rather than the season part, so it is laid out with the fence and
        // pond layers.
        house = VillageHouse(1220f).also {
            it.setPositionX(384.75f)
            it.setPositionY(595.85f)
            villageArena.add(it)
        }

        val groundCoverPart = GroundPart2("house_ground_cover", 1220f)
        villageArena.add(groundCoverPart)

        val garlandPart = GarlandPart("garland_mc")
        garlandPart.setDistance(1220f)
        villageArena.add(garlandPart)

        newYearTree = NewyearTreeLandscape(1420f, "newyearTree", null).also {
            it.setPositionX(580f)
            it.setPositionY(680f)
            it.scale = 1.2f
            villageArena.add(it)
        }

        //well
        val wellRocksPart = GroundPart2("well_rocks", 950f)
        villageArena.add(wellRocksPart)

        // Placed at distance 960, which is 666 plus 294, and drawn as an underlay.
        val topPart = GroundPart2("pond_bottom", pondBottomX).apply { setUnderlay(true) }
        villageArena.add(topPart)

        // Placed at 1140, which is the pond bottom's 960 plus 180.
        val pondFrontGroundPart = GroundPart2("pond_top", pondTopX)
        villageArena.add(pondFrontGroundPart)

        // Added to the view root instead of the season part, and shown only when the JSON flag
        // allows it.
        foreground = SwayingPart("foreground").apply {
            density = 0.9f
            swayAmplitude = 30f
            setMinSpacing(200f)
            setMaxSpacing(600f)

            imagePath = "landscape/foreground/burdocks2"
            setParallaxDistance(2000f)
            setOverrideName(null)
            isVisible = isForegroundVisible
            view.rootPart.add(this)
        }

        AirplaneSpawner().apply {
            yRange = FloatRange(500f, 628f)
            distanceRange = FloatRange(1200f, 2000f)
            seasonPart.add(this)
        }

        // Created last, because it needs the wind model and the play flag that were set above.
        soundController = VillageAmbience(context, windModel).also {
            it.setSoundEnabled(isPlay)
            it.start()
        }
    }

    override fun doPlayChange(value: Boolean) {
        windModel.setEnabled(value)
        soundController.setSoundEnabled(value)
    }

    override fun onActivate() {
        super.onActivate()
        villageArena.stageController.clearSkyLayer()
    }

    /**
     * Builds the projection from the attached view's size. For example, a vectorScale of 1 and a
     * width of 1000 give a pivot of -130, an offset of 500 and an origin of 760.
     */
    override fun onAttached() {
        val view = this.view
        val projection = Projection2()
        projection.setPivot(-130f * view.vectorScale)
        projection.setOffset(view.width / 2)
        projection.setOriginX(760 * view.vectorScale)
        projection.setFocalLength(570f)
        projection.setFixedScale(800f)
        view.projector = projection
    }

    /**
     * With no UI load task in the context, nothing is added to the parent.
     */
    override fun addPreloadTasks(parent: CompositeTask) {
        val task = context.uiLoadTask
        if (task != null) {
            val wrapTask = TaskWrapper(task)
            // The UI atlas task is added to the parent only once the wrapped task has finished,
            // and it is kept as stage2.
            wrapTask.onFinishCallbackFun = finish@{
                // If the UI task failed, the UI atlas is not loaded.
                if (!task.isSuccess) return@finish

                TextureAtlasLoadTask(renderer, dirUrl + "/ui", 2).also {
                    parent.add(it)
                    stage2 = it
                }
            }
            parent.add(wrapTask)
        }
    }

    /**
     * The caller's callback runs when the stage controller reports that the capture is complete.
     */
    override fun takeShot(shotId: String, callback: () -> Unit) {
        villageArena.stageController.captureShot(shotId) { callback() }
    }

    /**
     * Only the foreground's visibility reacts to info changes; the delta itself is not inspected.
     */
    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        foreground.isVisible = isForegroundVisible
    }

    override fun onTrackEvent(trackId: String) {
        villageArena.stageController.applySeason(trackId)
    }

    override fun getActions() = actionHandler.actions

    companion object {
        /**
         * Used as the fence distance and exposed through baseWidth.
         */
        private const val BASE_WIDTH = 1700f
        private const val pondBottomX = 666f + 294f
        private const val pondTopX = pondBottomX + 180f
        private const val horizonY = 580f

        /** The depth of the village's near edge: the river runs 200 in front of it, at the base distance 1200. */
        const val baseZ = 1400f

        val baseWidth: Float
            get() = BASE_WIDTH
    }
}
