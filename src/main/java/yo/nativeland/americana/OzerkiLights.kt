/*
 * Builds a layer of lit windows for one landscape part and keeps its colours matched to the
 * landscape context. doInit creates a BuildingLights and takes its window sheet. It then runs
 * eight grid methods, and each one increments the sheet's room count and adds one quad per window
 * with a random window colour. The sheet is rebuilt once all the quads are in, and then time,
 * location and colour transforms are pushed into the lights. Later context changes refresh either
 * all of these or only the colours.
 */
package yo.nativeland.americana

import kotlin.math.ceil
import rs.lib.mp.color.ColorUtil
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.building.lights.BuildingLightColors
import yo.nativeland.shared.effects.building.lights.BuildingLights
import yo.nativeland.shared.effects.building.lights.WindowSheet

class OzerkiLights : LandscapePart("ozerki") {
    /**
     * Created in doInit, so nothing may use it before initialisation; its windowSheet is what the
     * grid methods fill.
     */
    private lateinit var lights: BuildingLights
    /**
     * Allocated once and refilled by every colour refresh.
     */
    private val lightTransform = ColorUtil.createColorTransform()
    /**
     * Alias of lights.windowSheet that every grid method writes to, so it must be assigned before
     * any grid runs.
     */
    private lateinit var sheet: WindowSheet

    // Each grid adds the lit windows of one building, positions and sizes are in scaled landscape units
    private fun addLightsGridA() {
        // deltaX is the first column's x and marginX the running top of the current row; deltaY
        // and marginY are the column and row gaps, derived from where the second column and row
        // start.
        val deltaX = scale * 8.3f
        var marginX = scale * 41.1f
        val widthX = scale * 14.45f
        val heightY = scale * 6.9f
        // 24 - (8.3 + 14.45) = 1.25 scaled units between columns, so the second window starts at
        // exactly 24.
        val deltaY = scale * 24f - (deltaX + widthX)
        // Uses marginX before the loop moves it: 56.1 - (41.1 + 6.9) = 8.1, so the second row's
        // top lands at 56.1.
        val marginY = scale * 56.1f - (marginX + heightY)
        for (y in 0..2) {
            var x1 = deltaX
            for (x in 0..1) {
                sheet.roomCount += 1
                val roomType = BuildingLightColors.randomWindowColor()
                // Sizes are rounded up with ceil, while positions keep their fractional values.
                sheet.addQuad(
                    roomType,
                    x1,
                    marginX,
                    ceil(widthX.toDouble()).toFloat(),
                    ceil(heightY.toDouble()).toFloat()
                )
                x1 += widthX + deltaY
            }
            marginX += heightY + marginY
        }
        // Second block: three rows of three with a 60.25 - (44.7 + 14.3) = 1.25 gap, making 15
        // quads for this method.
        val deltaX2 = scale * 44.7f
        var marginX2 = scale * 45.75f
        val widthX2 = scale * 14.3f
        val heightY2 = scale * 7.8f
        val deltaY2 = scale * 60.25f - (deltaX2 + widthX2)
        val marginY2 = scale * 61.75f - (marginX2 + heightY2)
        for (y2 in 0..2) {
            var x2n = deltaX2
            for (x3 in 0..2) {
                sheet.roomCount += 1
                val roomType2 = BuildingLightColors.randomWindowColor()
                sheet.addQuad(
                    roomType2,
                    x2n,
                    marginX2,
                    ceil(widthX2.toDouble()).toFloat(),
                    ceil(heightY2.toDouble()).toFloat()
                )
                x2n += widthX2 + deltaY2
            }
            marginX2 += heightY2 + marginY2
        }
    }

    private fun addLightsGridB() {
        val deltaX = scale * 199.65f
        var marginX = scale * 40.05f
        // Ten equal windows share a 95.95-unit span, so each one is 9.595 scaled units wide.
        val widthX = scale * 95.95f / 10
        val heightY = scale * 6.95f
        // The stride equals the width, so the windows in a row abut.
        val deltaY = 0.0f + widthX
        val marginY = scale * 55.05f - (marginX + heightY)
        for (y in 0..4) {
            var x1 = deltaX
            for (x in 0..9) {
                sheet.roomCount += 1
                val roomType = BuildingLightColors.randomWindowColor()
                // The width is ceil of the stride, but x advances by the unrounded stride, so each
                // quad reaches at least the next one's left edge: rounding can overlap neighbours
                // but never leaves a gap.
                sheet.addQuad(
                    roomType,
                    x1,
                    marginX,
                    ceil(deltaY.toDouble()).toFloat(),
                    ceil(heightY.toDouble()).toFloat()
                )
                x1 += deltaY
            }
            marginX += heightY + marginY
            // These unscaled 1.0 steps put row 2 one unit lower than even spacing and rows 3 and 4
            // two units lower; 50 quads in all.
            if (y == 1) {
                marginX += 1.0f
            }
            if (y == 2) {
                marginX += 1.0f
            }
        }
    }

