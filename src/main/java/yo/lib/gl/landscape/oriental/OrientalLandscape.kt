/*
 * Builds an oriental scene: doInit creates a LandscapeView with a fixed near distance, parallax
 * scale and horizon polyline, then adds every scenery, animal, vehicle spawner and seasonal part
 * under one SeasonBookPart placed on the view's root part. A DynamicWindModel and a
 * LandscapeSoundController are created in doInit, and the sound controller is handed that same
 * wind model. Both start enabled only if the landscape is already playing, and doPlayChange keeps
 * them in step with play afterwards. Because both are lateinit, doPlayChange and doDispose rely on
 * doInit having run first.
 */
package yo.lib.gl.landscape.oriental

import rs.core.FloatRange
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.core.HorizonLine
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinPart
import yo.lib.mp.gl.landscape.parts.horse.HorseState
import yo.lib.mp.gl.landscape.parts.horse.WalkingHorsesPart
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.nativeland.oriental.AnimatedWaterPart
import yo.nativeland.oriental.EggHuntLandscape
import yo.nativeland.oriental.LandscapeSoundController
import yo.nativeland.oriental.StoneLandscape
import yo.nativeland.oriental.house.House
import yo.nativeland.oriental.mountains.MountainRange
import yo.nativeland.oriental.pine.PineLandscape

class OrientalLandscape: Landscape() {
    /**
     * Public and lateinit; it is assigned only in doInit, so reading it before init throws.
     */
    lateinit var pine: PineLandscape
    /**
     * Readable from outside but written only in doInit, before the sound controller that depends
     * on it is built.
     */
    lateinit var windModel: DynamicWindModel
        private set
    private lateinit var soundController: LandscapeSoundController

