/*
 * Builds and runs a railway-station scene. doInit creates a LandscapeView with a fixed perspective
 * projection, hangs a SeasonBookPart under its root, and fills it with the street and its houses,
 * birds, airplanes, balloons, seasonal decor, ground layers, trains, wind turbines, river and
 * mountains. A DynamicWindModel and a StationSoundController follow the play state through
 * doPlayChange, and doDispose releases both before the base class. takeShot and onTrackEvent clear
 * the street and repopulate it through its men controller; takeShot also sends off a train. The
 * lateinit fields are set only in doInit, so every other method needs doInit to have run first.
 */
package yo.nativeland.station




import yo.nativeland.classic.EggHuntLandscape
import yo.nativeland.valley.MountainRange
import yo.nativeland.valley.WindWheel
import rs.core.FloatRange
import rs.lib.mp.gl.core.Projection2
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.newyearTree.NewyearTreeLandscape
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.sound.station.StationSoundController
import yo.nativeland.shared.town.street.RandomStreet

class StationLandscape : Landscape() {
    lateinit var streetLife: StationStreet
    lateinit var houseLine: StationParts
    lateinit var balloonPart: BalloonSpawner
    /**
     * Kept nullable so doDispose can release it once and drop the reference.
     */
    private var soundController: yo.lib.sound.station.StationSoundController? = null
    lateinit var windModel: DynamicWindModel
    lateinit var trainsPart: TrainSpawner

