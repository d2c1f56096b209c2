/*
 * Builds and maintains the lit windows of a town landscape layer. doInit creates a BuildingLights
 * object and attaches it under the container's "body" child, or under the container itself. It
 * then fills the light's WindowSheet through the block methods, calls rebuild once and applies the
 * current context. Each block method walks a grid of rows and columns and adds one randomly
 * coloured quad per window, incrementing roomCount for each. Later context changes either rerun
 * the full time, location and colour update or only reapply colour transforms. doPlay and
 * onDispose forward to the lights, so they depend on doInit having run.
 */
package yo.nativeland.town

import kotlin.math.ceil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.building.lights.BuildingLightColors
import yo.nativeland.shared.effects.building.lights.BuildingLights
import yo.nativeland.shared.effects.building.lights.WindowSheet

class OzerkiLightsLandscape(path: String) : LandscapePart(path) {
    private val baseX: Int
    private val baseY: Int
    private lateinit var lights: BuildingLights
    private lateinit var sheet: WindowSheet

    init {
        // Both distances are 1200, the same distance updateBodyAndSnow passes to every
        // colour-transform lookup it makes.
        setDistance(1200.0f)
        setParallaxDistance(1200.0f)
        // Origin in unscaled vector units for block G and blocks H through Z, which add it before
        // multiplying by getVectorScale. Blocks AA and A–F use plain offsets instead.
        baseX = 296
        baseY = 58
    }

    /**
     * Grid of 8 rows by 3 windows. All coordinates are unscaled units multiplied by
     * getVectorScale, written s below.
     */
    private fun addBlockLightsA() {
        val x = getVectorScale() * 77.0f
        var y = getVectorScale() * 54.0f
        val quadWidth2 = getVectorScale() * 11.0f
        val quadHeight2 = getVectorScale() * 4.65f
        val spaceBetweenWindows2 = getVectorScale() * 5.0f
        // The gap is 64s − (54s + 4.65s) = 5.35s, so rows start every 10s: 54s, 64s, … 124s.
        // Columns step 11s + 5s = 16s.
        val rowSpacing2 = (getVectorScale() * 64.0f) - (y + quadHeight2)

        for (cc in 0 until 8) {
            var x2 = x
            for (c in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                // Only the size is rounded up with ceil; positions keep their fractional values,
                // so a quad can extend under one unit past its unrounded size.
                sheet.addQuad(color, x2, y, ceil(quadWidth2), ceil(quadHeight2))
                x2 += quadWidth2 + spaceBetweenWindows2
            }
            y += quadHeight2 + rowSpacing2
        }
    }

    /**
     * A single column of four windows at x = 131s. x2 is never advanced.
     */
    private fun addBlockLightsB() {
        val x = getVectorScale() * 131.0f
        var y = getVectorScale() * 90.0f
        val quadWidth = getVectorScale() * 8.8f
        val quadHeight = getVectorScale() * 5.8f
        getVectorScale()
        // This spacing is vertical. 98.1s − (90s + 5.8s) = 2.3s, so rows sit at 90s, 98.1s, 106.2s
        // and 114.3s.
        val spaceBetweenWindows = (getVectorScale() * 98.1f) - (y + quadHeight)

        for (cc in 0 until 4) {
            val x2 = x
            sheet.roomCount++
            val color = BuildingLightColors.randomWindowColor()
            sheet.addQuad(color, x2, y, ceil(quadWidth), ceil(quadHeight))
            y += quadHeight + spaceBetweenWindows
        }
    }

