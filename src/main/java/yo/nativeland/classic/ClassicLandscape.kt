/*
 * Builds and runs a layered landscape scene. doInit creates the view, hangs most scenery, seasonal
 * and animated parts on a SeasonBookPart root, and starts a wind model and an ambience controller;
 * doPlayChange keeps both in step with play state, and doDispose releases them. takeShot rebuilds
 * the horse layer with fixed poses chosen by shot id and device mode, and for shot "11" delays the
 * callback until the sky's lightning texture is loaded and two bolts are placed. The
 * lighteningAdded flag stops bolts being added twice and is cleared in onDetached together with
 * the bolts, so a later attach can add them again. shouldSkipChange turns the names "q" and "w"
 * into bird sound commands.
 */
package yo.nativeland.classic

import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TrackPlayer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.garland.GarlandPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinPart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SwayingPart
import yo.lib.mp.gl.landscape.parts.village.VillageAmbience
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.mp.gl.landscape.parts.horse.HorseState
import yo.lib.mp.gl.landscape.parts.newyearTree.NewyearTreeLandscape

class ClassicLandscape : Landscape() {
    /**
     * Set in doInit; reading it before doInit throws, because the property is lateinit.
     */
    lateinit var foreground: SwayingPart
    lateinit var balloonsPart: BalloonSpawner
    /**
     * Created in doInit and given the landscape context there; its enabled flag follows isPlay at
     * init and in doPlayChange, and doDispose disposes it.
     */
    private lateinit var windModel: DynamicWindModel
    lateinit var house: WindowLightsLandscape
    /**
     * takeShot and onTrackEvent read areas[0] from this part, so they need the area list that
     * HorseHostPart.doStart builds.
     */
    private lateinit var horseHostPart: HorseHostPart
    /**
     * True from the moment addLightenings places both bolts until onDetached removes them.
     */
    private var lighteningAdded = false
    /**
     * Built in doInit from the context and the wind model; doPlayChange switches its sound on and
     * off, and shouldSkipChange reaches its bird sounds.
     */
    private lateinit var soundController: VillageAmbience

    /**
     * Removes every child of the sky's lightening container, which takes away all bolts added by
     * addLightenings; checkNotNull throws IllegalStateException when the view has no sky part.
     */
    private fun clearLightening() {
        checkNotNull(this.view.skyPart).getClassicSky().lightening.removeChildren()
    }

    /**
     * Adds two bolts to the sky's lightening container, each centred on the sky width and then
     * moved left and up by fixed amounts multiplied by the view scale. Calling it again does
     * nothing until onDetached resets the flag.
     */
    private fun addLightenings() {
        if (lighteningAdded) return
        val sky = checkNotNull(view.skyPart).getClassicSky()
        val lightening = sky.lightening
        val bolt = lightening.createBolt(5)
        lightening.addChild(bolt)
        val scale = this.view.getScale()
        // Centres the bolt on the sky, then moves it 180 scaled units left. Example: scale 1, sky
        // width 1000, bolt width 100 gives x = -180 + 500 - 50 = 270.
        bolt.x = -180f * scale + sky.getWidth() * 1 / 2 - bolt.body.getWidth() / 2
        var dy = 0f
        // Raises the bolt by 250 scaled units on a TV, or else by 180 in debug
        // mode. TV wins when both are on.
        if (DeviceInfo.isTv()) {
            dy = 250f
        } else if (DeviceInfo.isDebugMode()) {
            dy = 180f
        }
        // Example: scale 1 on a TV gives y = -40 - 250 = -290. The second bolt uses +40
        // instead of -40.
        bolt.y = -40f * scale - dy * scale

        val bolt2 = lightening.createBolt(2)
        lightening.addChild(bolt2)
        // Same centring as the first bolt, but moved 120 scaled units left instead of 180.
        bolt2.x = -120f * scale + sky.getWidth() * 1 / 2 - bolt2.body.getWidth() / 2
        dy = 0f
        if (DeviceInfo.isTv()) {
            dy = 250f
        } else if (DeviceInfo.isDebugMode()) {
            dy = 180f
        }
        bolt2.y = 40f * scale - dy * scale
        // Set only once both bolts are in place.
        lighteningAdded = true
    }

    /**
     * Runs callback once the bolts exist. If the atlas is already loaded, this happens at once.
     * Otherwise the texture load starts and FinishSignalListener adds the bolts and calls back
     * when the task signals that it has finished.
     */
    private fun runAfterLightening(callback: () -> Unit) {
        val lightening = checkNotNull(this.view.skyPart).getClassicSky().lightening
        if (lightening.isAtlasLoaded) {
            this.addLightenings()
            callback()
        } else {
            val task = lightening.loadTexture()
            task.onFinishSignal.add(FinishSignalListener(task, this, callback))
        }
    }