    private fun addLightsGridC() {
        val deltaX = scale * 323f
        var marginX = scale * 25.05f
        // Eight abutting windows across 67.65 units in three rows make 24 quads; row gap 40.05 -
        // (25.05 + 6.65) = 8.35.
        val widthX = scale * 67.65f / 8
        val heightY = scale * 6.65f
        val deltaY = 0.0f + widthX
        val marginY = scale * 40.05f - (marginX + heightY)
        for (y in 0..2) {
            var x1 = deltaX
            for (x in 0..7) {
                sheet.roomCount += 1
                val roomType = BuildingLightColors.randomWindowColor()
                sheet.addQuad(
                    roomType,
                    x1,
                    marginX,
                    ceil(deltaY.toDouble()).toFloat(),
                    ceil(heightY.toDouble()).toFloat()
                )
                x1 += deltaY
            }
            marginX += heightY + marginY
        }
    }

    private fun addLightsGridD() {
        val deltaX = scale * 506.45f
        var marginX = scale * 20.5f
        // Each of the two rows holds one window at deltaX and then three abutting ones from
        // 525.65, eight quads in all; x and y serve as window width and height.
        var x = scale * 9.65f / 1
        var y = scale * 6f
        // 34.5 - (20.5 + 6) = 8, so the second row's top is at 34.5.
        val marginY = scale * 34.5f - (marginX + y)
        for (y2 in 0..1) {
            sheet.roomCount += 1
            var rt = BuildingLightColors.randomWindowColor()
            sheet.addQuad(rt, deltaX, marginX, ceil(x.toDouble()).toFloat(), ceil(y.toDouble()).toFloat())
            var x2 = scale * 525.65f
            for (x3 in 0..2) {
                sheet.roomCount += 1
                rt = BuildingLightColors.randomWindowColor()
                sheet.addQuad(rt, x2, marginX, ceil(x.toDouble()).toFloat(), ceil(y.toDouble()).toFloat())
                x2 += 0.0f + x
            }
            marginX += y + marginY
        }
    }

    private fun addLightsGridE() {
        val deltaX = scale * 568.75f
        var marginX = scale * 6f
        // Twelve abutting windows across 91.5 units in three rows make 36 quads; row gap 21 - (6 +
        // 7.65) = 7.35.
        val widthX = scale * 91.5f / 12
        val heightY = scale * 7.65f
        val deltaY = 0.0f + widthX
        val marginY = scale * 21f - (marginX + heightY)
        for (y in 0..2) {
            var x1 = deltaX
            for (x in 0..11) {
                sheet.roomCount += 1
                val roomType = BuildingLightColors.randomWindowColor()
                sheet.addQuad(
                    roomType,
                    x1,
                    marginX,
                    ceil(deltaY.toDouble()).toFloat(),
                    ceil(heightY.toDouble()).toFloat()
                )
                x1 += deltaY
            }
            marginX += heightY + marginY
        }
    }

    private fun addLightsGridF() {
        val deltaX = scale * 725.1f
        var marginX = scale * 46.7f
        val widthX = scale * 22.3f
        val heightY = scale * 6.5f
        // Columns 756.5 - (725.1 + 22.3) = 9.1 apart; four rows of two make eight quads.
        val deltaY = scale * 756.5f - (deltaX + widthX)
        val marginY = scale * 61.7f - (marginX + heightY)
        for (y in 0..3) {
            var x1 = deltaX
            for (x in 0..1) {
                sheet.roomCount += 1
                val roomType = BuildingLightColors.randomWindowColor()
                sheet.addQuad(
                    roomType,
                    x1,
                    marginX,
                    ceil(widthX.toDouble()).toFloat(),
                    ceil(heightY.toDouble()).toFloat()
                )
                x1 += widthX + deltaY
            }
            marginX += heightY + marginY
        }
    }

