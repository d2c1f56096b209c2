/*
 * NativeLandTown is a Landscape that builds a town scene and stages it for play, stills and
 * scripted seasons. doInit sets up the view and projection, then builds a tree of parts under a
 * SeasonBookPart, with the vehicles and people under MainStreet. The wind model and ambient sound
 * follow the play state through doPlayChange and are released in doDispose. takeShot and the
 * winter and spring scenes each clear the street and place actors at fixed positions scaled by
 * view.scale. Lightning bolts go into the classic sky only once, which lightningAdded tracks. The
 * timer field holds the winter gift timer until it fires, Santa exits or the landscape is
 * disposed.
 */
package yo.nativeland.town

import rs.core.AngleUtil
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.core.Projection2
import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.newyearTree.NewyearTreeLandscape
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.nativeland.shared.town.car.Bus
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.car.Lorry
import yo.nativeland.shared.town.car.TaxiCar
import yo.nativeland.shared.town.car.WvBugCar
import yo.nativeland.shared.town.cat.Cat
import yo.nativeland.shared.town.cat.CatBody
import yo.nativeland.shared.town.creature.StreetCreatureWalker
import yo.nativeland.shared.town.dog.Dog
import yo.nativeland.shared.town.lantern.Lanterns
import yo.nativeland.shared.town.man.ManFactory
import yo.nativeland.shared.town.man.moroz.MorozCreature
import yo.nativeland.shared.town.sound.AmbientSoundController
import yo.nativeland.shared.town.street.RandomStreet
import yo.nativeland.shared.town.street.StreetLocation
import yo.nativeland.town.firstLine.FirstLineTown
import yo.nativeland.town.secondLine.SecondLineTown
import yo.nativeland.town.street.MainStreet

class NativeLandTown : Landscape() {
    /**
     * Set in doInit together with the other lateinit fields; reading any of them before doInit has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var houseLine1: FirstLineTown
    lateinit var houseLine2: SecondLineTown
    lateinit var streetLife: MainStreet
    lateinit var windModel: DynamicWindModel
    private lateinit var soundController: AmbientSoundController
    /**
     * Stops addLightning from adding the bolts a second time, and tells onDetached whether there
     * is anything to remove.
     */
    private var lightningAdded = false
    /**
     * Holds the pending gift timer from playWinterScene, or null when none is pending.
     */
    private var timer: RsTimer? = null
    lateinit var balloonsPart: BalloonSpawner