    /**
     * Both controllers are created in doInit, so disposing a landscape that was never initialised
     * throws on these lateinit reads; they are released before the base class disposes.
     */
    override fun doDispose() {
        this.windModel.dispose()
        this.soundController.dispose()
        super.doDispose()
    }

    /**
     * The view must be set before anything reads view.getScale, and the wind model must exist
     * before VillageAmbience is built from it.
     */
    override fun doInit() {
        val view = LandscapeView(this)
        this.setView(view)
        view.setParallaxScale(1.0f)
        view.setNearDistance(500.0f)
        val root = SeasonBookPart()
        view.rootPart.add(root)
        this.windModel = DynamicWindModel()
        this.windModel!!.setContext(this.context)
        // Starts the wind in the current play state; later changes arrive through doPlayChange.
        this.windModel!!.setEnabled(this.isPlay)
        val balloons = BalloonSpawner("balloons", "trees_mc")
        this.balloonsPart = balloons
        // The offset scales with the view: a scale of 2 gives 855 * 2 = 1710.
        balloons.setScrollOffset(855 * view.getScale())

        root.add(balloons)
        val distantHills = DistantHills()
        root.add(distantHills)
        val singleTree = SpriteLandscape("singleTreeContainer_mc")
        singleTree.setDistance(500.0f)
        root.add(singleTree)
        val houseCompanion = WindowLightsLandscape.Companion
        val housePart = WindowLightsLandscape("house_mc")
        house = housePart
        housePart.setDistance(700f)
        root.add(housePart)

        val trees = GroundPart2("trees_mc", 700f)
        trees.setDistance(700f)
        // Lets the tree layer use its winter look, like the distant hills.
        trees.useWinter = true
        root.add(trees)
        val distantFence = GroundPart2("distantFence_mc", 700f)
        distantFence.setDistance(700f)
        root.add(distantFence)
        val ground = GroundPart("ground_mc", 50f, 1000f)
        // The ground strip is widened to 5000 units, much wider than the 500-unit horse area.
        ground.width = 5000f
        ground.setDistance(500.0f)
        root.add(ground)
        ground.snowEnabled = true
        val horseHostPart = HorseHostPart("horses")
        this.horseHostPart = horseHostPart
        horseHostPart.width = 500.0f
        horseHostPart.setDistance(500.0f)

        root.add(horseHostPart)
        // The x bounds 630 to 670 and the 1.3 scale are passed to the part, which uses them
        // itself.
        val newyearLandscape = NewyearTreeLandscape(600f, "newyearTree", null)
        newyearLandscape.minX = 630f
        newyearLandscape.maxX = 670f
        newyearLandscape.scale = 1.3f
        newyearLandscape.setDistance(700f)
        root.add(newyearLandscape)
        // Added to view.rootPart itself rather than to the season book root, unlike the other
        // parts.
        val foregroundPart = SwayingPart("foreground")
        foregroundPart.imagePath = "landscape/foreground/burdocks2"
        foregroundPart.offsetY = 55.0f
        foregroundPart.rightX = 520.0f
        this.foreground = foregroundPart
        foregroundPart.distance = 300.0f
        view.rootPart.add(foregroundPart)
        val birdsPart = BirdsPart(300f, "birds", "trees_mc")
        birdsPart.type = "crow"
        birdsPart.offsetX = 125.0f
        root.add(birdsPart)
        val snowman = SnowmanPart("snowman")
        snowman.minX = 330f
        snowman.maxX = 690f
        root.add(snowman)
        snowman.setDistance(500.0f)
        val airplanes = AirplaneSpawner()
        // Both ranges go to the spawner; the y range is 310 to 510 and the delay range is 1200 to
        // 2000.
        airplanes.yRange = FloatRange(310f, 510f)
        airplanes.delayRange = FloatRange(1200f, 2000f)
        root.add(airplanes)
        val garland = GarlandPart("garland_mc")
        garland.setDistance(700f)
        root.add(garland)

        // The world position, base scale 0.75 and jitter 0.1 are handed to PumpkinPart, which uses
        // them itself.
        val pumpkins = PumpkinPart(1000f)
        pumpkins.setDistance(500.0f)
        pumpkins.worldX = 340f
        pumpkins.worldY = 690f
        pumpkins.scaleJitter = 0.1f
        pumpkins.baseScale = 0.75f
        root.add(pumpkins)
        val landscapeContext = this.context
        val eggHuntLandscape = landscapeContext
        val eggHuntModel = eggHuntLandscape.eggHuntModel
        val eggHunt = eggHuntModel
        // Checked once, at init: the egg hunt part is added only if the model is enabled at that
        // moment, and nothing here adds or removes it later.
        var isEggHuntEnabled = eggHunt.isEnabled
        if (isEggHuntEnabled) {
            val eggHuntLandscape2 = EggHuntLandscape()
            root.add(eggHuntLandscape2)
        }
        val villageCompanion = VillageAmbience.Companion
        // Needs windModel, which is assigned earlier in this method.
        val villageAmbience = VillageAmbience(this.context, windModel)
        this.soundController = villageAmbience
        villageAmbience.setSoundEnabled(this.isPlay)
        // Sound is enabled or muted before start, so a paused landscape starts silent.
        villageAmbience.start()
    }

