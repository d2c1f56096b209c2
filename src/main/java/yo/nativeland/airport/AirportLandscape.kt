/*
 * Builds the airport scene and connects its sound and planes. doInit creates the view and sets a
 * stepped horizon outline. It then places every part under one SeasonBookPart, each at its own
 * distance, and keeps the RunawayLayer in a field because getRunawayController, takeShot and
 * onTrackEvent reach the planes through it. The SoundController is created last, set to the
 * current play state and started; doPlayChange then updates it, and doDispose releases it before
 * the base dispose. Both lateinit fields are usable only after doInit has run.
 */
package yo.nativeland.airport

import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.core.HorizonLine
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart2
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.halloween.PumpkinPart
import yo.nativeland.airport.city.CityLayout
import yo.nativeland.airport.runaway.RunawayLayer
import yo.nativeland.airport.terminal.TerminalPart

class AirportLandscape() : Landscape() {

    companion object

    /**
     * Returns the runaway layer's planes; calling it before doInit throws, since runaway is
     * lateinit.
     */
    fun getRunawayController() = runaway.planes
    private lateinit var runaway: RunawayLayer
    private lateinit var soundController: SoundController

    override fun doDispose() {
        // Sound is released before the base dispose; this throws if doInit never set
        // soundController.
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        view.scaleFactor = 1.2625f
        view.contentHeight = 200f
        setView(view)

        // The outline spans x 0 to 960 as flat steps joined by vertical edges, e.g. height 240 up
        // to x 150, then 320 up to x 225; the only slanted segment runs from (390, 290) to (460,
        // 300).
        val horizonLine = HorizonLine(arrayOf(
            Point2(0f, 240f),
            Point2(150f, 240f),
            Point2(150f, 320f),
            Point2(225f, 320f),
            Point2(225f, 180f),
            Point2(328f, 180f),

            Point2(328f, 290f),
            Point2(390f, 290f),
            Point2(460f, 300f),
            Point2(460f, 340f),

            Point2(520f, 340f),
            Point2(520f, 260f),
            Point2(640f, 260f),
            Point2(640f, 330f),

            Point2(690f, 330f),
            Point2(690f, 230f),
            Point2(757f, 230f),
            Point2(757f, 360f),
            Point2(757f, 370f),
            Point2(960f, 370f)
        ))
        view.setHorizonLine(horizonLine)

        val seasonBook = SeasonBookPart()
        seasonBook.setNativeLandscape(this, 2)
        view.rootPart.add(seasonBook)

        // One variable is reused for every part, so each part's settings must be applied before
        // the variable is reassigned.
        var part: LandscapePart
        part = GroundPart("ground_mc", 10f, 250f)
        part.snowEnabled = true
        seasonBook.add(part)
        part.setDistance(200f)

        part = GroundPart2("trees_mc", 400f)
        part.setDistance(400f)
        seasonBook.add(part)

        part = SignRow()
        part.setDistance(200f)
        seasonBook.add(part)

        part = BeaconRow()
        part.setDistance(200f)
        seasonBook.add(part)

        part = LanternRow()
        part.setDistance(250f)
        seasonBook.add(part)

        part = PoleRow()
        part.setDistance(250f)
        seasonBook.add(part)

        part = WindSock()
        part.setDistance(200f)
        seasonBook.add(part)

        part = CityLayout()
        seasonBook.add(part)

        part = TerminalPart()
        part.setDistance(280f)
        seasonBook.add(part)

        runaway = RunawayLayer()
        runaway.setDistance(250f)
        seasonBook.add(runaway)

        part = BirdsPart(300f, "birds", "ground_mc")
        part.setDistance(300f)
        seasonBook.add(part)
        part.offsetX = 1000f

        part = PumpkinPart(200f)
        part.worldX = 540f
        part.worldY = 500f
        part.scaleJitter = 0.1f
        part.baseScale = 0.8f
        seasonBook.add(part)

        if (context.eggHuntModel.isEnabled) {
            part = BeaconEggHunt()
            seasonBook.add(part)
        }

        soundController = SoundController(context)
        // Play state is applied before start, so the ambient sound begins in the landscape's
        // current paused or playing state.
        soundController.setPlaying(isPlay)
        soundController.start()
    }

    override fun doPlayChange(isPlaying: Boolean) {
        soundController.setPlaying(isPlaying)
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        val planes = runaway.planes
        // Builds an extra plane in the takeoff container just for the shot, mirrored through both
        // setFlipX and scaleX -1, with its skin labels flipped too.
        val plane = planes.createPlane(planes.takeoffContainer, "elParaguas")
        plane.updateLighting()
        plane.getActor().setFlipX(true)
        plane.flipSkinLabels()

        val actor = plane.getActor()
        val name = "screenshot-plane"
        actor.name = name
        val scale = view.scale
        // Position is measured from the view centre in view-scale units, e.g. width 1000 and scale
        // 2 give x 600 and y -400.
        actor.worldX = view.width / 2 + 50 * scale
        actor.worldY = -200 * scale
        actor.rotation = 0.1745329252f
        actor.scaleX = -1f

        var light = actor.container.getChildByName("topLight_mc")
        light.isVisible = true
        light.alpha = 0.5f
        // The callback runs immediately, without waiting for a redraw.
        callback()
    }

    override fun onTrackEvent(trackId: String) {
        val planes = runaway.planes
        // trackId is ignored; every track event adds one more initial plane.
        planes.addInitialPlane()
    }
}
