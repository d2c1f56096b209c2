package yo.nativeland.valley

import rs.lib.mp.color.ColorUtil
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.building.lights.BuildingLightColors
import yo.nativeland.shared.effects.building.lights.BuildingLights
import yo.nativeland.shared.effects.building.lights.WindowSheet

/**
 * Lights one window quad per rect in windowRects, which holds four numbers per rect (x, y, width,
 * height). The first 21 rects are skipped.
 */
class NightLights(name: String) : LandscapePart(name) {
    private lateinit var lights: BuildingLights
    private lateinit var sheet: WindowSheet
    private val colorTransform = ColorUtil.createColorTransform()

    private fun addLights() {
        val d = windowRects
        // For example, 100 values make 25 rects, and only indices 21 to 24 get lights.
        val n = d.size / 4
        // Rects before index 21 get no lights
        for (i in 21 until n) {
            val x = (d[i * 4] * getVectorScale()).toFloat()
            val y = (d[i * 4 + 1] * getVectorScale()).toFloat()
            val width = (d[i * 4 + 2] * getVectorScale()).toFloat()
            val height = (d[i * 4 + 3] * getVectorScale()).toFloat()
            val color = BuildingLightColors.randomWindowColor()
            val sheet = this.sheet
            // Size is rounded up, so a 3.2-wide window becomes 4 wide.
            sheet.addQuad(color, x, y, Math.ceil(width.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
            sheet.roomCount++
        }
    }

    private fun updateLights() {
        lights.setTimeModel(context.time)
        lights.setLocation(context.locationState.location)
        updateLightColor()
    }

    private fun updateLightColor() {
        val isWinter = context.momentEvent.getSeasonId() == "winter"
        // The surface name follows the season on every light update.
        addSurface(container, 1500f, if (isWinter) "snow" else "ground")
        val ct = colorTransform
        context.findColorTransform(ct, 1500f, "light")
        lights.airVector = ct
    }

    override fun doInit() {
        // The room count must match the loop in addLights, which covers one room per rect from
        // index 21 on.
        lights = BuildingLights(windowRects.size / 4 - 21)
        sheet = lights.windowSheet
        container.addChild(lights)
        addLights()
        // Rebuild only after every quad has been added.
        sheet.rebuild()
        lights.setPlay(isPlay)
        updateLights()
    }

    override fun doContextChange(delta: ContextDelta) {
        // A full change also resets time and location. A light-only change just recolours.
        if (delta.allChanged) {
            updateLights()
        } else if (delta.lightChanged) {
            updateLightColor()
        }
    }

    override fun doPlay(play: Boolean) {
        lights.setPlay(play)
    }

    override fun onDispose() {
        container.removeChild(lights)
        lights.dispose()
    }

    companion object {
        /**
         * The village's windows in vector units, x, y, width and height each; the first 21 are the
         * windows that stay dark.
         */
        private val windowRects = doubleArrayOf(
            // dark windows
            352.0, 612.0, 3.0, 4.0, 358.0, 612.0, 3.0, 4.0, 366.0, 610.0, 3.0, 4.0, 372.0, 610.0, 3.0, 4.0,
            381.0, 614.0, 3.0, 4.0, 387.0, 614.0, 3.0, 4.0, 395.0, 608.0, 3.0, 4.0, 401.0, 608.0, 3.0, 4.0,
            410.0, 611.0, 3.0, 4.0, 416.0, 611.0, 3.0, 4.0, 424.0, 606.0, 3.0, 4.0, 430.0, 606.0, 3.0, 4.0,
            439.0, 609.0, 3.0, 4.0, 445.0, 609.0, 3.0, 4.0, 453.0, 613.0, 3.0, 4.0, 459.0, 613.0, 3.0, 4.0,
            468.0, 607.0, 3.0, 4.0, 474.0, 607.0, 3.0, 4.0, 482.0, 610.0, 3.0, 4.0, 488.0, 610.0, 3.0, 4.0,
            496.0, 612.0, 3.0, 4.0,
            // windows lit at night
            356.0, 620.0, 3.0, 4.0, 384.0, 622.0, 3.0, 4.0, 413.0, 619.0, 3.0, 4.0, 442.0, 617.0, 3.0, 4.0,
            471.0, 615.0, 3.0, 4.0, 493.0, 620.0, 3.0, 4.0
        )
    }
}