    /**
     * Order matters: windModel must exist before Lanterns and AmbientSoundController take it, and
     * houseLine1 must exist before the cafe part reads house3 from it.
     */
    override fun doInit() {
        val view = LandscapeView(this)
        this.view = view
        // The same scale multiplies the projection parameters and later world positions, so
        // everything stays in proportion. For example, snowman scale is 0.6 × scale ≈ 1.075.
        val scale = 1.7917134f
        view.setScale(scale)
        view.setOffset(40f, 10f)
        view.zoom = 1f
        view.setHorizonY(400f)

        val projection = Projection2()
        projection.setPerspective(1061 * scale, 1150 * scale, 1179 * scale, 775 * scale)
        projection.zoom = 7.1090565f
        projection.setFixedScale(760 * scale)
        projection.setScaleEnabled(false)
        view.setProjector(projection)

        val seasonBook = SeasonBookPart()
        // The seasonBook is added to view.rootPart, and every later part hangs under it or under
        // streetLife.
        seasonBook.setNativeLandscape(this, 2)
        view.rootPart.add(seasonBook)


        this.windModel = DynamicWindModel().also {
            it.setContext(this.context)
            // The wind model only runs while the landscape is playing; doPlayChange keeps it in
            // step after that.
            it.setEnabled(this.isPlay())
        }

        val ground = GroundPart("ground", 100f, 500f)
        ground.depth = 5000f
        ground.snowEnabled = true
        ground.limit = 400f
        seasonBook.add(ground)

        val ozerkiPart = OzerkiLightsLandscape("ozerki")
        seasonBook.add(ozerkiPart)

        val tvLights = LightsPart("tv_tower")
        seasonBook.add(tvLights)

        val cellLights = LightsPart("cell_tower")
        seasonBook.add(cellLights)


        this.houseLine2 = SecondLineTown()
        this.houseLine2.limit = 550f
        seasonBook.add(this.houseLine2)

        val streetLife = MainStreet("streetLife")
        streetLife.limit = 400f
        this.streetLife = streetLife
        seasonBook.add(streetLife)

        this.houseLine1 = FirstLineTown()
        // houseLine1, the forest, cafe, monument, booth and lanterns belong to streetLife rather
        // than directly to seasonBook.
        streetLife.add(this.houseLine1)

        val forest = Forest()
        streetLife.add(forest)

        val cafe = HouseColorPart("cafe", this.houseLine1.house3)
        streetLife.add(cafe)

        val monument = SweeperPart("monument")
        streetLife.add(monument)

        val billboard = PosterPart("booth")
        streetLife.add(billboard)

        val lanterns = Lanterns(0, 6, 225f, this.windModel)
        // Egg number 7 from the egg hunt model is attached to the lantern at index 2.
        val egg = context.eggHuntModel.getEgg(7)
        lanterns.getLantern(2).egg = egg
        streetLife.add(lanterns)


        val birds = BirdsPart(300f, "birds", "secondLine")
        birds.limit = Float.NaN
        birds.type = "crow"
        seasonBook.add(birds)
        // offsetX is set after the part has been added to seasonBook.
        birds.offsetX = 150f

        val airplanes = AirplaneSpawner()
        airplanes.yRange = FloatRange(260f, 610f)
        airplanes.distanceRange = FloatRange(500f, 2500f)
        seasonBook.add(airplanes)

        val garlands = GarlandsPart()
        streetLife.add(garlands)

        val x = 578f
        val y = 1085f
        val newYearTree = NewyearTreeLandscape(269f, "newyearTree", "first_line_house_7")
        newYearTree.worldX = x
        newYearTree.worldY = y
        newYearTree.scale = 2f
        streetLife.add(newYearTree)

        val snowman = SnowmanPart("snowman", "booth")
        snowman.worldX = 605f
        snowman.worldY = 1160f
        snowman.setDistance(206f)
        val snowmanScale = view.scale * 0.6f
        snowman.scale = snowmanScale
        streetLife.add(snowman)

        this.balloonsPart = BalloonSpawner("balloons", "ground")
        this.balloonsPart.spawnSize = FloatRange(350f, 1200f)
        // Scroll offset is 682 × scale ≈ 1221.9.
        this.balloonsPart.setScrollOffset(view.scale * 682)
        seasonBook.add(this.balloonsPart)

        streetLife.add(VisibilityPart())

        // The egg hunt part is only built when the egg hunt model is enabled.
        if (this.context.eggHuntModel.isEnabled) {
            seasonBook.add(EggHuntPart())
        }

        // Ambient sound starts in the current play state; later changes arrive through
        // doPlayChange.
        this.soundController = AmbientSoundController(this.context, this.windModel)
        this.soundController.setAmbientEnabled(this.isPlay())
        this.soundController.start()
    }


    /**
     * Passes the play flag on to the two play-dependent components.
     */
    override fun doPlayChange(value: Boolean) {
        this.windModel.setEnabled(value)
        this.soundController.setAmbientEnabled(value)
    }

    /**
     * Stops any pending gift timer so its tick cannot call emitGifts after disposal.
     * super.doDispose runs last.
     */
    override fun doDispose() {
        this.windModel.dispose()
        this.soundController.dispose()
        timer?.stop()
        timer = null
        super.doDispose()
    }

