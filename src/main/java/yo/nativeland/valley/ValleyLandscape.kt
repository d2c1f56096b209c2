/*
 * Assembles the valley landscape: a view 1200 units tall holding a season book part. Ground
 * pieces, firs, sheep, windmill, river, village, spawners, mountains and seasonal props are each
 * added under that part with a viewing distance. A DynamicWindModel is created first and kept
 * public because FirForest reads it through the landscape, and the sound controller also takes it.
 * Play changes switch the wind model and sound together, and disposal releases both before the
 * base class.
 */
package yo.nativeland.valley

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinPart
import yo.lib.mp.gl.landscape.parts.wind.DynamicWindModel
import yo.lib.sound.ValleySoundController

class ValleyLandscape: Landscape() {

    /**
     * Both lateinit fields are assigned in doInit, so doDispose and doPlayChange assume doInit has
     * already run.
     */
    private lateinit var soundController: ValleySoundController
    lateinit var windModel: DynamicWindModel

    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        view.setContentHeight(1200f)
        this.setView(view)
        val part = SeasonBookPart()
        part.setNativeLandscape(this, 2)
        view.rootPart.add(part)
        // Assigned before any part is added, so parts that read windModel through the landscape
        // find it already assigned.
        this.windModel = DynamicWindModel()
        this.windModel.setContext(this.context)
        // Starts out matching the current play state; doPlayChange keeps it in step afterwards.
        this.windModel.setEnabled(this.isPlay)
        // groundPart is reused for many pieces, and each one is added to the book part before the
        // variable is reassigned, so every piece stays in the scene.
        var groundPart = GroundPart2("front", 50f)
        groundPart.useWinter = true
        groundPart.setDistance(1000f)
        part.add(groundPart)
        val fir = FirForest()
        fir.setDistance(1000f)
        part.add(fir)
        groundPart = GroundPart2("stump", 50f)
        groundPart.useWinter = true
        groundPart.setDistance(1000f)
        part.add(groundPart)
        groundPart = GroundPart2("hillLeft", 400f)
        groundPart.useWinter = true
        groundPart.setDistance(1200f)
        part.add(groundPart)
        groundPart = GroundPart2("haystack1", 300f)
        part.add(groundPart)
        groundPart.setDistance(1200f)
        groundPart = GroundPart2("haystack2", 300f)
        part.add(groundPart)
        groundPart.setDistance(1200f)
        groundPart = GroundPart2("fence", 250f)
        part.add(groundPart)
        groundPart.setDistance(1200f)
        val meadow = SheepMeadow()
        part.add(meadow)
        meadow.setDistance(1500f)
        groundPart = GroundPart2("barn", 350f)
        part.add(groundPart)
        groundPart.setDistance(1200f)
        // EggHunt, added further down, looks up a child named windMill in its container to hang
        // its egg actor on.
        val wind = WindWheel("windMill", 350f)
        part.add(wind)
        wind.setDistance(1200f)
        groundPart = GroundPart2("bridge", 1500f)
        groundPart.useWinter = true
        part.add(groundPart)
        groundPart.setDistance(1200f)
        groundPart = GroundPart2("bridgeShadow", 1500f)
        groundPart.setGroundAlpha(0.5f)
        groundPart.useWinter = true
        part.add(groundPart)
        groundPart.setDistance(1200f)
        val river = River()
        part.add(river)
        river.setDistance(1200f)
        groundPart = GroundPart2("riverBushRight", 300f)
        groundPart.useWinter = true
        groundPart.setDistance(1200f)
        part.add(groundPart)
        groundPart = GroundPart2("riverBushLeft", 1000f)
        groundPart.useWinter = true
        groundPart.setDistance(1200f)
        part.add(groundPart)
        // A BirdsPart tied to hillLeft, with offsetX set to 500.
        val balloonSpawner = BirdsPart(400f, "birds", "hillLeft")
        part.add(balloonSpawner)
        balloonSpawner.setDistance(1500f)
        balloonSpawner.offsetX = 500f
        val villageHill = GroundPart2("villageHill", 1500f)
        villageHill.useWinter = true
        villageHill.setDistance(1500f)
        part.add(villageHill)
        val village = Village("village")
        village.setDistance(1500f)
        part.add(village)
        val woodland = GroundPart2("woodland", 2000f)
        woodland.useWinter = true
        woodland.setDistance(1500f)
        part.add(woodland)
        groundPart = GroundPart2("hillRight", 1000f)
        groundPart.useWinter = true
        groundPart.setDistance(1200f)
        part.add(groundPart)
        groundPart = GroundPart2("hillRightFrontForest", 1000f)
        groundPart.useWinter = true
        groundPart.setDistance(1200f)
        part.add(groundPart)
        groundPart = GroundPart2("hillRightBackForest", 1800f)
        groundPart.useWinter = true
        groundPart.setDistance(1200f)
        part.add(groundPart)
        val firRow = FirRow()
        firRow.setDistance(1200f)
        part.add(firRow)
        val snowmanPart =  SnowmanPart("snowman")
        snowmanPart.worldX = 380f
        snowmanPart.worldY = 510f
        snowmanPart.setDistance(1000f)
        part.add(snowmanPart)
        // Planes fly at speed 1000 and scale 0.1, with y limited to -40..380 and x to 350..1100.
        val airplaneSpawner = AirplaneSpawner()
        airplaneSpawner.speed = 1000f
        airplaneSpawner.scale = 0.1f
        airplaneSpawner.yRange = FloatRange(-40f, 380f)
        airplaneSpawner.xRange = FloatRange(350f, 1100f)
        part.add(airplaneSpawner)
        // Balloons take their x from BalloonPlacement; the scroll offset follows the view, for
        // example 900 at view scale 2.
        val spawner = BalloonSpawner("balloons", "hillRight")
        spawner.positionProvider = BalloonPlacement(spawner, view)
        spawner.setScrollOffset(view.scale * 450f)
        spawner.setDistance(1500f)
        part.add(spawner)
        // Mountains sit at 2000, the largest distance set here.
        val range = MountainRange()
        part.add(range)
        range.setDistance(2000f)
        // Pumpkins are placed at world 312, 508, with scaleJitter 0.1 around a base scale of 1.
        val pumpkinPart = PumpkinPart(-50f)
        pumpkinPart.setDistance(1000f)
        pumpkinPart.worldX = 312f
        pumpkinPart.worldY = 508f
        pumpkinPart.scaleJitter = 0.1f
        pumpkinPart.baseScale = 1f
        part.add(pumpkinPart)

        // The egg hunt part is added only while the model is enabled, and only after the windmill
        // it attaches to.
        if (this.context.eggHuntModel.isEnabled){
            part.add(EggHunt())
        }

        // Built last with the same wind model; play state is set before start, so start runs with
        // the current play state already applied.
        this.soundController = ValleySoundController(this.context, this.windModel)
        this.soundController.setPlay(this.isPlay)
        this.soundController.start()
    }

    override fun doPlayChange(value: Boolean) {
        this.windModel.setEnabled(value)
        this.soundController.setPlay(value)
    }

    companion object {
    }
}
