/*
 * Builds the seaside landscape. doInit creates the view and a SeasonBookPart root, then adds
 * mountains, front land, back land, village, sea, seagulls, airplanes, balloons, pumpkins and, if
 * egg hunt is enabled, the egg part. A SeasideSoundController made in doInit follows the play
 * state through doPlayChange and is disposed in doDispose before the base disposal.
 */
package yo.nativeland.seaside

import rs.core.FloatRange
import yo.core.location.climate.ClimateIds
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.airplane.AirplaneSpawner
import yo.lib.mp.gl.landscape.parts.balloon.BalloonSpawner
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinPart
import yo.nativeland.seaside.sea.Sea
import yo.nativeland.seaside.village.Village

class SeasideLandscape: Landscape() {
    /**
     * Set in doInit and exposed so other code can reach the sea part.
     */
    lateinit var seaController: Sea
    private lateinit var soundController: SeasideSoundController

    override fun doDispose() {
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        setShotId(ClimateIds.SEASIDE)
        val view = LandscapeView(this)
        view.setHorizonTilt(1f)
        view.bottomOffset = 200f
        view.setCoverScale(1f)
        this.setView(view)

        val root = SeasonBookPart()
        root.setNativeLandscape(this, 2)
        view.rootPart.add(root)

        root.add(Mountains())
        root.add(FrontLand())
        val backLand = SeasideBackLand()
        // This repeats the width SeasideBackLand already sets on itself.
        backLand.width = 300f
        root.add(backLand)
        val village = Village()
        village.width = 500f
        root.add(village)
        val seaController = Sea()
        root.add(seaController)
        this.seaController = seaController

        // The seagulls are built with the arguments 300, "birds" and "sea_mc".
        val birdsPart = BirdsPart(300f, "birds", "sea_mc")
        birdsPart.type = "seagull"
        root.add(birdsPart)
        // The offset is set after the part is added to the root.
        birdsPart.offsetX = 20f

        val spawner: AirplaneSpawner = AirplaneSpawner()
        // The y range is given as 400 to 310, so its first bound is the larger one.
        spawner.yRange = FloatRange(400f, 310f)
        spawner.delayRange = FloatRange(1000f, 2500f)
        spawner.speed = 1000f
        spawner.scale = 0.2f
        spawner.color = 0xffffff
        root.add(spawner)

        val balloonSpawner = BalloonSpawner("balloons", "backLand_mc")
        // The balloon scroll offset grows with the view scale, e.g. a view scale of 2 gives 830.
        balloonSpawner.setScrollOffset(view.scale * 415f)
        root.add(balloonSpawner)

        val pumpkinPart = PumpkinPart(200f)
        pumpkinPart.worldX = 677f
        pumpkinPart.worldY = 503f
        pumpkinPart.scaleJitter = 0.1f
        pumpkinPart.baseScale = 0.75f

        root.add(pumpkinPart)

        // The model is checked only once, here, so the egg part is added or left out for the
        // landscape's lifetime.
        if (context.eggHuntModel.isEnabled) {
            root.add(EggHuntPart())
        }

        soundController = SeasideSoundController(context)
        // The paused state is set before start, so the first sound update already matches whether
        // the landscape plays.
        soundController.setPlaying(isPlay)
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        soundController.setPlaying(play)
    }

    companion object
}