    /**
     * The sky's lightning children are only cleared when addLightning actually added bolts.
     */
    override fun onDetached() {
        if (this.lightningAdded) {
            this.removeLightning()
        }
        super.onDetached()
    }

    /**
     * Builds a fixed still for shotId. It clears every actor, fills the street with 10 men, then
     * places vehicles, a cat, people and cafe guests at positions scaled by view.scale. Santa
     * appears when LandscapeMonitor.santaEnabled is true or the shot is "12". In that case the bug
     * car, the bus and the gentleman with his dog are left out. The callback runs once everything
     * is placed, and for shot "6" only after the lightning is in the sky.
     */
    override fun takeShot(shotId: String, callback: () -> Unit) {
        streetLife.removeAllActors()
        streetLife.menController.populate(10)
        val drawSanta = LandscapeMonitor.santaEnabled || shotId == "12"
        var santa: MorozCreature?=null
        var firstStreet: RandomStreet?=null
        if (drawSanta) {
            // checkNotNull throws IllegalStateException if menController has no crowd director.
            santa = checkNotNull(streetLife.menController.getCrowdDirector()).createSanta(0)
            firstStreet = streetLife.streets[streetLife.manStreetIndices[0]]
            val s = StreetLocation()
            s.road = firstStreet
            // Shot "0" puts Santa at 515 × scale ≈ 922.7; every other shot uses 525 × scale ≈
            // 940.6.
            s.x = (if (shotId=="0") 515 else 525) * view.scale
            s.z = firstStreet.z1
            santa.slot = s
            val armature = santa.bodyAccess.requireActiveArmature()
            val armatureState = armature.animation
            armatureState.playOnce("default")
            // Advancing the one-shot animation by a fixed amount freezes a set pose: 400 for shot
            // "0", 800 otherwise.
            armatureState.advanceTime(if (shotId == "0") 400L else 800L)

        }
        val mainStreet = streetLife.streets[0] as StreetWithLanes
        val scale = view.scale
        val lanes = checkNotNull(mainStreet.lanes)
        if (!drawSanta) {
            val busLocation = StreetLocation()
            busLocation.place = lanes[1]
            busLocation.x = 490 * scale
            WvBugCar(this.streetLife).also {
                it.colorLayer1Index = 0x7ACADE
                it.placeAt(busLocation)
            }
        }

        val taxiLocation = StreetLocation()
        val taxiDirection = 0
        taxiLocation.place = lanes[taxiDirection]
        // The taxi sits at 740 × scale ≈ 1325.9 on lane 0 with its lights on.
        taxiLocation.x = 740 * scale
        TaxiCar(this.streetLife).also {
            it.lightsOn = true
            it.placeAt(taxiLocation)
        }

        // The same StreetLocation is given a new x, 220 × scale ≈ 394.2, for the lorry on lane 0.
        taxiLocation.x = 220 * scale
        taxiLocation.place = lanes[0]
        Lorry(this.streetLife).also {
            it.setDecoration(Lorry.breadKey,  null)
            it.spawnDecoration()
            it.placeAt(taxiLocation)
        }

        StreetLocation().place = lanes[0]

        if (!drawSanta) {
            val busLocation = StreetLocation()
            busLocation.place = lanes[0]
            busLocation.x = 430 * scale
            // The bus is on lane 0 at 430 × scale ≈ 770.4.
            Bus(streetLife).placeAt(busLocation)
        }

        val cat = ManFactory.create(this.streetLife.creatureContext, "cat") as Cat
        cat.speed = 0.5f * scale
        cat.direction = 1
        val street2 = streetLife.streets[1]
        val catBody = cat.body2
        catBody.setPalette(CatBody.secondId)
        catBody.selectArmature("Profile")
        cat.worldX = 350 * scale
        // The cat stands 10 × scale ≈ 17.9 off street 1's z1 and faces direction 1.
        cat.worldZ = street2.z1 - 10 * scale
        streetLife.addActor(cat)

        val populator = streetLife.menController


        if (!drawSanta) {
            // Gentleman and dog
            val gentleman = populator.manFactory.createMan("gentleman")
            val gentlemanBody = gentleman.bodyAccess
            gentleman.arrived = true
            gentleman.initialize()
            val gentlemanSlot = StreetLocation()
            // The cast throws ClassCastException if roads[2] is not a RandomStreet.
            val gentlemanStreet = streetLife.roads[2] as RandomStreet
            gentlemanSlot.road = gentlemanStreet
            gentlemanSlot.x = 530 * scale
            gentlemanSlot.z = gentlemanStreet.z1 - 0 * scale
            gentlemanSlot.direction = 2
            gentleman.placeAt(gentlemanSlot)
            val armatureState = gentlemanBody.requireActiveArmature().animation
            armatureState.playOnce("default")
            // As with Santa, advancing 800 after playOnce fixes the gentleman's pose for the
            // still.
            armatureState.advanceTime(800L)
            val dog = ManFactory.create(this.streetLife.creatureContext, "dog") as Dog
            val dogBody = dog.body3
            val dogColor = 0
            dogBody.colorIndex = dogColor
            dog.refreshColor()
            dogBody.selectArmature("Profile")
            dog.speed = 0.35f * scale
            // The dog is offset 20 × scale ≈ 35.8 along x. directionSign of the gentleman's
            // direction decides which side. The dog copies his z, direction and size.
            dog.worldX = gentleman.worldX + 20 * scale * AngleUtil.directionSign(gentleman.direction)
            dog.worldZ = gentleman.worldZ
            dog.direction = gentleman.direction
            dog.size = gentleman.size
            streetLife.addActor(dog)
        }

        // Throws IllegalStateException if streetLife has no cafe; both seats in seatPair get a
        // guest.
        val cafe = checkNotNull(streetLife.cafe)
        val tables = cafe.seatPair
        populator.seatAtCafe(tables[0])
        populator.seatAtCafe(tables[1])
        // Shot "6" hands the callback to playLightningThen, which may call it later after loading
        // a texture. Other shots call it right away.
        if (shotId == "6") {
            this.playLightningThen(callback)
        } else {
            callback()
        }
    }