    override fun doInit() {
        val view = LandscapeView(this)
        view.setNearDistance(200f)
        view.setParallaxScale(1f)
        setView(view)
        // Nine points in increasing x from 0 to 960, with y between 680 and 760, passed as-is to
        // HorizonLine.
        val horizon = arrayOf(Point2(0f, 745f), Point2(105f, 745f), Point2(230f, 680f), Point2(320f, 680f),
                Point2(480f, 760f), Point2(630f, 730f), Point2(710f, 740f), Point2(770f, 690f),
                Point2(960f, 726f))
        view.setHorizonLine(HorizonLine(horizon))
        val seasonBook = SeasonBookPart()
        seasonBook.setNativeLandscape(this, 2)
        view.rootPart.add(seasonBook)

        val wind = DynamicWindModel()
        wind.setContext(context)
        // Takes the current play state once; later changes arrive through doPlayChange.
        wind.setEnabled(isPlay)
        this.windModel = wind

        seasonBook.add(StoneLandscape())
        seasonBook.add(MountainRange())

        val house = House()
        house.setDistance(400f)
        seasonBook.add(house)

        val gateLeft = GroundPart2("gate_mc", 800f)
        seasonBook.add(gateLeft)

        pine = PineLandscape()
        pine.setDistance(400f)
        seasonBook.add(pine)

        val farForest = GroundPart2("farForest_mc", 800f)
        farForest.setDistance(600f)
        // useWinter is set on the far forests, far field and center ground only; the near pieces
        // below (trees, pagoda, bridge, stones) keep the default.
        farForest.useWinter = true
        seasonBook.add(farForest)

        val farLeftForest = GroundPart2("farLeftForest_mc", 800f)
        farLeftForest.setDistance(600f)
        farLeftForest.useWinter = true
        seasonBook.add(farLeftForest)

        val farField = GroundPart2("farField_mc", 800f)
        farField.setDistance(600f)
        farField.useWinter = true
        seasonBook.add(farField)

        val farRightForest = GroundPart2("farRightForest_mc", 800f)
        farRightForest.setDistance(600f)
        farRightForest.useWinter = true
        seasonBook.add(farRightForest)

        val centerGround = GroundPart2("centerGround_mc", 600f)
        centerGround.setDistance(600f)
        centerGround.useWinter = true
        seasonBook.add(centerGround)

        val smallTrees = GroundPart2("smallTrees_mc", 600f)
        smallTrees.setDistance(400f)
        seasonBook.add(smallTrees)

        val pagoda = GroundPart2("pagoda_mc", 600f)
        pagoda.setDistance(400f)
        seasonBook.add(pagoda)

        val bridgeReflection = GroundPart2("bridgeReflection_mc", 400f)
        bridgeReflection.setDistance(400f)
        seasonBook.add(bridgeReflection)

        val leftWaterStones = GroundPart2("leftWaterStones_mc", 400f)
        leftWaterStones.setDistance(400f)
        seasonBook.add(leftWaterStones)

        val rightWaterStones = GroundPart2("rightWaterStones_mc", 400f)
        rightWaterStones.setDistance(400f)
        seasonBook.add(rightWaterStones)

        val piles = GroundPart2("piles_mc", 400f)
        piles.setDistance(400f)
        seasonBook.add(piles)

        val bridge = GroundPart2("bridge_mc", 400f)
        bridge.setDistance(400f)
        seasonBook.add(bridge)

        val animatedWater = AnimatedWaterPart()
        animatedWater.setDistance(400f)
        seasonBook.add(animatedWater)

        // The only GroundPart here; it takes two numbers where GroundPart2 takes one, and it is
        // the only part with snowEnabled switched on.
        val rightGround = GroundPart("rightGround_mc", 400f, 600f)
        rightGround.setDistance(400f)
        rightGround.snowEnabled = true
        seasonBook.add(rightGround)

        // The same "bridge_mc" name used by the bridge part is passed here and again to the
        // walking horse.
        val birds = BirdsPart(300f, "birds_mc", "bridge_mc")
        birds.setDistance(600f)
        seasonBook.add(birds)
        birds.offsetX = 150f

        val airplanes = AirplaneSpawner()
        airplanes.yRange = FloatRange(400f, 700f)
        airplanes.distanceRange = FloatRange(1000f, 2500f)
        seasonBook.add(airplanes)

        val balloons = BalloonSpawner("balloons", "farForest_mc")
        // The 825 offset is scaled by the view's pixel ratio, e.g. a ratio of 2 gives 1650.
        balloons.setScrollOffset(825 * view.getPixelRatio())
        seasonBook.add(balloons)

        // Added unconditionally at world position (940, 826) with 0.9 scale.
        val snowman = SnowmanPart("snowman")
        snowman.worldX = 940f
        snowman.worldY = 826f
        snowman.scale = 0.9f
        snowman.setDistance(600f)

        seasonBook.add(snowman)

        this.addHorse(seasonBook)

        val pumpkin = PumpkinPart(260f)
        pumpkin.worldX = 920f
        pumpkin.worldY = 930f
        pumpkin.scaleJitter = 0.1f
        pumpkin.baseScale = 1f
        seasonBook.add(pumpkin)

        // Checked once at init, so enabling the egg hunt later does not add this part to an
        // existing landscape.
        if (context.eggHuntModel.isEnabled) {
            val eggHuntLandscape = EggHuntLandscape()
            seasonBook.add(eggHuntLandscape)
        }

        // Must come after windModel is assigned, since the controller is built with it.
        this.soundController = LandscapeSoundController(context, this.windModel)
        this.soundController.setEnabled(this.isPlay)
        this.soundController.start()
    }

    override fun doDispose() {
        // Wind is disposed and sound stopped before the base class tears down the rest.
        this.windModel.dispose()
        this.soundController.stop()
        super.doDispose()
    }

    override fun doPlayChange(play: Boolean) {
        this.windModel.setEnabled(play)
        this.soundController.setEnabled(play)
    }

    /**
     * Adds one walking horse with a single enabled, non-reversed area spanning x 0 to 500 at y
     * 825, drawn at 1.2 scale and distance 600.
     */
    private fun addHorse(seasonBook: LandscapePart) {
        val horse = WalkingHorsesPart("horse_mc", "bridge_mc")
        val list = ArrayList<HorseState>()
        val state = HorseState()
        state.enabled = true
        state.reversed = false
        state.leftBorder = 0f
        state.rightBorder = 500f
        state.y = 825f
        list.add(state)
        horse.areas = list
        horse.setDistance(600f)
        horse.horseScale = 1.2f
        seasonBook.add(horse)
    }

    companion object {
    }
}