    override fun doDispose() {
        windModel.dispose()
        // Nulling after dispose means a second doDispose call skips the controller instead of
        // disposing it twice.
        soundController?.let {
            it.dispose()
            soundController = null
        }
        // The scene's own resources are released before the base class tears down the rest.
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        // The scene's 1.79 aspect ratio has no setting on the view: its art sets the size.
        landscapeView.setOffset(30f, 10f)

        landscapeView.setParallaxScale(1f)
        landscapeView.setDistance(700f)

        setView(landscapeView)

        val projection = Projection2()
        projection.setPerspective(2083.7083f, 1415.4166f, 2099.8333f, 1393.9166f)
        val unitsPerMeter = landscapeView.getVectorScale()
        // Zoom follows the view's vector scale, so a vector scale of 2 gives a zoom of about
        // 14.47.
        projection.zoom = unitsPerMeter * 7.2352943f
        projection.setFixedScale(1361.6666f)
        // With scaling off, the fixed scale set just above is what the projection uses.
        projection.setScaleEnabled(false)
        landscapeView.setProjector(projection)

        val seasonBook = SeasonBookPart()
        seasonBook.setNativeLandscape(this, 2)
        landscapeView.rootPart.add(seasonBook)

        val windController = DynamicWindModel()
        windController.setContext(context)
        // Wind runs only while the landscape plays; doPlayChange keeps it in step later.
        windController.setEnabled(isPlay)
        windModel = windController

        val streetPart = StationStreet("streetLife").also { streetLife = it }
        // This requires StationStreet to expose at least one street when it is constructed. The
        // first one must be a RandomStreet, or the cast throws.
        houseLine = StationParts(streetPart, streetPart.streetList[0] as RandomStreet).also { streetPart.add(it) }
        // The street, ground layers and trains all share distance 700, the same as the view.
        streetPart.setDistance(700f)
        seasonBook.add(streetPart)

        val birds = BirdsPart(300f, "birds", "streetLife")
        birds.setDistance(Float.NaN)
        birds.type = "crow"
        seasonBook.add(birds)
        birds.offsetX = 150f

        val airplaneSpawner = AirplaneSpawner()
        airplaneSpawner.yRange = FloatRange(0f, 480f)
        airplaneSpawner.distanceRange = FloatRange(500f, 2500f)
        seasonBook.add(airplaneSpawner)

        val balloonSpawner = BalloonSpawner("balloons", "streetLife")
        balloonSpawner.spawnSize = FloatRange(350f, 1200f)
        // The offset grows with vector scale: a scale of 2 gives a scroll offset of 980.
        balloonSpawner.setScrollOffset(landscapeView.getVectorScale() * 490f)
        seasonBook.add(balloonSpawner)
        balloonPart = balloonSpawner

        val newyearTree = NewyearTreeLandscape(169f, "newyearTree", null)
        newyearTree.worldX = 625f
        newyearTree.worldY = 1155.1f
        newyearTree.scale = 2f
        // The tree and snowman sit at nearby world positions on the street part, so they move with
        // the street layer.
        streetPart.add(newyearTree)

        val snowman = SnowmanPart("snowman")
        snowman.worldX = 709f
        snowman.worldY = 1161.1f
        snowman.setDistance(169f)
        snowman.scale = landscapeView.getVectorScale() * 0.6f
        streetPart.add(snowman)

        streetPart.add(StationHalloweenDecor())

        // Checked once at init, so enabling egg hunt later does not add the part to this scene.
        if (context.eggHuntModel.isEnabled) {
            streetPart.add(EggHuntLandscape())
        }

        val groundBack = GroundPart2("ground", 10f)
        groundBack.setDistance(700f)
        groundBack.useWinter = true
        seasonBook.add(groundBack)

        val tunnelBack2 = GroundPart2("tunnelFront", 10f)
        tunnelBack2.setDistance(700f)
        tunnelBack2.useWinter = true
        seasonBook.add(tunnelBack2)

        val asphalt = GroundPart2("asphalt", 170f)
        asphalt.setDistance(700f)
        seasonBook.add(asphalt)

        val rails = GroundPart2("rails", 10f)
        rails.setDistance(700f)
        seasonBook.add(rails)

        val tunnelBack = GroundPart2("tunnelBack", 10f)
        tunnelBack.setDistance(700f)
        seasonBook.add(tunnelBack)

        val tunnelPeople = GroundPart2("tunnelPeople", 10f)
        tunnelPeople.setDistance(700f)
        seasonBook.add(tunnelPeople)

        trainsPart = TrainSpawner().also { spawner ->
            spawner.setDistance(700f)
            seasonBook.add(spawner)
        }

        // Both turbines are WindWheel parts at distance 1000, farther back than the street layers.
        val windTurbineBig = WindWheel("windTurbineBig", 1500f)
        windTurbineBig.setDistance(1000f)
        seasonBook.add(windTurbineBig)

        val windTurbineSmall = WindWheel("windTurbineSmall", 2000f)
        windTurbineSmall.setDistance(1000f)
        seasonBook.add(windTurbineSmall)

        // River valley and river sit farthest back, at distance 2000, and switch to winter art
        // like the front ground.
        val riverValley = GroundPart2("riverValley", 1000f)
        riverValley.setDistance(2000f)
        riverValley.useWinter = true
        seasonBook.add(riverValley)

        val river = GroundPart2("river", 2000f)
        river.setDistance(2000f)
        river.useWinter = true
        seasonBook.add(river)

        seasonBook.add(MountainRange())

        // Created last, once windModel exists, and handed the same wind model so the sound and the
        // turbines share one wind state.
        soundController = yo.lib.sound.station.StationSoundController(context, windModel).apply {
            setPlay(isPlay)
            start()
        }
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setEnabled(play)
        // The safe call skips the sound when the controller has already been disposed.
        soundController?.setPlay(play)
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        streetLife.removeAllActors()
        // checkNotNull throws IllegalStateException if the street has no men controller at this
        // point.
        val controller = checkNotNull(streetLife.menController)
        // Both takeShot and onTrackEvent apply the same hour override before populating, so the
        // repopulated crowd does not depend on the current hour.
        controller.density.setHourOverride(1f)
        controller.populate()
        // Only shots add a departing train; track events just reset the people.
        trainsPart.spawnDepartingTrain()
        // Called synchronously, after the street is refilled and the train is spawned.
        callback()
    }

    override fun onTrackEvent(trackId: String) {
        streetLife.removeAllActors()
        val controller = checkNotNull(streetLife.menController)
        controller.density.setHourOverride(1f)
        controller.populate()
    }

    companion object
}
