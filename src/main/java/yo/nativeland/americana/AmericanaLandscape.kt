/*
 * Builds an American-town landscape. doInit creates the view and its ScaledViewHeight projection,
 * stacks the background layers, house lines, ground strips and a street-life layer under one
 * SeasonBookPart, and then starts the wind model and sound controller. doPlayChange switches those
 * two on and off, and doDispose releases them and the projection. takeShot and onTrackEvent first
 * clear the street's actors and then refill it with a fixed set of vehicles, people and animals.
 * takeShot sets them out mostly unstarted and then calls its callback, while onTrackEvent starts
 * every vehicle. Both need doInit to have run first, because they read the lateinit streetLife and
 * the view's scale.
 */
package yo.nativeland.americana

import rs.core.AngleUtil
import rs.core.FloatRange
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.newyearTree.NewyearTreeLandscape
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.nativeland.americana.firstLine.FirstLineLayer
import yo.nativeland.americana.secondLine.SecondLineBlock
import yo.nativeland.americana.street.AmericanaStreetLife
import yo.nativeland.shared.town.bike.Bike
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.car.FordCrownCar
import yo.nativeland.shared.town.car.Mustang
import yo.nativeland.shared.town.car.Pobeda
import yo.nativeland.shared.town.car.SchoolBus
import yo.nativeland.shared.town.car.TaxiCar
import yo.nativeland.shared.town.cat.Cat
import yo.nativeland.shared.town.cat.CatBody
import yo.nativeland.shared.town.dog.Dog
import yo.nativeland.shared.town.man.Gentleman
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManFactory
import yo.nativeland.shared.town.motorbike.HarleyMotorbike
import yo.nativeland.shared.town.motorbike.Motorbike
import yo.nativeland.shared.town.street.MotorbikeStreet
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLocation

/**
 * Every lateinit field below is assigned only inside doInit, so reading one earlier throws
 * UninitializedPropertyAccessException.
 */
class AmericanaLandscape : Landscape() {
    lateinit var balloonsPart: BalloonSpawner
    /**
     * houseLine1 is built from streetLife and one of its streets, so doInit can create it only
     * after streetLife.
     */
    lateinit var houseLine1: FirstLineLayer
    lateinit var houseLine2: SecondLineBlock
    lateinit var streetLife: AmericanaStreetLife
    /**
     * The same wind model goes to SoundController's constructor, is toggled by doPlayChange and is
     * disposed in doDispose.
     */
    private lateinit var windModel: DynamicWindModel
    private lateinit var soundController: SoundController