    /**
     * Only "winter" and "spring" start a scene; any other track id is ignored.
     */
    override fun onTrackEvent(trackId: String) {
        if (trackId== "winter") {
            this.playWinterScene()
            return
        }
        if (trackId== "spring") {
            this.playSpringScene()
            return
        }
    }

    /**
     * Clears the street, clears camera particles and fills it with 10 men. It then sends Santa
     * walking along the first man street from 430 × scale ≈ 770.4. A timer makes him emit gifts
     * after 2500, and moving traffic and two bicycles follow.
     */
    private fun playWinterScene() {
        streetLife.removeAllActors()
        streetLife.menController.populate(10)
        checkNotNull(streetLife.cameraController).clearParticles()
        val spawner = checkNotNull(streetLife.menController.getCrowdDirector())
        val scale = view.scale
        val s = StreetLocation()
        val firstStreet = streetLife.streets[streetLife.manStreetIndices[0]]
        s.road = firstStreet
        val x = 430 * scale
        s.x = x
        s.z = firstStreet.z1 - 0 * scale
        s.direction = 2
        val santa = spawner.createSanta(0)
        val x1 = santa.speed * 0.07714286f
        santa.pinnedX = x1
        // pinnedX and size get the same value, derived from Santa's speed.
        santa.size = x1
        santa.slot = s
        santa.runScript(StreetCreatureWalker(santa, firstStreet))
        // Any earlier gift timer is stopped before the new one replaces it, so only one can be
        // pending.
        this.timer?.stop()
        val timer = RsTimer(2500L)
        timer.start()
        // The tick listener removes itself, stops the timer and clears the field, so emitGifts
        // runs once per scene.
        timer.tickEvent.add(object : ObjectEventListener<Any?> {
            override fun onEvent(event: Any?) {
                val it = event as RsTimer
                santa.emitGifts()
                timer.tickEvent.remove(this)
                timer.stop()
                this@NativeLandTown.timer = null
            }
        })
        this.timer = timer
        // If Santa exits before the tick, the pending timer is stopped and cleared so gifts are
        // not emitted after he has gone.
        santa.onExit.add(object : ObjectEventListener<Any?> {
            override fun onEvent(event: Any?) {
                val it = event as ActorEvent
                santa.onExit.remove(this)
                this@NativeLandTown.timer?.let {
                    it.stop()
                    this@NativeLandTown.timer = null
                }
            }
        })

        val mainStreet = streetLife.streets[0] as StreetWithLanes
        var borderX: Float
        val lanes = checkNotNull(mainStreet.lanes)
        val taxiLocation = StreetLocation()
        val taxiDirection = 0
        taxiLocation.place = lanes[taxiDirection]
        // The taxi starts far along lane 0, at 1540 × scale ≈ 2759.2.
        taxiLocation.x = 1540 * scale
        TaxiCar(streetLife).also {
            it.placeAt(taxiLocation)
            it.start()
        }

        // The lorry starts at x 0 on lane 1 because y is 1.
        borderX = 0.0f
        val y = 1
        taxiLocation.x = borderX
        taxiLocation.place = lanes[y]
        Lorry(streetLife).also {
            it.setDecoration(Lorry.breadKey, null)
            it.spawnDecoration()
            it.placeAt(taxiLocation)
            it.start()
        }

        val busLocation = StreetLocation()
        // y − 1 is lane 0. The bus starts at Santa's x, about 770.4.
        busLocation.place = lanes[y - 1]
        busLocation.x = x
        Bus(streetLife).also {
            it.placeAt(busLocation)
            it.start()
        }

        checkNotNull(streetLife.bicycleController).also {
            it.spawn(false)
            it.spawn(false)
        }

        val controller = streetLife.menController
        val tables = checkNotNull(streetLife.cafe).seatPair
        controller.seatAtCafe(tables[0])
        controller.seatAtCafe(tables[1])
    }

