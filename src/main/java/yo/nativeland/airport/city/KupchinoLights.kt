/*
 * Builds the lit-window layer for one landscape part: a BuildingLights object whose window sheet
 * is filled with coloured quads, then tinted to match the scene. doInit creates the lights, adds
 * them to the part's container, and caches them and their window sheet in lateinit fields. It then
 * runs every add* layout method, which writes quads into that sheet, and calls rebuild once all
 * quads are in. After that, context changes drive updateWeather (time, location and colours) or
 * updateLightColors (colours only), doPlay forwards the play state, and onDispose detaches and
 * disposes the lights.
 */
package yo.nativeland.airport.city

import kotlin.math.ceil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.building.lights.BuildingLightColors
import yo.nativeland.shared.effects.building.lights.BuildingLights
import yo.nativeland.shared.effects.building.lights.WindowSheet

/**
 * Each add* method follows one pattern: pick a random window colour, bump roomCount once, then add
 * one or two quads in that colour. So one room may cover two adjacent panes. Every coordinate is a
 * design value multiplied by getScale().
 */
class KupchinoLights : LandscapePart("kupchino_mc") {
    /**
     * Assigned only in doInit, so every member that reads lights or sheet must run after doInit or
     * it throws.
     */
    private lateinit var lights: BuildingLights
    private lateinit var sheet: WindowSheet

    init {
        // The same 1500f is passed to every applyColorTransform call in updateLightColors.
        setDistance(1500f)
    }

    /**
     * Retints the building art and the lights for the current scene colours. It reads lights, so
     * it is only valid after doInit.
     */
    private fun updateLightColors() {
        val container = getContainer()
        var body: DisplayObject = container
        // With a body_mc child, the base transform goes to that child and snow_mc gets its own
        // "snow" transform. Without body_mc, the whole container gets the base transform and
        // snow_mc is ignored.
        val bodyMc = container.getChildByNameOrNull("body_mc")
        if (bodyMc != null) {
            container.getChildByNameOrNull("snow_mc")?.let { applyColorTransform(it, 1500f, "snow") }
            body = bodyMc
        }

        applyColorTransform(body, 1500f)
        // The multiplier comes from whichever stage is current at call time, not from this part's
        // context.
        val stageColors = PixiStage.getCurrent()
        val multiplier = stageColors.colorMultiplier
        getContext().findColorTransform(multiplier, 1500f, "light")
        lights.setAirVector(multiplier)
    }

    /**
     * Twenty full-width strips at a fixed x of -10*scale. The row stride is 1.35+3.1999989 ≈ 4.55
     * design units, so at scale 1 the rows start at y=23 and the last one sits near 23+19*4.55 ≈
     * 109.45.
     */
    private fun addSideLightRows() {
        val scale = getScale()
        val rowWidth = 22f * scale
        val rowHeight = 1.35f * scale
        val rowGap = 3.1999989f * scale

        var rowY = 23 * scale
        for (i in 0..19) {
            val x = -10 * scale
            val color = BuildingLightColors.randomWindowColor()
            // Each strip is its own room, so this block adds 20 rooms and 20 quads.
            sheet.roomCount++
            sheet.addQuad(color, x, rowY, rowWidth, rowHeight)
            rowY += rowHeight + rowGap
        }
    }