    /**
     * Passes the play state to the wind model and to the ambience sound, the same two flags that
     * doInit set from isPlay.
     */
    override fun doPlayChange(play: Boolean) {
        this.windModel.setEnabled(play)
        soundController.setSoundEnabled(play)
    }

    /**
     * Bolts are removed only if they were added, and the flag is reset so that a later
     * runAfterLightening adds them again.
     */
    override fun onDetached() {
        if (this.lighteningAdded) {
            this.clearLightening()
            this.lighteningAdded = false
        }
        super.onDetached()
    }

    /**
     * Clears the horse layer and places horses in fixed poses for shot ids "0" and "1", with
     * positions multiplied by the view scale. In debug mode a different set of poses is used and
     * callback runs at once. Outside debug mode, "11" waits for the lightning bolts first.
     */
    override fun takeShot(shotId: String, callback: () -> Unit) {
        // Read before the container is cleared; every horse added below shares this first area.
        val horseState = horseHostPart.areas[0]
        horseHostPart.getContainer().removeChildren()
        val scale = this.view.getScale()

        if (DeviceInfo.isDebugMode()) {
            if (shotId == "0") {
                var horsePart = this.horseHostPart.addHorsePart(0, horseState)
                this.horseHostPart.add(horsePart)
                var horse = horsePart.horse
                horse.trackStack.selectTrack("start_walk_head_down_left").play()
                horse.worldX = 82.08955223880596f * scale
                horse.worldY = 860.4477611940298f * scale
                horsePart = this.horseHostPart.addHorsePart(1, horseState)
                this.horseHostPart.add(horsePart)
                horse = horsePart.horse
                // Plays the walk track 11 times in a row through playRepeated, then stops.
                horse.trackStack.selectTrack("start_walk_left").playRepeated(11)
                horse.direction = 1
                horse.worldX = 820.8955223880596f * scale
                horse.worldY = 860.4477611940298f * scale
                horsePart = this.horseHostPart.addHorsePart(1, horseState)
                this.horseHostPart.add(horsePart)
                horse = horsePart.horse
                horse.trackStack.selectTrack("graze_left").play()
                horse.direction = 1
                horse.worldX = 671.6417910447762f * scale
                horse.worldY = 895.5223880597015f * scale
                // Enlarges this horse to 1.5 times its current scale.
                horse.scale = 1.5f * horse.scale
            } else if (shotId == "1") {
                var horsePart = this.horseHostPart.addHorsePart(0, horseState)
                this.horseHostPart.add(horsePart)
                var horse = horsePart.horse
                horse.trackStack.selectTrack("start_walk_head_down_left").play()
                horse.worldX = 320.89552238805976f * scale
                horse.worldY = 869.4029850746268f * scale
                horsePart = this.horseHostPart.addHorsePart(1, horseState)
                this.horseHostPart.add(horsePart)
                horse = horsePart.horse
                horse.trackStack.selectTrack("graze_left").play()
                horse.worldX = 82.08955223880596f * scale
                horse.worldY = 873.134328358209f * scale
                horse.scale = horse.scale * 1.3f
                horsePart = this.horseHostPart.addHorsePart(1, horseState)
                this.horseHostPart.add(horsePart)
                horse = horsePart.horse
                horse.trackStack.selectTrack("graze_left").play()
                horse.direction = 1
                horse.worldX = 783.5820895522388f * scale
                horse.worldY = 860.4477611940298f * scale
            }
            // Debug mode returns here, so the lightning branch below is reached only outside debug
            // mode.
            callback()
            return
        }
        if (shotId == "0") {
            val horsePart0 = this.horseHostPart.addHorsePart(0, horseState)
            this.horseHostPart.add(horsePart0)
            val horse = horsePart0.horse
            horse.trackStack.selectTrack("start_walk_head_down_left").play()
            horse.worldX = 253.73134328358208f * scale
            horse.worldY = 865.6716417910448f * scale
            val horsePart1 = this.horseHostPart.addHorsePart(1, horseState)
            this.horseHostPart.add(horsePart1)
            val horse2 = horsePart1.horse
            horse2.trackStack.selectTrack("start_walk_left").playRepeated(11)
            horse2.direction = 1
            horse2.worldX = 708.9552238805969f * scale
            horse2.worldY = 860.4477611940298f * scale
            horse2.scale = horse2.scale * 0.9f
            val horsePart2 = this.horseHostPart.addHorsePart(1, horseState)
            this.horseHostPart.add(horsePart2)
            val horse3 = horsePart2.horse
            horse3.trackStack.selectTrack("graze_left").play()
            horse3.direction = 1
            horse3.worldX = 634.3283582089552f * scale
            horse3.worldY = 880.5970149253732f * scale
            horse3.scale = horse3.scale * 1.1f
        } else if (shotId == "1") {
            val horsePart0b = this.horseHostPart.addHorsePart(0, horseState)
            this.horseHostPart.add(horsePart0b)
            val horse = horsePart0b.horse
            horse.trackStack.selectTrack("start_walk_head_down_left").play()
            horse.worldX = 320.89552238805976f * scale
            horse.worldY = 869.4029850746268f * scale
            val horsePart1 = this.horseHostPart.addHorsePart(1, horseState)
            this.horseHostPart.add(horsePart1)
            val horse2 = horsePart1.horse
            horse2.trackStack.selectTrack("start_walk_left").playRepeated(11)
            horse2.direction = 1
            horse2.worldX = 708.9552238805969f * scale
            horse2.worldY = 860.4477611940298f * scale
            horse2.scale = horse2.scale * 0.9f
            val horsePart2 = this.horseHostPart.addHorsePart(1, horseState)
            this.horseHostPart.add(horsePart2)
            val horse3 = horsePart2.horse
            horse3.trackStack.selectTrack("graze_left").play()
            horse3.direction = 2
            horse3.worldX = 634.3283582089552f * scale
            horse3.worldY = 880.5970149253732f * scale
            horse3.scale = horse3.scale * 1.1f
        }
        // No horses are added for "11", because it matches neither branch above, yet the container
        // was still cleared at the top.
        if (shotId == "11") {
            this.runAfterLightening(callback)
            return
        }
        // Any other id calls back at once, leaving the horse container empty.
        callback()
    }