    private fun addLightsGridG() {
        val deltaX = scale * 1009.35f
        var marginX = scale * 54.45f
        val widthX = scale * 14.2f
        val heightY = scale * 6.1f
        // Gap 1024.8 - (1009.35 + 14.2) = 1.25; four rows of three make 12 quads.
        val deltaY = scale * 1024.8f - (deltaX + widthX)
        val marginY = scale * 66.45f - (marginX + heightY)
        for (y in 0..3) {
            var x1 = deltaX
            for (x in 0..2) {
                sheet.roomCount += 1
                val roomType = BuildingLightColors.randomWindowColor()
                sheet.addQuad(
                    roomType,
                    x1,
                    marginX,
                    ceil(widthX.toDouble()).toFloat(),
                    ceil(heightY.toDouble()).toFloat()
                )
                x1 += widthX + deltaY
            }
            marginX += heightY + marginY
        }
        // A second block of two by two adds four more, for 16 in this method.
        val deltaX2 = scale * 1063.95f
        var marginX2 = scale * 49.7f
        val widthX2 = scale * 12.9f
        val heightY2 = scale * 6f
        val deltaY2 = scale * 1078f - (deltaX2 + widthX2)
        val marginY2 = scale * 61.7f - (marginX2 + heightY2)
        for (y2 in 0..1) {
            var x2n = deltaX2
            for (x3 in 0..1) {
                sheet.roomCount += 1
                val roomType2 = BuildingLightColors.randomWindowColor()
                sheet.addQuad(
                    roomType2,
                    x2n,
                    marginX2,
                    ceil(widthX2.toDouble()).toFloat(),
                    ceil(heightY2.toDouble()).toFloat()
                )
                x2n += widthX2 + deltaY2
            }
            marginX2 += heightY2 + marginY2
        }
    }

    private fun addLightsGridH() {
        val deltaX = scale * 1142.9f
        var marginX = scale * 40.3f
        // Eight abutting windows across 55.7 units in six rows make 48 quads.
        val widthX = scale * 55.7f / 8
        val heightY = scale * 7.05f
        val deltaY = 0.0f + widthX
        val marginY = scale * 54.3f - (marginX + heightY)
        for (y in 0..5) {
            var x1 = deltaX
            for (x in 0..7) {
                sheet.roomCount += 1
                val roomType = BuildingLightColors.randomWindowColor()
                sheet.addQuad(
                    roomType,
                    x1,
                    marginX,
                    ceil(deltaY.toDouble()).toFloat(),
                    ceil(heightY.toDouble()).toFloat()
                )
                x1 += deltaY
            }
            marginX += heightY + marginY
        }
    }

    init {
        // Every colour-transform lookup in this class uses the same 1200.
        setDistance(1200.0f)
    }

    override fun doInit() {
        // 205 equals the quads the eight grids add: 15 + 50 + 24 + 8 + 36 + 8 + 16 + 48.
        lights = BuildingLights(205)
        val windowSheet = this.lights.windowSheet
        this.sheet = windowSheet
        this.lights.name = "ozerki_lights"
        this.container.addChild(this.lights)
        addLightsGridA()
        addLightsGridB()
        addLightsGridC()
        addLightsGridD()
        addLightsGridE()
        addLightsGridF()
        addLightsGridG()
        addLightsGridH()
        // Runs once, after all eight grids, so the sheet is built from the full set of quads.
        this.sheet.rebuild()
        applyLightSettings()
    }

    override fun onDispose() {
        // The lights are detached before they are disposed; after that the container is disposed
        // and dob is cleared.
        this.container.removeChild(this.lights)
        this.lights.dispose()
        container.dispose()
        dob = null
    }

    override fun doPlay(value: Boolean) {
        this.lights.setPlay(value)
    }

    private fun applyLightSettings() {
        this.lights.setTimeModel(landscapeContext.time)
        this.lights.setLocation(landscapeContext.locationState.getCurrentInfo())
        refreshLightColors()
    }

    private fun refreshLightColors() {
        var stage = container
        // body is passed on even when it is null; snow is tinted only when that child exists.
        var body = stage.getChildByNameOrNull("body")
        var snow = stage.getChildByNameOrNull("snow")
        if (snow != null) {
            applyColorTransform(snow, 1200.0f, "snow")
        }
        applyColorTransform(body, 1200.0f)
        var ct = this.lightTransform
        // The "light" lookup fills the shared lightTransform, which is then handed to the lights
        // as their air vector.
        landscapeContext.findColorTransform(ct, 1200.0f, "light")
        this.lights.setAirVector(ct)
    }

    override fun doContextChange(delta: ContextDelta) {
        // A full change re-reads time, location and colours; a light-only change re-tints; any
        // other change is ignored.
        if (delta.allChanged) {
            applyLightSettings()
            return
        }
        if (!delta.lightChanged) {
            return
        }
        refreshLightColors()
    }

    companion object
}
