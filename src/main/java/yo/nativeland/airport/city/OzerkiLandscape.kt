/*
 * Builds and maintains the night window lights for one building in the scene, drawn as colored
 * quads on a BuildingLights overlay placed in this part's container. doInit creates the overlay,
 * fills its WindowSheet through six grid-drawing helpers, rebuilds the sheet once, then refreshes;
 * the helpers depend on sheet being set first. Later context changes either refresh time, location
 * and tints together or, for light-only changes, just the tints. Play state passes straight to the
 * overlay, and disposal detaches and disposes it.
 */
package yo.nativeland.airport.city

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.building.lights.BuildingLightColors
import yo.nativeland.shared.effects.building.lights.BuildingLights
import yo.nativeland.shared.effects.building.lights.WindowSheet

class OzerkiLandscape : LandscapePart("ozerki_mc") {
    /**
     * Overlay holding the window quads; it is created in doInit, so any method that touches it
     * earlier throws.
     */
    private lateinit var lights: BuildingLights
    /**
     * The overlay's windowSheet, cached so the helpers can add quads to it directly.
     */
    private lateinit var sheet: WindowSheet

    init {
        // Matches the distance of 1000 passed to every color transform below.
        setDistance(1000f)
    }

    /**
     * Adds one column of 9 single-quad rooms, each 21.6 by 2.6 units times the vector scale, at x
     * 1.5. Rows advance by height plus gap, 8.8 units, so at scale 1 they sit at y 59.5, 68.3 and
     * so on up to 129.9.
     */
    private fun addFrontLights() {
        val baseScale = getVectorScale()
        val width = 21.6f * baseScale
        val height = 2.6f * baseScale
        val gap = 6.200001f * baseScale
        var offsetY = 59.5f * baseScale
        for (i in 0 until 9) {
            val offsetX = 1.5f * baseScale
            val baseColor = BuildingLightColors.randomWindowColor()
            // roomCount counts rooms, not quads; it rises once per randomWindowColor pick.
            sheet.roomCount++
            sheet.addQuad(baseColor, offsetX, offsetY, width, height)
            offsetY += height + gap
        }
    }

    /**
     * Same pattern as addFrontLights: 3 wide rooms, 70 by 2.7 units, at x 119, with rows 9.2 units
     * apart starting at y 12.
     */
    private fun addSideLights() {
        val baseScale = getVectorScale()
        val width = 70.0f * baseScale
        val height = 2.7f * baseScale
        val gap = 6.500001f * baseScale
        var offsetY = 12.0f * baseScale
        for (i in 0 until 3) {
            val offsetX = 119.0f * baseScale
            val baseColor = BuildingLightColors.randomWindowColor()
            sheet.roomCount++
            sheet.addQuad(baseColor, offsetX, offsetY, width, height)
            offsetY += height + gap
        }
    }