    override fun doInit() {
        val view = LandscapeView(this)
        // The same factor 1.7916666 scales every pixel constant passed to the projection, so 760
        // becomes about 1361.7.
        view.setScale(1.7916666f)
        view.setOffset(40f, 20f)
        view.zoom = 1f
        // The ground line's depth (220) has no setting on the view: ScaledViewHeight projects from it.
        this.view = view

        // The constructor subscribes the projection to renderer resizes; doDispose reaches it
        // again through view.requireProjector to unsubscribe.
        val projection = ScaledViewHeight(view)
        // Each perspective value is an unscaled number times the view scale, so 1051 becomes about
        // 1883.0.
        projection.setPerspective(1051 * 1.7916666f, 1097 * 1.7916666f, 1200 * 1.7916666f, 775 * 1.7916666f)
        projection.setFixedScale(760 * 1.7916666f)
        projection.zoom = 7.108871f
        projection.setScaleEnabled(false)
        view.setProjector(projection)

        val seasonBook = SeasonBookPart()
        seasonBook.setNativeLandscape(this, 2)
        view.rootPart.add(seasonBook)
        windModel = DynamicWindModel()
        windModel.setContext(this.context)
        // The wind model starts enabled only if the landscape is already playing; after that,
        // doPlayChange keeps it in step.
        windModel.setEnabled(isPlay)

        // Layers are added to the season book in this order, and their distances fall from 700
        // through 500 and 275 to 220.
        seasonBook.add(MountainsPart())
        seasonBook.add(OzerkiLights().apply { setDistance(700f) })
        seasonBook.add(TreeLine().apply { setDistance(500f) })
        seasonBook.add(WaterPump())
        seasonBook.add(WaterTower())
        seasonBook.add(AirplaneSpawner().apply {
            // Airplanes spawn with y in 0–350 and distance in 500–2500.
            yRange = FloatRange(0f, 350f); distanceRange = FloatRange(500f, 2500f)
        })
        val balloonsPart =
            BalloonSpawner("balloons", "trees").apply { spawnSize = FloatRange(350f, 1200f); setScrollOffset(view.scale * 365f) }
        this.balloonsPart = balloonsPart
        seasonBook.add(balloonsPart)
        val houseLine2 = SecondLineBlock("secondLine")
        this.houseLine2 = houseLine2
        seasonBook.add(houseLine2.apply { setDistance(275f) })

        // This ground strip is a child of houseLine2, not of the season book.
        houseLine2.add(GroundPart("ground2", 250f, 280f).apply { snowEnabled = true })
        // ground1 uses distance 220, the same as streetLife and the base depth that
        // ScaledViewHeight projects from.
        seasonBook.add(GroundPart("ground1", 150f, 250f).apply { snowEnabled = true; setDistance(220f) })

        val streetLife = AmericanaStreetLife("streetLife")
        streetLife.setDistance(220f)
        seasonBook.add(streetLife)
        this.streetLife = streetLife
        // streetLife must exist first, and streetObjects[1] must be a RandomStreet or the cast throws.
        val houseLine1 = FirstLineLayer(this.streetLife, streetLife.streetObjects[1] as RandomStreet)
        this.houseLine1 = houseLine1
        streetLife.add(this.houseLine1)
        val birds = BirdsPart(300f, "birds", "secondLine").apply {
            setDistance(Float.NaN)
            type = "crow"
        }
        seasonBook.add(birds)
        birds.offsetX = 150f
        // The holiday props are children of streetLife and are placed by world coordinates; the
        // snowman's scale comes to about 1.075.
        streetLife.add(NewyearTreeLandscape(220f, "newyearTree", "shadow").apply {
            worldX = 578f
            worldY = 1135f
            scale = 2f
        })
        streetLife.add(SnowmanPart("snowman", "shadow").apply {
            scale = view.scale * 0.6f
            this.worldX = 450f
            this.worldY = 1130f
            setDistance(244f)
        })
        streetLife.add(AmericanaHalloween())

        // The egg-hunt part is added only if the egg-hunt model is enabled when doInit runs;
        // nothing here adds it later.
        if (context.eggHuntModel.isEnabled) {
            seasonBook.add(AmericanaEggHunt())
        }
        // Sound is set up last, once windModel exists, and setPlay runs before start so sound
        // begins paused when the landscape is not playing.
        soundController = SoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    /**
     * Play changes go to the same two objects that doInit enabled from isPlay.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setEnabled(play)
        soundController.setPlay(play)
    }

    /**
     * The controllers and the projection created in doInit are released before the base class
     * disposes.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        // The projector is the ScaledViewHeight set in doInit, and disposing it unsubscribes its
        // resize listener.
        view.requireProjector().dispose()
        super.doDispose()
    }

    /**
     * Every x position here is an unscaled value times view.scale, so the bus at 180 lands at
     * about 322.5.
     */
    override fun takeShot(shotId: String, callback: () -> Unit) {
        val streetLife = streetLife
        // Clearing all actors first means repeated shots do not pile up actors; populate gets 15
        // here and 10 in onTrackEvent.
        streetLife.removeAllActors()
        streetLife.menController.populate(15)

        // Each helper builds its own StreetLocation. The bus and taxi use lanes[1], and the other
        // cars use lanes[0], so lanes needs at least two entries.
        fun createTruck() {
            // streets[0] must be a StreetWithLanes with lanes; checkNotNull throws IllegalStateException
            // if lanes is null.
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[1]
            val scale = view.scale
            location.x = 180 * scale

            val view3 = SchoolBus(streetLife)
            view3.placeAt(location)
        }

        fun createVolgaCar() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[0]
            val scale = view.scale
            location.x = 520 * scale

            val view = Pobeda(streetLife)
            view.colorLayer1Index = 5733283
            view.placeAt(location)
        }

        fun createPoliceCar() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[0]
            val scale = view.scale
            location.x = 900 * scale

            val view = FordCrownCar(streetLife)
            view.police = true
            view.placeAt(location)
            // Of the shot's cars, only the police car gets the renderer ticker and isPlay set
            // before its beacon is switched on.
            view.ticker = context.renderer.ticker
            view.isPlay = true
            view.setBeaconOn(true)
        }

        fun createTaxiCar() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[1]
            val scale = view.scale
            location.x = 1090 * scale