    /**
     * Grid of 5 rows by 4 windows. Columns step 10s + 3.2s = 13.2s.
     */
    private fun addBlockLightsC() {
        val x = getVectorScale() * 250.0f
        var y = getVectorScale() * 101.0f
        val quadWidth = getVectorScale() * 10.0f
        val quadHeight = getVectorScale() * 3.35f
        val spaceBetweenWindows = getVectorScale() * 3.2f
        // 106.8s − (101s + 3.35s) = 2.45s, so the row pitch is 5.8s.
        val rowSpacing = (getVectorScale() * 106.8f) - (y + quadHeight)

        for (cc in 0 until 5) {
            var x2 = x
            for (c in 0 until 4) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, x2, y, ceil(quadWidth), ceil(quadHeight))
                x2 += quadWidth + spaceBetweenWindows
            }
            y += quadHeight + rowSpacing
        }
    }

    /**
     * Grid of 6 rows by 3 windows, starting far to the right at x = 1503s.
     */
    private fun addBlockLightsD() {
        val x = getVectorScale() * 1503.0f
        var y = getVectorScale() * 108.0f
        val windowWidth = getVectorScale() * 18.45f
        val windowHeight = getVectorScale() * 8.35f
        // Despite the name, this is the horizontal gap: 1529.05s − (1503s + 18.45s) = 7.6s, giving
        // a column pitch of 26.05s.
        val sideSpacing = (getVectorScale() * 1529.05f) - (x + windowWidth)
        // 128.65s − (108s + 8.35s) = 12.3s, giving a row pitch of 20.65s.
        val rowSpacing = (getVectorScale() * 128.65f) - (y + windowHeight)

        for (cc in 0 until 6) {
            var x2 = x
            for (c in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, x2, y, ceil(windowWidth), ceil(windowHeight))
                x2 += windowWidth + sideSpacing
            }
            y += windowHeight + rowSpacing
        }
    }

    /**
     * Two parts: a top pair of 15s-wide windows, then 8 rows of three 17s-wide windows, all
     * starting at x = 1583.65s.
     */
    private fun addBlockLightsE() {
        val x = getVectorScale() * 1583.65f
        var y = getVectorScale() * 76.1f
        val quadWidth2 = getVectorScale() * 15.0f
        val quadHeight2 = getVectorScale() * 6.55f
        val spaceBetweenWindows2 = getVectorScale() * 4.0f
        // 94.45s − (76.1s + 6.55s) = 11.8s, so advancing past the top pair lands y exactly on
        // 94.45s.
        val spaceBetweenWindows = (getVectorScale() * 94.45f) - (y + quadHeight2)

        var x1 = x
        for (a in 0 until 2) {
            sheet.roomCount++
            val color = BuildingLightColors.randomWindowColor()
            sheet.addQuad(color, x1, y, ceil(quadWidth2), ceil(quadHeight2))
            x1 += quadWidth2 + spaceBetweenWindows2
        }

        y += quadHeight2 + spaceBetweenWindows
        val quadWidth = getVectorScale() * 17.0f
        // This is computed after y has advanced, so it uses 94.45s: 107.65s − (94.45s + 6.55s) =
        // 6.65s, giving a row pitch of 13.2s. The lower rows keep quadHeight2 and the 4s gap but
        // use the wider quadWidth, so columns step 21s instead of 19s.
        val spaceBetweenWindows1 = (getVectorScale() * 107.65f) - (y + quadHeight2)

        for (cc in 0 until 8) {
            var x2 = x
            for (c in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, x2, y, ceil(quadWidth), ceil(quadHeight2))
                x2 += quadWidth + spaceBetweenWindows2
            }
            y += quadHeight2 + spaceBetweenWindows1
        }
    }

    /**
     * Grid of 3 rows by 3 windows.
     */
    private fun addBlockLightsF() {
        val current_x = getVectorScale() * 1656.3f
        var current_y = getVectorScale() * 119.0f
        val windowWidth = getVectorScale() * 12.0f
        val windowHeight = getVectorScale() * 6.55f
        // 1673.2s − (1656.3s + 12s) = 4.9s, giving a column pitch of 16.9s. sideSpacing is the
        // vertical gap: 135.3s − 125.55s = 9.75s, giving a row pitch of 16.3s.
        val spaceRight = (getVectorScale() * 1673.2f) - (current_x + windowWidth)
        val sideSpacing = (getVectorScale() * 135.3f) - (current_y + windowHeight)

        for (cc in 0 until 3) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Pushes the context's time model and current location info into lights, then reapplies all
     * colour transforms. Called from doInit and on full or moment changes.
     */
    private fun updateLightsFromWeather() {
        lights.setTimeModel(getContext().time)
        lights.setLocation(getContext().locationState.getCurrentInfo())
        updateBodyAndSnow()
    }

    /**
     * Tints the building and the optional snow layer, then hands the light colour to lights.
     * doContextChange calls it alone when only lighting changed.
     */
    private fun updateBodyAndSnow() {
        val container = getContainer()
        // Defaults to the whole container, which receives the building transform when no "body_mc"
        // child exists.
        var buildingItself: DisplayObject = container
        val body = container.getChildByNameOrNull("body_mc")
        if (body != null) {
            buildingItself = body
            // "snow_mc" is looked up only when "body_mc" exists. Without a body, snow gets no
            // separate "snow" transform and is covered by the container's one.
            val snow = container.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                applyColorTransform(snow, 1200.0f, "snow")
            }
        }
        applyColorTransform(buildingItself, 1200.0f)
        // The current stage's colorMultiplier object is passed to the context's "light" lookup and
        // then given to lights as the air vector.
        val airVector = PixiStage.getCurrent().colorMultiplier
        getContext().findColorTransform(airVector, 1200.0f, "light")
        lights.setAirVector(airVector)
    }

    /**
     * Grid of 4 rows by 3 windows. It starts at x = (296 + 16.35)s = 312.35s and y = (58 + 26.25)s
     * = 84.25s.
     */
    private fun addBlockLightsG() {
        var current_x = (baseX + 16.35f) * getVectorScale()
        var current_y = (baseY + 26.25f) * getVectorScale()
        val windowWidth = getVectorScale() * 10.55f
        val windowHeight = getVectorScale() * 6.45f
        // (327.2s) − (312.35s + 10.55s) = 4.3s, giving a column pitch of 14.85s. The vertical gap
        // is 100.25s − 90.7s = 9.55s, giving a row pitch of 16s.
        val spaceRight = ((baseX + 31.2f) * getVectorScale()) - (current_x + windowWidth)
        val sideSpacing = ((baseY + 42.25f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 4) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Two parts built from pairs of 7.575s-wide windows. Upper rows have three pairs; lower rows
     * have two pairs, then one pair.
     */
    private fun addBlockLightsH() {
        var current_x = (baseX + 605.2f) * getVectorScale()
        var current_y = (baseY + 53.35f) * getVectorScale()
        val windowWidth = getVectorScale() * 7.575f
        val windowHeight = getVectorScale() * 4.6f
        // The gap separates pairs, so two widths are subtracted: 917.7s − (901.2s + 15.15s) =
        // 1.35s. Each pair therefore steps 16.5s. The vertical gap is (58 + 62.9)s − (58 + 53.35 +
        // 4.6)s = 4.95s, giving a row pitch of 9.55s.
        val spaceRight = ((baseX + 621.7f) * getVectorScale()) - (current_x + 2 * windowWidth)
        val sideSpacing = ((baseY + 62.9f) * getVectorScale()) - (current_y + windowHeight)

        // Upper part: rows of six windows, grouped in pairs
        for (cc in 0 until 3) {
            var current_x2 = current_x
            for (ccc in 0 until 6) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth
                // The gap is added only after the 2nd, 4th and 6th window, giving x offsets of 0,
                // 7.575s, 16.5s, 24.075s, 33s and 40.575s.
                if ((ccc + 1) % 2 == 0) current_x2 += spaceRight
            }
            current_y += windowHeight + sideSpacing
        }

        // Lower part: rows of four windows in pairs, then two windows from the fourth row on
        current_x = (baseX + 621.7f) * getVectorScale()
        // The lower part starts at 917.7s, the x of the upper rows' second pair. It continues from
        // the y the upper loop left, (58 + 53.35 + 3 × 9.55)s = (58 + 82.0)s.
        var windowCount = 4
        for (cc in 0 until 7) {
            var current_x2 = current_x
            for (ccc in 0 until windowCount) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth
                if ((ccc + 1) % 2 == 0) current_x2 += spaceRight
            }
            current_y += windowHeight + sideSpacing
            // After the first lower row, y would be (58 + 91.55)s. Instead it is forced to (58 +
            // 94.85)s, and later rows step 9.55s from there.
            if (cc == 0) current_y = ((baseY + 94.85f) * getVectorScale()) // skip gap
            // After the third lower row, x moves one pair pitch right to 934.2s, and rows 4–7 hold
            // a single pair. The lower part has 3 × 4 + 4 × 2 = 20 windows, so the block has 38 in
            // total.
            if (cc == 2) {
                current_x = (baseX + 638.2f) * getVectorScale()
                windowCount = 2
            }
        }
    }

    /**
     * Grid of 8 rows by 5 windows with no horizontal gap. Because widths are rounded up with ceil
     * but x advances by the unrounded width, neighbours touch or overlap by under one unit. The
     * row pitch is 77.05s − 69.45s = 7.6s.
     */
    private fun addBlockLightsI() {
        val current_x = (baseX + 665.05f) * getVectorScale()
        var current_y = (baseY + 69.45f) * getVectorScale()
        val windowWidth = getVectorScale() * 9.74f
        val windowHeight = getVectorScale() * 5.58f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 77.05f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 8) {
            var current_x2 = current_x
            for (ccc in 0 until 5) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 6 rows by 3 windows. spaceRight = 765.5s − 760.1s = 5.4s, giving a column pitch of
     * 18.7s. The row pitch is 40.95s − 29.5s = 11.45s.
     */
    private fun addBlockLightsJ() {
        val current_x = (baseX + 746.8f) * getVectorScale()
        var current_y = (baseY + 29.5f) * getVectorScale()
        val windowWidth = getVectorScale() * 13.3f
        val windowHeight = getVectorScale() * 4.6f
        val spaceRight = ((baseX + 765.5f) * getVectorScale()) - (current_x + windowWidth)
        val sideSpacing = ((baseY + 40.95f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 6) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 8 rows by 5 abutting 11.96s-wide windows with a row pitch of 56.1s − 48.5s = 7.6s.
     */
    private fun addBlockLightsK() {
        val current_x = (baseX + 811.45f) * getVectorScale()
        var current_y = (baseY + 48.5f) * getVectorScale()
        val windowWidth = getVectorScale() * 11.96f
        val windowHeight = getVectorScale() * 5.58f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 56.1f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 8) {
            var current_x2 = current_x
            for (ccc in 0 until 5) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 8 rows by 5 abutting 8.76s-wide windows with a row pitch of 56.7s − 50.15s = 6.55s.
     */
    private fun addBlockLightsL() {
        val current_x = (baseX + 906.95f) * getVectorScale()
        var current_y = (baseY + 50.15f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.76f
        val windowHeight = getVectorScale() * 3.15f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 56.7f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 8) {
            var current_x2 = current_x
            for (ccc in 0 until 5) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 6 rows by 4 abutting windows with a row pitch of 27.8s − 16.45s = 11.35s.
     */
    private fun addBlockLightsM() {
        val current_x = (baseX + 959.25f) * getVectorScale()
        var current_y = (baseY + 16.45f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.6375f
        val windowHeight = getVectorScale() * 5.45f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 27.8f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 6) {
            var current_x2 = current_x
            for (ccc in 0 until 4) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Same grid, sizes and rows as block M, shifted 43.55 units further right.
     */
    private fun addBlockLightsN() {
        val current_x = (baseX + 1002.8f) * getVectorScale()
        var current_y = (baseY + 16.45f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.6375f
        val windowHeight = getVectorScale() * 5.45f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 27.8f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 6) {
            var current_x2 = current_x
            for (ccc in 0 until 4) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 4 rows by 3 windows. spaceRight = 1058.55 − 1054.25 = 4.3 units, giving a column
     * pitch of 14.85s and a row pitch of 16s, the same as block G.
     */
    private fun addBlockLightsO() {
        val current_x = (baseX + 1043.7f) * getVectorScale()
        var current_y = (baseY + 57.7f) * getVectorScale()
        val windowWidth = getVectorScale() * 10.55f
        val windowHeight = getVectorScale() * 6.45f
        val spaceRight = ((baseX + 1058.55f) * getVectorScale()) - (current_x + windowWidth)
        val sideSpacing = ((baseY + 73.7f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 4) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 6 rows by 3 windows. spaceRight = 1111.85 − 1109.2 = 2.65 units, giving a column
     * pitch of 9.3s. The row pitch is 43.15s − 29.75s = 13.4s.
     */
    private fun addBlockLightsP() {
        val current_x = (baseX + 1102.55f) * getVectorScale()
        var current_y = (baseY + 29.75f) * getVectorScale()
        val windowWidth = getVectorScale() * 6.65f
        val windowHeight = getVectorScale() * 5.4f
        val spaceRight = ((baseX + 1111.85f) * getVectorScale()) - (current_x + windowWidth)
        val sideSpacing = ((baseY + 43.15f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 6) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 4 rows by 2 abutting windows with a row pitch of 64.5s − 55.55s = 8.95s.
     */
    private fun addBlockLightsQ() {
        val current_x = (baseX + 1133.2f) * getVectorScale()
        var current_y = (baseY + 55.55f) * getVectorScale()
        val windowWidth = getVectorScale() * 9.95f
        val windowHeight = getVectorScale() * 4.3f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 64.5f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 4) {
            var current_x2 = current_x
            for (ccc in 0 until 2) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 4 rows by 3 abutting windows with a row pitch of 61.8s − 52.25s = 9.55s.
     */
    private fun addBlockLightsR() {
        val current_x = (baseX + 62.0f) * getVectorScale()
        var current_y = (baseY + 52.25f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.766666f
        val windowHeight = getVectorScale() * 4.6f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 61.8f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 4) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 5 rows by 3 windows. spaceRight = 1178.25 − 1174.8 = 3.45 units, giving a column
     * pitch of 11.9s. The row pitch is 11.45s.
     */
    private fun addBlockLightsS() {
        val current_x = (baseX + 1166.35f) * getVectorScale()
        var current_y = (baseY + 29.45f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.45f
        val windowHeight = getVectorScale() * 4.6f
        val spaceRight = ((baseX + 1178.25f) * getVectorScale()) - (current_x + windowWidth)
        val sideSpacing = ((baseY + 40.9f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 5) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 4 rows by 2 abutting windows with a row pitch of 71.55s − 64.3s = 7.25s.
     */
    private fun addBlockLightsT() {
        val current_x = (baseX + 94.25f) * getVectorScale()
        var current_y = (baseY + 64.3f) * getVectorScale()
        val windowWidth = getVectorScale() * 7.4f
        val windowHeight = getVectorScale() * 3.95f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 71.55f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 4) {
            var current_x2 = current_x
            for (ccc in 0 until 2) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 6 rows by 3 windows. spaceRight = 143.75 − 140.15 = 3.6 units, giving a column pitch
     * of 12.35s. The row pitch is 29.6s − 15.25s = 14.35s.
     */
    private fun addBlockLightsU() {
        val current_x = (baseX + 131.4f) * getVectorScale()
        var current_y = (baseY + 15.25f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.75f
        val windowHeight = getVectorScale() * 5.8f
        val spaceRight = ((baseX + 143.75f) * getVectorScale()) - (current_x + windowWidth)
        val sideSpacing = ((baseY + 29.6f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 6) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 5 rows by 3 abutting windows with a row pitch of 52.4s − 42.85s = 9.55s.
     */
    private fun addBlockLightsV() {
        val current_x = (baseX + 171.9f) * getVectorScale()
        var current_y = (baseY + 42.85f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.783334f
        val windowHeight = getVectorScale() * 4.6f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 52.4f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 5) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * The largest grid: 16 rows by 5 abutting windows, 80 quads. The row pitch is 34.15s − 28.15s
     * = 6s, leaving a 2.7s gap under each 3.3s-high row.
     */
    private fun addBlockLightsW() {
        val current_x = (baseX + 292.35f) * getVectorScale()
        var current_y = (baseY + 28.15f) * getVectorScale()
        val windowWidth = getVectorScale() * 7.25f
        val windowHeight = getVectorScale() * 3.3f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 34.15f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 16) {
            var current_x2 = current_x
            for (ccc in 0 until 5) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 7 rows by 3 abutting windows with a row pitch of 37.6s − 28.5s = 9.1s.
     */
    private fun addBlockLightsX() {
        val current_x = (baseX + 432.9f) * getVectorScale()
        var current_y = (baseY + 28.5f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.766666f
        val windowHeight = getVectorScale() * 4.6f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 37.6f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 7) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 4 rows by 3 abutting windows with a row pitch of 53.15s − 45.55s = 7.6s.
     */
    private fun addBlockLightsY() {
        val current_x = (baseX + 472.95f) * getVectorScale()
        var current_y = (baseY + 45.55f) * getVectorScale()
        val windowWidth = getVectorScale() * 8.316667f
        val windowHeight = getVectorScale() * 5.58f
        val spaceRight = 0.0f
        val sideSpacing = ((baseY + 53.15f) * getVectorScale()) - (current_y + windowHeight)

        for (cc in 0 until 4) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    private fun addBlockLightsZ() {
        val current_x = (baseX + 572.65f) * getVectorScale()
        var current_y = (baseY + 48.9f) * getVectorScale()
        val windowWidth = getVectorScale() * 7.575f
        val windowHeight = getVectorScale() * 4.55f
        // As in block H, two widths are subtracted because the gap separates pairs: 589.15 −
        // (572.65 + 15.15) = 1.35 units. The row pitch is 58.4s − 48.9s = 9.5s.
        val spaceRight = ((baseX + 589.15f) * getVectorScale()) - (current_x + 2 * windowWidth)
        val sideSpacing = ((baseY + 58.4f) * getVectorScale()) - (current_y + windowHeight)

        // Each row: two pairs of windows with a gap between them
        for (cc in 0 until 3) {
            var current_x2 = current_x
            for (ccc in 0 until 4) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth
                // The gap follows only the second window, giving x offsets of 0, 7.575s, 16.5s and
                // 24.075s.
                if (ccc == 1) current_x2 += spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    /**
     * Grid of 10 rows by 3 windows near the left edge. spaceRight = 24.25s − 22.9s = 1.35s, giving
     * a column pitch of 16.5s. The row pitch is 37.8s − 28.25s = 9.55s.
     */
    private fun addBlockLightsAA() {
        val current_x = getVectorScale() * 7.75f
        var current_y = getVectorScale() * 28.25f
        val windowWidth = getVectorScale() * 15.15f
        val windowHeight = getVectorScale() * 4.65f
        val spaceRight = (getVectorScale() * 24.25f) - (current_x + windowWidth)
        val sideSpacing = (getVectorScale() * 37.8f) - (current_y + windowHeight)

        for (cc in 0 until 10) {
            var current_x2 = current_x
            for (ccc in 0 until 3) {
                sheet.roomCount++
                val color = BuildingLightColors.randomWindowColor()
                sheet.addQuad(color, current_x2, current_y, ceil(windowWidth), ceil(windowHeight))
                current_x2 += windowWidth + spaceRight
            }
            current_y += windowHeight + sideSpacing
        }
    }

    override fun onDispose() {
        // This throws IllegalStateException if lights has no parent. It also needs doInit
        // to have run, since lights is lateinit.
        val parent = checkNotNull(lights.parent)
        // The lights are detached from whichever container doInit added them to before they are
        // disposed.
        parent.removeChild(lights)
        lights.dispose()
    }

    /**
     * A full change or a moment change reruns time, location and colour updates. A change to
     * lighting alone only reapplies colour transforms. Any other delta leaves the lights
     * untouched.
     */
    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged) {
            updateLightsFromWeather()
        } else {
            val md = delta.momentDelta
            // A null momentDelta counts as no moment change, so control falls through to the
            // lightChanged check.
            if (md != null && md.momentChanged) {
                updateLightsFromWeather()
            } else if (delta.lightChanged) {
                updateBodyAndSnow()
            }
        }
    }

    override fun doPlay(play: Boolean) {
        // This needs doInit to have run first, because lights is lateinit.
        this.lights.setPlay(play)
    }

    /**
     * Order matters here. lights and sheet must be assigned before any block method writes quads,
     * rebuild must follow the last block, and updateLightsFromWeather needs lights in place.
     */
    override fun doInit() {
        // The block methods below add 598 quads in total, the same value passed here.
        lights = BuildingLights(598)
        sheet = lights.windowSheet
        lights.name = "Ozerki"
        // With no "body" child, the cast yields null and the container is used. A "body" child
        // that is not a DisplayObjectContainer throws ClassCastException, because this is not a
        // safe cast.
        val body = getContainer().getChildByNameOrNull("body") as DisplayObjectContainer? ?: getContainer()
        body.addChild(this.lights)

        // This call order is the order in which quads enter the sheet. Each quad also raises
        // sheet.roomCount by one.
        addBlockLightsAA()
        addBlockLightsA()
        addBlockLightsB()
        addBlockLightsC()
        addBlockLightsD()
        addBlockLightsE()
        addBlockLightsF()
        addBlockLightsG()
        addBlockLightsR()
        addBlockLightsT()
        addBlockLightsU()
        addBlockLightsV()
        addBlockLightsW()
        addBlockLightsX()
        addBlockLightsY()
        addBlockLightsZ()
        addBlockLightsH()
        addBlockLightsI()
        addBlockLightsJ()
        addBlockLightsK()
        addBlockLightsL()
        addBlockLightsM()
        addBlockLightsN()
        addBlockLightsO()
        addBlockLightsP()
        addBlockLightsQ()

        addBlockLightsS()
        // Called once, after every block has added its quads.
        sheet.rebuild()

        // Applies time, location and colour transforms once, so the lights match the context
        // before any doContextChange arrives.
        updateLightsFromWeather()
    }

    companion object {
    }
}