    /**
     * Draws 12 rows in which each room is two panes sharing one color. The second pane starts
     * subBlockWidth plus spacing, 5.5 units, right of the first, and the next room starts 11 units
     * on, so at scale 1 a row's panes start at x 308.9, 314.4, 319.9 and 325.4.
     */
    private fun addBlockLightsA() {
        val baseScale = getVectorScale()
        val subBlockWidth: Float = 4.5f * baseScale
        val height = 2.5f * baseScale
        val spacing = 1.0f * baseScale
        val rowGap = 2.4f * baseScale
        var offsetY = 90.0f * baseScale
        for (i in 0 until 12) {
            var offsetX = 308.9f * baseScale
            for (j in 0 until 2) {
                val baseColor = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(baseColor, offsetX, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                val v5 = offsetX + subBlockWidth + spacing
                sheet.addQuad(baseColor, v5, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                offsetX += (subBlockWidth + spacing) * 2.0f
            }
            offsetY += height + rowGap
        }
    }

    /**
     * Same two-pane rooms as addBlockLightsA, but 3 rooms per row over 8 rows starting at x
     * 453.95, y 90.5, with 2.7-unit panes and rows 4.8 units apart.
     */
    private fun addBlockLightsB() {
        val baseScale = getVectorScale()
        val subBlockWidth: Float = 4.5f * baseScale
        val height = 2.7f * baseScale
        val spacing = 1.0f * baseScale
        val rowGap = 2.1f * baseScale
        var offsetY = 90.5f * baseScale
        for (i in 0 until 8) {
            var offsetX = 453.95f * baseScale
            for (j in 0 until 3) {
                val baseColor = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(baseColor, offsetX, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                val v5 = offsetX + subBlockWidth + spacing
                sheet.addQuad(baseColor, v5, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                offsetX += (subBlockWidth + spacing) * 2.0f
            }
            offsetY += height + rowGap
        }
    }

    /**
     * 19 rows of 3 rooms starting at x 496, y 36.6, rows 4.8 units apart.
     */
    private fun addBlockLightsC() {
        val baseScale = getVectorScale()
        val subBlockWidth: Float = 4.5f * baseScale
        val height = 2.7f * baseScale
        val spacing = 1.0f * baseScale
        val rowGap = 2.1f * baseScale
        var offsetY = 36.6f * baseScale
        for (i in 0 until 19) {
            var offsetX = 496.0f * baseScale
            for (j in 0 until 3) {
                val baseColor = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(baseColor, offsetX, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                // The last room in each row, j == 2, gets only its first pane, so each row has 5
                // panes for 3 rooms.
                if (j != 2) {
                    val v5 = offsetX + subBlockWidth + spacing
                    sheet.addQuad(baseColor, v5, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                }
                offsetX += (subBlockWidth + spacing) * 2.0f
            }
            offsetY += height + rowGap
        }
    }

    /**
     * 10 rows of 6 rooms from x 767.3, y 116.6; as in addBlockLightsC, the final room of each row
     * is a single pane, giving 11 panes per row.
     */
    private fun addBlockLightsD() {
        val baseScale = getVectorScale()
        val subBlockWidth: Float = 4.5f * baseScale
        val height = 2.7f * baseScale
        val spacing = 1.0f * baseScale
        val rowGap = 2.1f * baseScale
        var offsetY = 116.6f * baseScale
        for (i in 0 until 10) {
            var offsetX = 767.3f * baseScale
            for (j in 0 until 6) {
                val baseColor = BuildingLightColors.randomWindowColor()
                sheet.roomCount++
                sheet.addQuad(baseColor, offsetX, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                if (j != 5) {
                    val v5 = offsetX + subBlockWidth + spacing
                    sheet.addQuad(baseColor, v5, offsetY, Math.ceil(subBlockWidth.toDouble()).toFloat(), Math.ceil(height.toDouble()).toFloat())
                }
                offsetX += (subBlockWidth + spacing) * 2.0f
            }
            offsetY += height + rowGap
        }
    }

    /**
     * Full refresh: time and location go to the overlay before the tints are recomputed.
     */
    private fun refreshLights() {
        lights.setTimeModel(getContext().time)
        lights.setLocation(getContext().locationState.getCurrentInfo())
        updateColorTransform()
    }

    /**
     * When the container has a body_mc child, only that child gets the plain tint, and a snow_mc
     * sibling, if present, gets the snow tint. Otherwise the whole container is tinted. The
     * overlay then receives its own light tint.
     */
    private fun updateColorTransform() {
        val view: DisplayObjectContainer = getContainer()
        var mc: DisplayObject = view
        val bodyMc: DisplayObject? = view.getChildByNameOrNull("body_mc")
        if (bodyMc != null) {
            mc = bodyMc
            val snowMc: DisplayObject? = view.getChildByNameOrNull("snow_mc")
            if (snowMc != null) {
                applyColorTransform(snowMc, 1000f, "snow")
            }
        }
        applyColorTransform(mc, 1000f)
        // The current stage's colorMultiplier array is filled with the light transform for
        // distance 1000 and handed to the overlay as its air vector.
        val airVector: FloatArray = PixiStage.getCurrent().colorMultiplier
        getContext().findColorTransform(airVector, 1000f, "light")
        lights.setAirVector(airVector)
    }

    /**
     * Detaches the overlay from the container before disposing it.
     */
    override fun onDispose() {
        getContainer().removeChild(lights)
        lights.dispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        // A full change reruns refreshLights; a light-only change just recomputes the tints.
        if (delta.allChanged) {
            refreshLights()
        } else if (delta.lightChanged) {
            updateColorTransform()
        }
    }

    override fun doPlay(play: Boolean) {
        lights.setPlay(play)
    }

    override fun doInit() {
        // Order matters: sheet must be assigned before the add helpers run, and rebuild runs once
        // after all quads are added. The helpers add 313 quads for 177 rooms in total.
        lights = BuildingLights(314)
        sheet = lights.windowSheet
        lights.name = "Ozerki"
        getContainer().addChild(lights)
        addFrontLights()
        addSideLights()
        addBlockLightsA()
        addBlockLightsB()
        addBlockLightsC()
        addBlockLightsD()
        sheet.rebuild()
        sheet.name = lights.name
        refreshLights()
    }

    companion object {
    }
}