    /**
     * Clears the street, adds 10 men and starts a bug car, a taxi, a lorry and a simplified bus.
     * It then spawns two each from the sidewalk, tram and bicycle controllers and seats two cafe
     * guests.
     */
    private fun playSpringScene() {
        this.streetLife.removeAllActors()
        val populator = this.streetLife.menController
        val menCount = 10
        populator.populate(menCount)
        val mainStreet = this.streetLife.streets[0] as StreetWithLanes
        val scale = this.view.scale
        val lanes = mainStreet.lanes
        val busLocation = StreetLocation()
        val place1 = lanes[1]
        busLocation.place = place1
        // The bug car starts on lane 1 at 490 × scale ≈ 877.9.
        busLocation.x = 490 * scale
        val wvBug = WvBugCar(this.streetLife)
        wvBug.colorLayer1Index = 0x7ACADE
        wvBug.placeAt(busLocation)
        wvBug.start()

        val taxiLocation = StreetLocation()
        val y = 0
        val place = lanes[y]
        taxiLocation.place = place
        taxiLocation.x = 740 * scale
        val taxi = TaxiCar(this.streetLife)
        taxi.lightsOn = true
        taxi.placeAt(taxiLocation)
        taxi.start()

        // The taxi's location object is reused for the lorry at 220 × scale ≈ 394.2 on lane 0.
        taxiLocation.x = 220 * scale
        taxiLocation.place = lanes[y]
        val lorry = Lorry(this.streetLife)
        lorry.setDecoration(Lorry.breadKey, null)
        lorry.spawnDecoration()
        lorry.placeAt(taxiLocation)
        lorry.start()

        // Throws ClassCastException if streets[4] is not a StreetWithLanes.
        val firstLine = this.streetLife.streets[4] as StreetWithLanes
        val busLocation2 = StreetLocation()
        val place2 = firstLine.lanes[0]
        busLocation2.place = place2
        // This x is used as written, without the view.scale factor the other positions get.
        busLocation2.x = 800f
        val bus = Bus(this.streetLife)
        bus.setSimplified(true)
        bus.placeAt(busLocation2)
        bus.start()

        // Each checkNotNull throws IllegalStateException if its controller is absent.
        checkNotNull(this.streetLife.sidewalkController).also {
            it.spawn(false)
            it.spawn(false)
        }

        checkNotNull(this.streetLife.tramController).also {
            it.spawn(false)
            it.spawn(false)
        }

        checkNotNull(this.streetLife.bicycleController).also {
            it.spawn(false)
            it.spawn(false)
        }

        val it = populator
        val tables = checkNotNull(this.streetLife.cafe).seatPair
        it.seatAtCafe(tables[0])
        it.seatAtCafe(tables[1])
    }