    /**
     * A grid of 16 rows by 9 window pairs starting at x=1058.95, y=152. The pair at i2 == 8 gets
     * only its left pane, giving 17 quads and 9 rooms per row, or 144 rooms in all.
     */
    private fun addGridBlockLeft() {
        val scale = getScale()
        val gridColumnWidth = 3.5f * scale
        val windowHeight = 1.5f * scale
        val headerHeight = 1.0f * scale
        val footerHeight = 2.1f * scale
        var offsetY = 152 * scale
        for (i in 0 until 16) {
            var offsetX = 1058.95f * scale
            for (i2 in 0 until 9) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(color, offsetX, offsetY, ceil(gridColumnWidth).toFloat(), ceil(windowHeight).toFloat())
                // Skipping the right pane of the final pair ends each row on a single window.
                if (i2 != 8) {
                    sheet.addQuad(
                        color,
                        offsetX + gridColumnWidth + headerHeight,
                        offsetY,
                        ceil(gridColumnWidth).toFloat(),
                        ceil(windowHeight).toFloat()
                    )
                }
                // The second pane sits at offsetX+4.5*scale, and the next pair starts 9*scale
                // further on, so panes repeat every 4.5 units across the row.
                offsetX += (gridColumnWidth + headerHeight) * 2
            }
            // Row stride is 1.5+2.1 = 3.6 design units.
            offsetY += windowHeight + footerHeight
        }
    }

    /**
     * 35 rows starting at y=24.55. Each row has 5 full-size pairs starting at x=1003, then 5
     * narrower pairs, which gives 10 rooms and 20 quads per row, or 350 rooms in all.
     */
    private fun addDoubleGridBlock() {
        val scale = getScale()
        val gridColumnWidth = 3.5f * scale
        val windowHeight = 1.5f * scale
        val c = 2.0f
        val d = 5.0f
        // The narrow section shrinks both pane width and gap by c/d = 2/5. Pane width becomes
        // 3.5*0.4 = 1.4*scale and the gap 1.0*0.4 = 0.4*scale.
        val joinX = gridColumnWidth * c / d
        val headerHeight = 1.0f * scale
        val joinY = headerHeight * c / d
        val footerHeight = 2.1f * scale
        var offsetY = 24.55f * scale
        for (i in 0 until 35) {
            var offsetX = 1003 * scale
            var j = 0.0f
            // The float counter j steps 0,1,2,3,4, so each while loop runs exactly five times.
            while (j < 5.0f) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(color, offsetX, offsetY, ceil(gridColumnWidth).toFloat(), ceil(windowHeight).toFloat())
                sheet.addQuad(
                    color,
                    offsetX + gridColumnWidth + headerHeight,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                // After five full pairs offsetX has moved 5*9 = 45*scale past 1003.
                offsetX += (gridColumnWidth + headerHeight) * c
                j += 1.0f
            }
            // One extra unit of gap separates the full-size section from the narrow section.
            offsetX += headerHeight
            j = 0.0f
            while (j < 5.0f) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(color, offsetX, offsetY, ceil(joinX).toFloat(), ceil(windowHeight).toFloat())
                sheet.addQuad(
                    color,
                    offsetX + joinX + joinY,
                    offsetY,
                    ceil(joinX).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                offsetX += (joinX + joinY) * c
                j += 1.0f
            }
            offsetY += windowHeight + footerHeight
        }
    }

    /**
     * 15 rows by 4 complete pairs starting at x=1136.95, y=160, giving 60 rooms and 120 quads.
     */
    private fun addSmallGridBlock() {
        val scale = getScale()
        val gridColumnWidth = 3.5f * scale
        val windowHeight = 1.5f * scale
        val headerHeight = 1.0f * scale
        val footerHeight = 2.1f * scale
        var offsetY = 160 * scale

        for (i in 0 until 15) {
            var offsetX = 1136.95f * scale

            for (i2 in 0 until 4) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(
                    color,
                    offsetX,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                sheet.addQuad(
                    color,
                    offsetX + gridColumnWidth + headerHeight,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                offsetX += (gridColumnWidth + headerHeight) * 2
            }

            offsetY += windowHeight + footerHeight
        }
    }

    /**
     * 22 rows by 6 pairs starting at x=1190.8, y=138.4. The final pair keeps only its left pane,
     * so each row has 11 quads and 6 rooms.
     */
    private fun addMidGridBlock() {
        val scale = getScale()
        val gridColumnWidth = 3.5f * scale
        val windowHeight = 1.5f * scale
        val headerHeight = 1.0f * scale
        val footerHeight = 2.1f * scale
        var offsetY = 138.4f * scale

        for (i in 0 until 22) {
            var offsetX = 1190.8f * scale

            for (i2 in 0 until 6) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(
                    color,
                    offsetX,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                if (i2 != 5) {
                    sheet.addQuad(
                        color,
                        offsetX + gridColumnWidth + headerHeight,
                        offsetY,
                        ceil(gridColumnWidth).toFloat(),
                        ceil(windowHeight).toFloat()
                    )
                }
                offsetX += (gridColumnWidth + headerHeight) * 2
            }

            offsetY += windowHeight + footerHeight
        }
    }

    /**
     * 21 rows by 2 complete pairs starting at x=1245.15, y=149.7, giving 42 rooms and 84 quads.
     */
    private fun addNarrowGridBlock() {
        val scale = getScale()
        val gridColumnWidth = 3.5f * scale
        val windowHeight = 1.5f * scale
        val headerHeight = 1.0f * scale
        val footerHeight = 2.1f * scale
        var offsetY = 149.7f * scale

        for (i in 0 until 21) {
            var offsetX = 1245.15f * scale

            for (i2 in 0 until 2) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(
                    color,
                    offsetX,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                sheet.addQuad(
                    color,
                    offsetX + gridColumnWidth + headerHeight,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                offsetX += (gridColumnWidth + headerHeight) * 2
            }

            offsetY += windowHeight + footerHeight
        }
    }

    /**
     * 21 rows by 10 complete pairs starting at x=1282, y=129. Panes are 1.75 units tall (ceil
     * gives 2 at scale 1).
     */
    private fun addWideGridBlock() {
        val scale = getScale()
        val gridColumnWidth = 3.5f * scale
        val c = 1.75f
        val windowHeight = c * scale
        val headerHeight = 1.0f * scale
        val footerHeight = 4.25f * scale
        var offsetY = 129.0f * scale

        for (i in 0 until 21) {
            var offsetX = 1282.0f * scale

            for (i2 in 0 until 10) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(
                    color,
                    offsetX,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                sheet.addQuad(
                    color,
                    offsetX + gridColumnWidth + headerHeight,
                    offsetY,
                    ceil(gridColumnWidth).toFloat(),
                    ceil(windowHeight).toFloat()
                )
                offsetX += (gridColumnWidth + headerHeight) * 2
            }

            // Unlike the other grids, the row stride here is footerHeight alone (4.25 units), not
            // pane height plus gap. That leaves 2.5 units of dark space between rows.
            offsetY += footerHeight
        }
    }

    /**
     * 22 rows, each holding two strips of different widths at x=1389 and x=1413. Neither strip is
     * rounded with ceil.
     */
    private fun addPairedWindowRowsA() {
        val scale = getScale()
        val windowHeight = 1.7f * scale
        val headerHeight = 4.200001f * scale
        var offsetY = 130.0f * scale

        for (i in 0 until 22) {
            val color = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                color,
                1389.0f * scale,
                offsetY,
                20.19f * scale,
                windowHeight
            )
            val otherColor = BuildingLightColors.randomWindowColor()
            // The second strip draws its own colour and its own room, so each row counts 2 rooms,
            // or 44 in all.
            sheet.roomCount++
            sheet.addQuad(
                otherColor,
                1413.0f * scale,
                offsetY,
                29.15f * scale,
                windowHeight
            )
            // Row stride is 4.200001 design units, so 22 rows span about 88 units below y=130.
            offsetY += headerHeight
        }
    }

    /**
     * 21 single strips, 45 units wide, at x=1445 starting at y=162. Rows are 3 units apart,
     * leaving 1.75 units between strips that are 1.25 tall.
     */
    private fun addSingleWindowRowsA() {
        val baseX = getScale() * 1445.0f
        var offsetY = getScale() * 162.0f
        val windowHeight = getScale() * 1.25f
        val rowStride = 3.0f * getScale()

        for (i in 0 until 21) {
            val color = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                color,
                baseX,
                offsetY,
                45.0f * getScale(),
                windowHeight
            )
            offsetY += rowStride
        }
    }

    /**
     * 22 single strips, 24 units wide, at x=1492 starting at y=153. Rows are 2.9500008 units apart
     * and strips are 1.2 tall.
     */
    private fun addSingleWindowRowsB() {
        val baseX = getScale() * 1492.0f
        var offsetY = getScale() * 153.0f
        val windowHeight = getScale() * 1.2f
        val rowStride = 2.9500008f * getScale()

        for (i in 0 until 22) {
            val color = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                color,
                baseX,
                offsetY,
                24.0f * getScale(),
                windowHeight
            )
            offsetY += rowStride
        }
    }

    /**
     * Same layout as addPairedWindowRowsA but four units higher, with two independently coloured
     * strips at x=1519 and x=1536 in every row.
     */
    private fun addPairedWindowRowsB() {
        val scale = getScale()
        val windowHeight = 1.7f * scale
        val headerHeight = 4.200001f * scale
        var offsetY = 126.0f * scale

        for (i in 0 until 22) {
            val color = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                color,
                1519.0f * scale,
                offsetY,
                14.4f * scale,
                windowHeight
            )
            val otherColor = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                otherColor,
                1536.0f * scale,
                offsetY,
                20.8f * scale,
                windowHeight
            )
            offsetY += headerHeight
        }
    }

    /**
     * Eight strips, 18.75 units wide, at x=111. The stride is 1.35+3.2000003 ≈ 4.55 units, so at
     * scale 1 the last strip starts near y=34.35.
     */
    private fun addShortRows() {
        val scale = getScale()
        val mainWidth = 18.75f * scale
        val windowHeight = 1.35f * scale
        val c = 3.2000003f * scale
        var offsetY = 2.5f * scale

        for (i in 0 until 8) {
            val color = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                color,
                111 * scale,
                offsetY,
                mainWidth,
                windowHeight
            )
            offsetY += windowHeight + c
        }
    }

    /**
     * 19 single strips, 17 units wide and 1.7 tall, at x=1573 from y=142, with a row stride of
     * about 4.1 units.
     */
    private fun addTallSingleRows() {
        val baseX = getScale() * 1573.0f
        var offsetY = getScale() * 142.0f
        val rowHeight = getScale() * 1.7f
        val rowStride = 4.0999985f * getScale()

        for (i in 0 until 19) {
            val color = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                color,
                baseX,
                offsetY,
                17.0f * getScale(),
                rowHeight
            )
            offsetY += rowStride
        }
    }

    /**
     * 21 rows by 3 pairs at x=308.9 from y=35.9, with the final pair single, giving 5 quads and 3
     * rooms per row. Sizes are passed unrounded, and panes are 2.0 tall, so the row stride is 4.1.
     */
    private fun addTripleGridBlock() {
        val scale = getScale()
        val gridWidth = 3.5f * scale
        val gridHeight = 2.0f * scale
        val gap = 1.0f * scale
        val rowGap = 2.1f * scale
        var rowY = 35.899998f * scale

        for (i in 0 until 21) {
            var colX = 308.9f * scale
            for (i2 in 0 until 3) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(color, colX, rowY, gridWidth, gridHeight)
                if (i2 != 2) {
                    sheet.addQuad(color, colX + gridWidth + gap, rowY, gridWidth, gridHeight)
                }
                colX += (gridWidth + gap) * 2
            }
            rowY += gridHeight + rowGap
        }
    }

    /**
     * 12 rows by 3 pairs at x=458.05 from y=76.65. Same shape as addTripleGridBlock, but with
     * 1.5-tall panes and ceil-rounded sizes.
     */
    private fun addTripleGridBlockB() {
        val scale = getScale()
        val gridWidth = 3.5f * scale
        val gridHeight = 1.5f * scale
        val gap = 1.0f * scale
        val rowGap = 2.1f * scale
        var rowY = 76.65f * scale

        for (i in 0 until 12) {
            var colX = 458.05f * scale
            for (i2 in 0 until 3) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(
                    color,
                    colX,
                    rowY,
                    ceil(gridWidth).toFloat(),
                    ceil(gridHeight).toFloat()
                )
                if (i2 != 2) {
                    sheet.addQuad(
                        color,
                        colX + gridWidth + gap,
                        rowY,
                        ceil(gridWidth).toFloat(),
                        ceil(gridHeight).toFloat()
                    )
                }
                colX += (gridWidth + gap) * 2
            }
            rowY += gridHeight + rowGap
        }
    }

    /**
     * 5 rows by 6 complete pairs at x=774.1 from y=131.85, giving 30 rooms.
     */
    private fun addPairedColumnsBlock() {
        val scale = getScale()
        val gridWidth = 3.5f * scale
        val gridHeight = 1.5f * scale
        val gap = 1.0f * scale
        val rowGap = 2.1f * scale
        var rowY = 131.85f * scale

        for (i in 0 until 5) {
            var colX = 774.1f * scale
            for (i2 in 0 until 6) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(color, colX, rowY, gridWidth, ceil(gridHeight).toFloat())
                sheet.addQuad(
                    color,
                    colX + gridWidth + gap,
                    rowY,
                    gridWidth,
                    ceil(gridHeight).toFloat()
                )
                colX += (gridWidth + gap) * 2
            }
            rowY += gridHeight + rowGap
        }
    }

    /**
     * 18 rows at x=951.4 from y=123.5. The second pair is cut to its left pane by the i2 != 1
     * check, leaving 3 quads and 2 rooms per row.
     */
    private fun addPairedRowsBlock() {
        val scale = getScale()
        val gridWidth = 3.5f * scale
        val gridHeight = 1.5f * scale
        val gap = 1.0f * scale
        val rowGap = 2.1f * scale
        var rowY = 123.5f * scale

        for (i in 0 until 18) {
            var colX = 951.4f * scale
            for (i2 in 0 until 2) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(color, colX, rowY, gridWidth, ceil(gridHeight).toFloat())
                if (i2 != 1) {
                    sheet.addQuad(
                        color,
                        colX + gridWidth + gap,
                        rowY,
                        gridWidth,
                        ceil(gridHeight).toFloat()
                    )
                }
                colX += (gridWidth + gap) * 2
            }
            rowY += gridHeight + rowGap
        }
    }

    /**
     * One complete pair per row at a fixed x=965.6, for 21 rows starting at y=114.55.
     */
    private fun addSingleColumnRows() {
        val scale = getScale()
        val gridWidth = 3.5f * scale
        val gridHeight = 1.5f * scale
        val gap = 1.0f * scale
        val rowGap = 2.1f * scale
        var rowY = 114.55f * scale

        for (i in 0 until 21) {
            val colX = scale * 965.6f
            val color = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(
                color,
                colX,
                rowY,
                ceil(gridWidth).toFloat(),
                ceil(gridHeight).toFloat()
            )
            sheet.addQuad(
                color,
                colX + gridWidth + gap,
                rowY,
                ceil(gridWidth).toFloat(),
                ceil(gridHeight).toFloat()
            )
            rowY += gridHeight + rowGap
        }
    }

    /**
     * 10 rows by 3 complete pairs at x=975.9. It starts at the same y=114.55 as
     * addSingleColumnRows, 10.3 units to its right.
     */
    private fun addTripleGridBlockC() {
        val scale = getScale()
        val gridWidth = 3.5f * scale
        val gridHeight = 1.5f * scale
        val gap = 1.0f * scale
        val rowGap = 2.1f * scale
        var rowY = 114.55f * scale

        for (i in 0 until 10) {
            var colX = 975.9f * scale
            for (i2 in 0 until 3) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(
                    color,
                    colX,
                    rowY,
                    ceil(gridWidth).toFloat(),
                    ceil(gridHeight).toFloat()
                )
                sheet.addQuad(
                    color,
                    colX + gridWidth + gap,
                    rowY,
                    ceil(gridWidth).toFloat(),
                    ceil(gridHeight).toFloat()
                )
                colX += (gridWidth + gap) * 2
            }
            rowY += gridHeight + rowGap
        }
    }

    /**
     * 16 rows by 9 complete pairs at x=975.8 from y=152, giving 144 rooms and 288 quads.
     */
    private fun addWideGridBlockB() {
        val scale = getScale()
        val gridWidth = 3.5f * scale
        val gridHeight = 1.5f * scale
        val gap = 1.0f * scale
        val rowGap = 2.1f * scale
        var rowY = 152 * scale

        for (i in 0 until 16) {
            var colX = 975.8f * scale
            for (i2 in 0 until 9) {
                val color = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(
                    color,
                    colX,
                    rowY,
                    ceil(gridWidth).toFloat(),
                    ceil(gridHeight).toFloat()
                )
                sheet.addQuad(
                    color,
                    colX + gridWidth + gap,
                    rowY,
                    ceil(gridWidth).toFloat(),
                    ceil(gridHeight).toFloat()
                )
                colX += (gridWidth + gap) * 2
            }
            rowY += gridHeight + rowGap
        }
    }

    /**
     * Pushes the context's time and current location into the lights before recolouring them.
     */
    private fun updateWeather() {
        lights.setTimeModel(getContext().time)
        lights.setLocation(getContext().locationState.getCurrentInfo())
        updateLightColors()
    }

    /**
     * The lights are removed from the container before being disposed.
     */
    override fun onDispose() {
        val container = getContainer()
        container.removeChild(lights)
        lights.dispose()
    }

    /**
     * A full context change re-applies time and location too. A light-only change just recolours,
     * and any other delta is ignored.
     */
    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged) {
            updateWeather()
        } else if (delta.lightChanged) {
            updateLightColors()
        }
    }

    override fun doPlay(playing: Boolean) {
        lights.setPlay(playing)
    }

    /**
     * The lights and sheet fields must be set before the add* calls, because each of those writes
     * through sheet.
     */
    override fun doInit() {
        // SOURCE_SHEET is handed straight to the BuildingLights constructor.
        val lights = BuildingLights(SOURCE_SHEET)
        lights.name = "Kupchino"
        getContainer().addChild(lights)
        val sheet = lights.windowSheet
        // The sheet takes the same name as the lights.
        sheet.name = lights.name
        this.sheet = sheet
        this.lights = lights

        // Each call lays out the lit windows of one facade block.
        addSideLightRows()
        addShortRows()
        addTripleGridBlock()
        addTripleGridBlockB()
        addPairedColumnsBlock()
        addPairedRowsBlock()
        addSingleColumnRows()
        addTripleGridBlockC()
        addWideGridBlockB()
        addGridBlockLeft()
        addDoubleGridBlock()
        addSmallGridBlock()
        addMidGridBlock()
        addNarrowGridBlock()
        addWideGridBlock()
        addPairedWindowRowsA()
        addSingleWindowRowsA()
        addSingleWindowRowsB()
        addPairedWindowRowsB()
        addTallSingleRows()

        // Called once, after every quad has been added.
        sheet.rebuild()
        // Runs last so the new lights pick up the current time, location and colours straight
        // away.
        updateWeather()
    }

    companion object {
        private const val SOURCE_SHEET = 2731
    }
}