            val view2 = TaxiCar(streetLife)
            view2.lightsOn = false
            view2.colorLayer1Index = 13727899
            view2.placeAt(location)
        }

        fun createMustang() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[0]
            val scale = view.scale
            location.x = 825 * scale

            val view = Mustang(streetLife)
            view.colorLayer1Index = 6660951
            view.placeAt(location)
        }

        // No helper calls start, so these cars stay where they are placed.
        createTruck()
        createVolgaCar()
        createPoliceCar()
        createTaxiCar()
        createMustang()

        // The cast throws ClassCastException if the factory returns anything but a Cat; its speed
        // is 0.5 times the scale, about 0.896.
        val cat = ManFactory.create(streetLife.creatureContext, "cat") as Cat
        cat.speed = 0.5f * view.scale
        cat.direction = 1
        val road = streetLife.streets[1]
        val body = cat.body2
        body.setPalette(CatBody.fifthId)
        body.selectArmature("Profile")
        cat.worldX = 800 * view.scale
        // With the zero offset, the cat sits exactly at the road's z1.
        cat.worldZ = road.z1 - 0 * view.scale
        streetLife.addActor(cat)

        val menController = streetLife.menController
        // This man is marked arrived and initialized before placeAt puts him at x about 680.8 on
        // roads[1].
        var man = menController.manFactory.createMan("gentleman")
        val view2 = man.manBody
        man.arrived = true
        man.initialize()
        val location = StreetLocation()
        // This uses streetLife.roads rather than streets, and index 1 must be a RandomStreet.
        val road1 = streetLife.roads[1] as RandomStreet
        location.road = road1
        location.x = 380 * view.scale
        location.z = road1.z1 - 0 * view.scale
        location.direction = 2
        man.placeAt(location)

        val armature = view2.requireActiveArmature()

        // The animation is played once and advanced by 800, so the shot shows a pose past the
        // first frame.
        armature.animation.playOnce("default")
        armature.animation.advanceTime(800L)

        // The cast to Dog? followed by !! throws NullPointerException on a null result and
        // ClassCastException on a non-dog.
        val view3 = (ManFactory.create(streetLife.creatureContext, "dog") as Dog?)!!
        val body2 = view3.body3
        body2.colorIndex = 0
        view3.refreshColor()
        body2.selectArmature("Profile")

        view3.speed = 0.35f * view.scale
        // The dog is placed 20 world units from the man on the side given by directionSign of his
        // direction, and it copies his depth and direction.
        view3.worldX = (man.worldX + 20 * AngleUtil.directionSign(man.direction))
        view3.worldZ = man.worldZ
        view3.direction = man.direction

        streetLife.addActor(view3)

        val motorbike = HarleyMotorbike(streetLife)
        motorbike.initTargetSpeed()
        // The second gentleman becomes the motorbike driver: not interactive, no bell, no
        // projector, with his depth copied from the bike before initialize.
        man = ManFactory.create(streetLife.creatureContext, "gentleman") as BaseMan

        man.isInteractive = false
        man.bellEnabled = false
        man.projector = null
        man.worldZ = motorbike.worldZ
        (man as Gentleman).state = Gentleman.STATE_BEAR
        man.initialize()

        // The Sit armature and all four right-side bones must exist, or checkNotNull throws
        // IllegalStateException; hiding them leaves only one side of the rider visible.
        val view4 = checkNotNull(man.bodyAccess.selectArmature("Sit"))
        view4.animation.playOnce("harley_driver")
        checkNotNull(view4.findBone("ShoulderRight")).setVisible(false)
        checkNotNull(view4.findBone("ForearmRight")).setVisible(false)
        checkNotNull(view4.findBone("ThighRight")).setVisible(false)
        checkNotNull(view4.findBone("LegRight")).setVisible(false)
        motorbike.setDriver(man)
        val location2 = StreetLocation()
        // The motorbike uses lanes[1], the same lane as the bus, at x about 1218.3.
        location2.place = checkNotNull((streetLife.streets[0] as StreetWithLanes).lanes)[1]
        location2.x = 680 * view.scale
        motorbike.placeAt(location2)

        // The third gentleman rides a Bike, with a base scale of 0.35 times the view scale, about
        // 0.627.
        man = ManFactory.create(streetLife.creatureContext, "gentleman") as BaseMan
        man.baseScale = 0.35f * view.scale
        man.bellEnabled = false
        man.initialize()
        man.direction = 1
        // The cast throws if BikeSymbol is missing or is not a DisplayObjectContainer.
        val bikeSymbol = streetLife.actorsSpriteTree.findDisplayObject("BikeSymbol") as DisplayObjectContainer
        Bike(streetLife.actorsSpriteTree, view, man, bikeSymbol).attach()
        val location3 = StreetLocation()
        // roads[4] must exist and be a RandomStreet.
        val road4 = streetLife.roads[4] as RandomStreet
        location3.road = road4
        location3.x = 590 * view.scale
        location3.z = road4.z1 - 0 * view.scale
        // This man gets his position by setting worldZ and worldX straight from location3 after
        // addActor, not through placeAt.
        streetLife.addActor(man)
        man.worldZ = location3.z
        man.worldX = location3.x

        // cafe must be non-null and seatPair must hold at least two seats.
        val seatPair = checkNotNull(streetLife.cafe).seatPair
        menController.seatAtCafe(seatPair[0])
        menController.seatAtCafe(seatPair[1])

        // The callback runs synchronously once every actor has been placed.
        callback()
    }

    /**
     * The same street is rebuilt as in takeShot, but here every vehicle is started; trackId is not
     * read.
     */
    override fun onTrackEvent(trackId: String) {
        val streetLife = streetLife
        streetLife.removeAllActors()
        streetLife.menController.populate(10)
        checkNotNull(streetLife.cameraController).clearParticles()

        fun createTruck() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[1]
            val scale = view.scale
            // A negative x starts the bus at about -179.2, so it drives in from the left.
            location.x = -100 * scale

            val view3 = SchoolBus(streetLife)
            view3.placeAt(location)
            view3.start()
        }

        fun createTaxi() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[1]
            val scale = view.scale
            location.x = 890 * scale

            val view2 = TaxiCar(streetLife)
            view2.lightsOn = false
            view2.colorLayer1Index = 13727899
            view2.placeAt(location)
            view2.start()
        }

        fun createVolgaCar() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[0]
            val scale = view.scale
            location.x = 750 * scale

            val view = Pobeda(streetLife)
            view.colorLayer1Index = 5733283
            view.placeAt(location)
            view.start()
        }

        fun createPoliceCar() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[0]
            val scale = view.scale
            location.x = 1490 * scale

            val view = FordCrownCar(streetLife)
            view.police = true
            view.setBeaconOn(true)
            view.placeAt(location)
            view.ticker = context.renderer.ticker
            // A speed of 200 times the scale divided by 1000 is about 0.358; both Mustangs use it
            // too, and the Harley uses 350, about 0.627.
            view.setSpeed(200f * scale / 1000)
            view.start()
        }

        fun createMustang() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[0]
            val scale = view.scale
            location.x = 800 * scale

            val view = Mustang(streetLife)
            view.colorLayer1Index = 6660951
            view.setSpeed(200f * scale / 1000)
            view.placeAt(location)
            view.start()
        }

        fun createMustang2() {
            val road = streetLife.streets[0] as StreetWithLanes
            val location = StreetLocation()
            val lanes = checkNotNull(road.lanes)
            location.place = lanes[1]
            val scale = view.scale
            location.x = 100 * scale

            val view2 = Mustang(streetLife)
            view2.colorLayer1Index = 7891026
            view2.setSpeed(200f * scale / 1000)
            view2.placeAt(location)
            view2.start()
        }

        // This Harley comes from peopleController.createBike, so it is built there rather than
        // assembled by hand as in takeShot.
        fun createHarley() {
            val seedPeopleController = checkNotNull(streetLife.peopleController)
            val e: Motorbike = seedPeopleController.createBike(MotorbikeStreet.HARLEY_INDEX)
            val worldLocation = StreetLocation()
            worldLocation.place = checkNotNull((streetLife.streets[0] as StreetWithLanes).lanes)[1]
            worldLocation.x = 80 * view.scale
            e.setSpeed(view.scale * 350 / 1000)
            e.placeAt(worldLocation)
            e.start()
        }

        createTruck()
        createTaxi()
        createVolgaCar()
        createPoliceCar()
        createMustang()
        createMustang2()
        createHarley()

        val menController = streetLife.menController
        val localSidewalkController = checkNotNull(streetLife.sidewalkController)
        // The sidewalk, tram and bicycle controllers each spawn twice with false, and each must be
        // non-null or checkNotNull throws.
        localSidewalkController.spawn(false)
        localSidewalkController.spawn(false)

        val tramController = checkNotNull(streetLife.tramController)
        tramController.spawn(false)
        tramController.spawn(false)

        val BicycleController = checkNotNull(streetLife.bicycleController)
        BicycleController.spawn(false)
        BicycleController.spawn(false)
        // Two people are seated at the cafe, as at the end of takeShot.
        val seatPair = checkNotNull(streetLife.cafe).seatPair
        menController.seatAtCafe(seatPair[0])
        menController.seatAtCafe(seatPair[1])
    }
}