    /**
     * Resets the horse layer to the same two-horse layout used by debug shot "0", then puts both
     * horses into standing idle. The result does not depend on trackId.
     */
    override fun onTrackEvent(trackId: String) {
        val horseState = horseHostPart.areas.get(0)
        this.horseHostPart.removeAll()
        val horsePart = this.horseHostPart.addHorsePart(0, horseState)
        this.horseHostPart.add(horsePart)
        val horse = horsePart.horse
        horse.trackStack.selectTrack("start_walk_head_down_left").play()
        val scale = this.view.getScale()
        horse.worldX = 82.08955223880596f * scale
        horse.worldY = 860.4477611940298f * scale
        // Called after the track and the position are set for this horse.
        horsePart.startStandIdle()
        val horsePart2 = this.horseHostPart.addHorsePart(1, horseState)
        this.horseHostPart.add(horsePart2)
        val horse2 = horsePart2.horse
        horse2.trackStack.selectTrack("start_walk_left").playRepeated(11)
        horse2.direction = 1
        horse2.worldX = 820.8955223880596f * scale
        horse2.worldY = 860.4477611940298f * scale
        horsePart2.startStandIdle()
    }

    /**
     * Returns true when it handles the name itself: "q" plays the next bird sound and "w"
     * schedules one; any other name returns false.
     */
    override fun shouldSkipChange(name: String): Boolean {
        if (name == "q") {
            soundController.birdSounds.playNext()
            return true
        }
        if (name == ("w")) {
            soundController.birdSounds.scheduleSound()
            return true
        }
        return false
    }

    /**
     * One-shot listener for the lightning texture task: on finish it detaches itself, adds the
     * bolts and runs the callback.
     */
    class FinishSignalListener(private val task: Task2, private val landscape: ClassicLandscape, private val callback: () -> Unit) :
        ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Any event that is not a TaskEvent fails this cast with ClassCastException.
            onFinish(event as TaskEvent)
        }

        fun onFinish(event: TaskEvent) {
            // Removed first, so a later finish signal on the same task does not add the bolts or
            // call back again.
            this.task.onFinishSignal.remove(this)
            landscape.addLightenings()
            callback()
        }
    }

    /** Plays the track [times] times in a row. */
    private fun TrackPlayer.playRepeated(times: Int) {
        // Replaces any existing listener on the player. Each track end decrements left and replays
        // while it is still above zero. Example: times = 3 plays, then replays at 2 and at 1, then
        // stops at 0, for three plays in all; any value of 1 or less plays once.
        var left = times
        listener = object : TrackPlayer.Listener {
            override fun onTrackEnd(player: TrackPlayer) {
                if (--left > 0) player.play()
            }
        }
        play()
    }

    companion object
}