    /**
     * If the lightning atlas is already loaded, it adds the bolts and calls onReady at once.
     * Otherwise it loads the texture, and a one-time finish listener adds the bolts and then calls
     * onReady.
     */
    private fun playLightningThen(onReady: () -> Unit) {
        val lightening = this.view.skyPart.getClassicSky().lightening
        if (lightening.isAtlasLoaded) {
            this.addLightning()
            onReady()
            return
        }
        val loadTask = lightening.loadTexture()
        loadTask.onFinishSignal.add(object : ObjectEventListener<Any?> {
            override fun onEvent(event: Any?) {
                val it = event as TaskEvent
                // The listener removes itself first, so a second finish signal cannot add bolts or
                // call onReady again.
                loadTask.onFinishSignal.remove(this)
                this@NativeLandTown.addLightning()
                onReady()
            }
        })
    }

    /**
     * Puts two bolts (5 and 2) around the horizontal centre of the classic sky. Each bolt is
     * centred on sky.width / 2 and then moved left: 180 × scale ≈ 322.5 for the first, 120 × scale
     * ≈ 215.0 for the second.
     */
    private fun addLightning() {
        if (lightningAdded) return
        val sky = view.skyPart.getClassicSky()
        val lightening = sky.lightening
        var bolt = lightening.createBolt(5)
        lightening.addChild(bolt)
        val scale = view.scale
        bolt.x = -180 * scale + sky.width * 1 / 2f - bolt.body.width / 2f
        // The first bolt starts at y = −40 × scale ≈ −71.7. On a TV that becomes about −519.6.
        var y = -40 * scale
        // The bolt is raised by 250 × scale ≈ 447.9 on a TV, or by 180 × scale ≈
        // 322.5 in debug mode. TV takes precedence.
        if (DeviceInfo.isTv()) {
            y -= 250f * scale
        } else if (DeviceInfo.isDebugMode()) {
            y -= 180f * scale
        }
        bolt.y = y
        bolt = lightening.createBolt(2)
        lightening.addChild(bolt)
        bolt.x = -120 * scale + sky.width * 1 / 2f - bolt.body.width / 2f
        // The second bolt starts lower, at 40 × scale ≈ 71.7, and gets the same device-based
        // shift.
        y = 40 * scale
        if (DeviceInfo.isTv()) {
            y -= 250f * scale
        } else if (DeviceInfo.isDebugMode()) {
            y -= 180f * scale
        }
        bolt.y = y
        lightningAdded = true
    }

    /**
     * Removes every child of the lightning container, then clears the flag so addLightning can
     * place the bolts again.
     */
    private fun removeLightning() {
        val lightening = this.view.skyPart.getClassicSky().lightening
        lightening.removeChildren()
        lightningAdded = false
    }

    companion object
}
