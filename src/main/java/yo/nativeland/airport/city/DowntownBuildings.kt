/*
 * Builds lit-window overlays for seven downtown buildings and keeps their colouring in step with
 * the landscape context. On attach, each buildDowntownN method locates a building's display
 * objects under the part's container and collects optional lights_mc and snow_mc children. It then
 * lays out window quads on a BuildingLights sheet with positions multiplied by getVectorScale(),
 * and hands the result to addBuilding. Context changes flow back through refreshBuildings and
 * updateVisuals, which read the shared buildings, lightObjects, neonObjects and snowObjects lists.
 * doDetach undoes the neon tap hookup, detaches the attachments and empties the lists so the next
 * attach starts clean.
 */
package yo.nativeland.airport.city

import rs.core.system.DeviceInfo
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.building.BuildingLightsAttachment
import yo.nativeland.shared.effects.building.lights.BuildingLightColors
import yo.nativeland.shared.effects.building.lights.BuildingLights

/**
 * A landscape part bound to the downtown_mc clip; the four lists below are filled only during
 * doAttach and emptied again in doDetach.
 */
class DowntownBuildings : LandscapePart("downtown_mc") {

    /**
     * One tap helper shared by the neon sign; registerNeon attaches it and unregisterNeon detaches
     * it under the same pageCount condition.
     */
    private val interactionHelper = TapListener()
    /**
     * Holds BuildingLightsAttachment instances typed as Any, so every reader casts back to
     * BuildingLightsAttachment before use.
     */
    private var buildings = arrayListOf<Any>()
    /**
     * lights_mc overlays; updateVisuals shows them only while the sky is dark.
     */
    private var lightObjects = arrayListOf<Any>()
    /**
     * Neon containers, which updateVisuals tints with the light transform whether or not it is
     * dark.
     */
    private var neonObjects = arrayListOf<Any>()
    /**
     * snow_mc overlays, tinted with the snow variant of the air transform in updateVisuals.
     */
    private var snowObjects = arrayListOf<Any>()

    private val neonListener = NeonLinkListener()

    init {
        // The same 1000 distance is what updateVisuals uses when it asks the context for the air
        // colour transform.
        setDistance(1000F)
    }

    /**
     * Attachments enter the buildings list in call order, so Downtown 5 precedes 4 in it;
     * refreshBuildings then pushes the current context and colours onto all of them once.
     */
    override fun doAttach() {
        buildDowntown1()
        buildDowntown2()
        buildDowntown3()
        buildDowntown5()
        buildDowntown4()
        buildDowntown6()
        buildDowntown7()
        refreshBuildings()
    }

    /**
     * Must run after all quads are added, because the sheet is rebuilt here from what the build
     * method queued. Play state, time model and location are then copied from the current context
     * so a new building does not wait for the next context change.
     */
    private fun addBuilding(attachment: BuildingLightsAttachment) {
        buildings.add(attachment)
        val lights = attachment.lights
        lights.windowSheet.rebuild()
        lights.setPlay(isPlay())
        lights.setTimeModel(getContext().time)
        lights.setLocation(getContext().locationState.getCurrentInfo())
    }

    private fun buildDowntown1() {
        // The b1 object is cast to a container unconditionally; when it has children, body_mc
        // becomes the object the lights attach to, otherwise b1 itself is used.
        var building = getContainer().getChildByName("b1")
        val container = building as DisplayObjectContainer
        if (container.children.isNotEmpty()) {
            building = container.getChildByName("body_mc")
            container.getChildByNameOrNull("lights_mc")?.let(lightObjects::add)
            container.getChildByNameOrNull("snow_mc")?.let(snowObjects::add)
        }
        val scale = getVectorScale()
        val lights = BuildingLights(88)
        val sheet = lights.windowSheet
        lights.name = "Downtown 1"
        sheet.name = lights.name
        lights.lightMode = 2
        val attachment = BuildingLightsAttachment(building, lights)
        val leftEdge = 7.25f * scale
        val rightWidth = 41.1f * scale
        val doorY = 59.0f * scale
        val rowHeight = 2.8f * scale
        val leftWidth = 27.75f * scale
        // Each of the 44 rows adds a left and a right window, each with its own colour and room,
        // giving 44 × 2 = 88 rooms. That matches the 88 passed to BuildingLights.
        var y = doorY
        for (i in 0 until 44) {
            val color = BuildingLightColors.randomTintedColor()
            sheet.roomCount++
            sheet.addQuad(color, leftEdge, y, leftWidth, rowHeight)
            sheet.addQuad(BuildingLightColors.randomTintedColor(), 51.05f * scale, y, rightWidth, rowHeight)
            sheet.roomCount++
            y += (scale * 4.700000000000003).toFloat()
        }
        addBuilding(attachment)
    }

    private fun buildDowntown2() {
        var building = getContainer().getChildByName("b2")
        val container = building as DisplayObjectContainer
        if (container.children.isNotEmpty()) {
            building = container.getChildByName("body_mc")
            container.getChildByNameOrNull("lights_mc")?.let(lightObjects::add)
            container.getChildByNameOrNull("snow_mc")?.let(snowObjects::add)
        }
        val scale = getVectorScale()
        val lights = BuildingLights(126)
        val sheet = lights.windowSheet
        lights.name = "Downtown 2"
        sheet.name = lights.name
        lights.lightMode = 2
        val attachment = BuildingLightsAttachment(building, lights)
        val bandHeight = 4.0f * scale
        val startX = 6.2f * scale
        val startY = 41.6f * scale
        val width = 6.05f * scale
        val h = 7.0f * scale
        val yStart = startX
        var y = yStart
        var row = 0
        // 18 rows of 7 single-window rooms give 126 rooms, the value given to BuildingLights. Each
        // row steps y by h, and each window steps x by 8.1 units.
        while (row < 18) {
            var x = startY
            repeat(7) {
                val color = BuildingLightColors.randomTintedColor()
                sheet.roomCount++
                sheet.addQuad(color, x, y, width, bandHeight)
                x += 8.100002f * scale
            }
            y += h
            row += 1
        }
        addBuilding(attachment)
    }

    private fun buildDowntown3() {
        var building = getContainer().getChildByName("b3")
        val container = building as DisplayObjectContainer
        if (container.children.isNotEmpty()) {
            building = container.getChildByName("body_mc")
            container.getChildByNameOrNull("lights_mc")?.let(lightObjects::add)
            container.getChildByNameOrNull("snow_mc")?.let(snowObjects::add)
        }
        val lights = BuildingLights(137)
        val sheet = lights.windowSheet
        lights.name = "Downtown 3"
        sheet.name = lights.name
        lights.lightMode = 2
        val attachment = BuildingLightsAttachment(building, lights)

        // Two vertical strips at x 3.75 and 26.05; each addLightRow call adds 25 rooms.
        addLightRow(lights, 3.75f * getVectorScale())
        addLightRow(lights, 26.05f * getVectorScale())

        val x = 52.45f * getVectorScale()
        val y = 53.25f * getVectorScale()
        val width = 8.5f * getVectorScale()
        val height = 9.4f * getVectorScale()
        val spacing = 12.450001f * getVectorScale()
        // Two standalone windows share y 53.25, the second shifted right by spacing, so they land
        // at 52.45 and 64.9 units.
        var color = BuildingLightColors.randomTintedColor()
        sheet.roomCount++
        sheet.addQuad(color, x, y, width, height)
        color = BuildingLightColors.randomTintedColor()
        sheet.roomCount++
        sheet.addQuad(color, x + spacing, y, width, height)

        // The first two column blocks add 25 rooms each and the third adds 23. Together with the
        // strips and the two windows, Downtown 3 gets 50 + 2 + 73 = 125 rooms.
        addLightColumn(lights, 52.45f * getVectorScale(), 68.05f * getVectorScale(), 23)
        addLightColumn(lights, 91.0f * getVectorScale(), 68.05f * getVectorScale(), 23)
        addLightColumn(lights, 127.2f * getVectorScale(), 90.2f * getVectorScale(), 21)
        addBuilding(attachment)
    }

    private fun buildDowntown4() {
        var building: DisplayObject? = getContainer().getChildByName("b4_mc")
        if (building is DisplayObjectContainer) {
            val container = building
            // neon_mc is required here, since the cast throws when it is absent or not a
            // container. It is registered for taps before the body is looked up.
            val neon = container.getChildByName("neon_mc") as DisplayObjectContainer
            registerNeon(neon)
            container.getChildByNameOrNull("lights_mc")?.let(lightObjects::add)
            building = container.getChildByNameOrNull("body_mc")
            if (building != null) {
                container.getChildByNameOrNull("snow_mc")?.let(snowObjects::add)
            }
        }
        // Throws IllegalStateException when b4_mc is a container without body_mc, so the lights
        // never attach to a missing body.
        checkNotNull(building)
        val scale = getVectorScale()
        val lights = BuildingLights(438)
        val sheet = lights.windowSheet
        lights.name = "Downtown 4"
        sheet.name = lights.name
        lights.lightMode = 2
        val attachment = BuildingLightsAttachment(building, lights)
        val winW = 4.45f * scale
        val winH = 4.65f * scale
        var y = 20.45f * scale
        // Each row holds 10 rooms: nine take two quads in one shared colour and the tenth takes
        // one quad, giving 23 × 10 = 230 rooms. The fifth pair's second quad is narrowed to 2.65
        // units.
        repeat(23) { row ->
            sheet.roomCount++
            var color = BuildingLightColors.randomTintedColor()
            var x = 2.7f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.85f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 14.4f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.85f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 26.05f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.85f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 37.7f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.85f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 49.35f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.85f * scale
            sheet.addQuad(color, x, y, 2.65f * scale, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 59.45f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.15f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 70.1f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.15f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 80.8f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.15f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 91.5f * scale
            sheet.addQuad(color, x, y, winW, winH)
            x += 5.15f * scale
            sheet.addQuad(color, x, y, winW, winH)
            sheet.roomCount++
            color = BuildingLightColors.randomTintedColor()
            x = 102.15f * scale
            sheet.addQuad(color, x, y, winW, winH)

            // After rows 19 and 21 the step shrinks from 8.55 to 7.05 units; otherwise rows
            // advance evenly, e.g. row 1 starts at (20.45 + 8.55) × scale = 29.0 × scale.
            if (row == 19 || row == 21) {
                y -= 1.5f * scale
            }
            y += 8.55f * scale
        }
        addBuilding(attachment)
    }

    private fun buildDowntown5() {
        var building: DisplayObject? = getContainer().getChildByName("b5_mc")
        if (building is DisplayObjectContainer) {
            val container = building
            // Without body_mc, building becomes null, no lights or snow are collected, and
            // checkNotNull below throws.
            building = container.getChildByNameOrNull("body_mc")
            if (building != null) {
                container.getChildByNameOrNull("lights_mc")?.let(lightObjects::add)
                container.getChildByNameOrNull("snow_mc")?.let(snowObjects::add)
            }
        }
        val scale = getVectorScale()
        val lights = BuildingLights(283)
        val sheet = lights.windowSheet
        lights.name = "Downtown 5"
        sheet.name = lights.name
        lights.lightMode = 2
        checkNotNull(building)
        val attachment = BuildingLightsAttachment(building, lights)

        val rightWindowW = 11.45f * scale
        val leftWindowW = 7.25f * scale
        val winH = 4.65f * scale
        val winGap = 8.95f * scale
        val leftX = 1.9f * scale
        val rightX1 = 46.649998f * scale
        val rightX2 = 61.65f * scale
        val rightX3 = 74.7f * scale
        val rightX4 = 87.75f * scale
        val rightX5 = 100.8f * scale
        val rightX6 = 113.85f * scale
        var y = 43.7f * scale
        // Each row's first room covers five narrow left windows plus the first wide right one, all
        // in one colour.
        repeat(26) { row ->
            var color = BuildingLightColors.randomTintedColor()
            sheet.roomCount++
            var xOffset = 0f
            repeat(5) {
                sheet.addQuad(color, leftX + xOffset, y, leftWindowW, winH)
                xOffset += winGap
            }
            sheet.addQuad(color, rightX1, y, rightWindowW, winH)

            color = BuildingLightColors.randomTintedColor()
            sheet.roomCount++
            sheet.addQuad(color, rightX2, y, rightWindowW, winH)
            sheet.addQuad(color, rightX3, y, rightWindowW, winH)
            // Only rows 0–23 get the rightX4–rightX6 windows and their two extra rooms. So rows
            // 0–23 hold 4 rooms, rows 24 and 25 hold 2, and the total is 24 × 4 + 2 × 2 = 100
            // rooms.
            if (row < 24) {
                color = BuildingLightColors.randomTintedColor()
                sheet.roomCount++
                sheet.addQuad(color, rightX4, y, rightWindowW, winH)
                sheet.addQuad(color, rightX5, y, rightWindowW, winH)
                color = BuildingLightColors.randomTintedColor()
                sheet.roomCount++
                sheet.addQuad(color, rightX6, y, rightWindowW, winH)
            }
            y += 7.0f * scale
        }
        addBuilding(attachment)
    }

    private fun buildDowntown6() {
        var building = getContainer().getChildByName("b6_mc")
        // Downtown 6 collects no lights_mc; when body_mc is missing, the b6_mc object itself takes
        // the lights.
        if (building is DisplayObjectContainer) {
            val body = building.getChildByNameOrNull("body_mc")
            if (body != null) {
                building.getChildByNameOrNull("snow_mc")?.let(snowObjects::add)
                building = body
            }
        }
        val scale = getVectorScale()
        val lights = BuildingLights(129)
        val sheet = lights.windowSheet
        lights.name = "Downtown 6"
        sheet.name = lights.name
        lights.lightMode = 2
        val attachment = BuildingLightsAttachment(building, lights)
        val leftW = 2.9f * scale
        val rightW = 4.05f * scale
        val startH = 9.4f * scale
        val stepH = 4.65f * scale
        var y = 7.05f * scale
        // Row 0 is taller, at 9.4 rather than 4.65 units, and skips the four windows from x 141.9
        // on, so it holds 7 rooms while rows 1–10 hold 10, for 107 rooms in total.
        repeat(11) { row ->
            val rowH = if (row == 0) startH else stepH
            sheet.roomCount++
            var color = BuildingLightColors.colorOrRandomWindow(-1)
            sheet.addQuad(color, 4.45f * scale, y, leftW, rowH)
            sheet.addQuad(color, 11.10f * scale, y, leftW, rowH)
            sheet.roomCount++
            sheet.addQuad(BuildingLightColors.colorOrRandomWindow(-1), 18.45f * scale, y, leftW, rowH)
            sheet.roomCount++
            sheet.addQuad(BuildingLightColors.colorOrDefault(-1), 31.05f * scale, y, leftW, rowH)
            sheet.roomCount++
            sheet.addQuad(BuildingLightColors.colorOrDefault(-1), 76.35f * scale, y, rightW, rowH)
            sheet.roomCount++
            sheet.addQuad(BuildingLightColors.colorOrRandomWindow(-1), 93.95f * scale, y, rightW, rowH)
            sheet.roomCount++
            color = BuildingLightColors.colorOrRandomWindow(-1)
            sheet.addQuad(color, 104.25f * scale, y, rightW, rowH)
            sheet.addQuad(color, 113.55f * scale, y, rightW, rowH)
            if (row != 0) {
                sheet.roomCount++
                sheet.addQuad(BuildingLightColors.colorOrRandomWindow(-1), 141.9f * scale, y, rightW, rowH)
                sheet.roomCount++
                color = BuildingLightColors.colorOrRandomWindow(-1)
                sheet.addQuad(color, 151.0f * scale, y, rightW, rowH)
                sheet.addQuad(color, 159.25f * scale, y, rightW, rowH)
                sheet.roomCount++
                sheet.addQuad(BuildingLightColors.colorOrDefault(-1), 170.75f * scale, y, rightW, rowH)
            }
            y += 9.95f * scale
            // After row 0, y is reset to 21.65 rather than kept at 7.05 + 9.95 = 17.0. Rows 1
            // onward therefore sit at 21.65, 31.6, and so on.
            if (row == 0) {
                y = 21.65f * scale
            }
        }
        addBuilding(attachment)
    }

    private fun buildDowntown7() {
        var building = getContainer().getChildByName("b7_mc")
        if (building is DisplayObjectContainer) {
            // The body is cast to TextureBitmap?, so a body_mc of another display type throws
            // ClassCastException.
            val body = building.getChildByNameOrNull("body_mc") as TextureBitmap?
            if (body != null) {
                building.getChildByNameOrNull("lights_mc")?.let(lightObjects::add)
                building.getChildByNameOrNull("snow_mc")?.let(snowObjects::add)
                building = body
            }
        }
        val scale = getVectorScale()
        val lights = BuildingLights(254)
        val sheet = lights.windowSheet
        lights.name = "Downtown 7"
        sheet.name = lights.name
        lights.lightMode = 2
        val attachment = BuildingLightsAttachment(building, lights)

        val rightW = 6.05f * scale
        val leftW = 5.7f * scale
        val h = 4.0f * scale
        val step = 10.2f * scale
        val smallSecondStep = 10.849998f * scale
        var y = 14.3f * scale
        // 23 rows of 4 left and 7 right windows, each its own room with its own colour, give 23 ×
        // 11 = 253 rooms. Left windows step 10.2 units and right ones step about 10.85.
        repeat(23) {
            var x = 3.45f * scale
            repeat(4) {
                sheet.roomCount++
                sheet.addQuad(BuildingLightColors.randomTintedColor(), x, y, leftW, h)
                x += step
            }

            x = 49.75f * scale
            repeat(7) {
                sheet.roomCount++
                sheet.addQuad(BuildingLightColors.randomTintedColor(), x, y, rightW, h)
                x += smallSecondStep
            }

            y += 7.0f * scale
        }
        addBuilding(attachment)
    }

    private fun registerNeon(neon: DisplayObjectContainer) {
        neonObjects.add(neon)
        // The neon is made interactive in every case, but the tap listener is attached only when
        // pageCount is not 4.
        neon.isInteractive = true
        if (getContext().pageCount != 4) {
            interactionHelper.attach(neon, neonListener)
        }
    }

    /**
     * Adds two paired rows at y and y + 8 units, then count wide single bands. It adds 2 + count
     * rooms, e.g. 25 for count 23.
     */
    private fun addLightColumn(lights: BuildingLights, x: Float, y: Float, count: Int) {
        val sheet = lights.windowSheet
        val w = 8.5f * getVectorScale()
        val h = 3.65f * getVectorScale()
        val spacing = 12.450001f * getVectorScale()
        var color = BuildingLightColors.randomTintedColor()
        sheet.roomCount++
        sheet.addQuad(color, x, y, w, h)
        sheet.addQuad(color, x + spacing, y, w, h)

        val bodyY = y + 8.0f * getVectorScale()
        color = BuildingLightColors.randomTintedColor()
        sheet.roomCount++
        sheet.addQuad(color, x, bodyY, w, h)
        sheet.addQuad(color, x + spacing, bodyY, w, h)

        val bodyW = 22.8f * getVectorScale()
        val bodyH = 7.2999954f * getVectorScale()
        // Bands start one band height below the second pair and are spaced by that same height.
        // For x 52.45 and y 68.05, bodyY is 76.05 and the first band sits at 83.35 units.
        var rowY = bodyY + bodyH
        repeat(count) {
            color = BuildingLightColors.randomTintedColor()
            sheet.roomCount++
            sheet.addQuad(color, x, rowY, bodyW, h)
            rowY += bodyH
        }
    }

    /**
     * Adds three paired windows at y 73.15, 87.5 and 94.6, followed by 22 single bands from 102.35
     * spaced about 7.1 units apart, for 3 + 22 = 25 rooms.
     */
    private fun addLightRow(lights: BuildingLights, x: Float) {
        val sheet = lights.windowSheet
        var y = 73.15f * getVectorScale()
        var w = 4.85f * getVectorScale()
        // Only the first pair uses this 9.15 height; from the second pair on, h is 3.55 units.
        var h = 9.15f * getVectorScale()
        var r = 7.1000004f * getVectorScale()
        var color = BuildingLightColors.randomTintedColor()
        sheet.roomCount++
        sheet.addQuad(color, x, y, w, h)
        sheet.addQuad(color, x + r, y, w, h)

        y = 87.5f * getVectorScale()
        w = 4.85f * getVectorScale()
        h = 3.55f * getVectorScale()
        color = BuildingLightColors.randomTintedColor()
        sheet.roomCount++
        sheet.addQuad(color, x, y, w, h)
        sheet.addQuad(color, x + r, y, w, h)

        y = 94.6f * getVectorScale()
        color = BuildingLightColors.randomTintedColor()
        sheet.roomCount++
        sheet.addQuad(color, x, y, w, h)
        sheet.addQuad(color, x + r, y, w, h)

        w = 12.95f * getVectorScale()
        y = 102.35f * getVectorScale()
        r = 7.0999985f * getVectorScale()
        repeat(22) {
            color = BuildingLightColors.randomTintedColor()
            sheet.roomCount++
            sheet.addQuad(color, x, y, w, h)
            y += r
        }
    }

    override fun doContextChange(delta: ContextDelta) {
        // A full change re-syncs time, location and play before recolouring; a light-only change
        // just recolours, and any other delta is ignored.
        if (delta.allChanged) {
            refreshBuildings()
        } else if (delta.lightChanged) {
            updateVisuals()
        }
    }

    /**
     * Only the window lights follow play state; the lights_mc, neon and snow lists are unaffected.
     */
    override fun doPlay(play: Boolean) {
        for (building in buildings) {
            (building as BuildingLightsAttachment).lights.setPlay(play)
        }
    }

    override fun doDetach() {
        // Neon is unhooked first, while b4_mc can still be looked up through the container.
        resolveNeon()
        for (building in buildings) {
            (building as BuildingLightsAttachment).detach()
        }
        // Fresh lists stop a later doAttach from adding its objects next to the previous ones and
        // processing them twice.
        buildings = arrayListOf()
        lightObjects = arrayListOf()
        neonObjects = arrayListOf()
        snowObjects = arrayListOf()
    }

    private fun resolveNeon() {
        // Looks up b4_mc and neon_mc again instead of reading neonObjects; both casts throw when
        // either object is absent or not a container.
        val building = getContainer().getChildByName("b4_mc") as DisplayObjectContainer
        val neon = building.getChildByName("neon_mc") as DisplayObjectContainer
        unregisterNeon(neon)
    }

    /**
     * Called once after attach and on every full context change; it ends with updateVisuals so
     * colours match the fresh time and location.
     */
    private fun refreshBuildings() {
        for (building in buildings) {
            val lights = (building as BuildingLightsAttachment).lights
            lights.setTimeModel(getContext().time)
            lights.setLocation(getContext().locationState.getCurrentInfo())
            lights.setPlay(isPlay())
        }
        updateVisuals()
    }

    private fun unregisterNeon(neon: DisplayObjectContainer) {
        // Uses the same pageCount check as registerNeon, so the helper is detached only where it
        // was attached.
        if (getContext().pageCount != 4) {
            interactionHelper.detach()
        }
    }

    private fun updateVisuals() {
        // isDark decides whether the lights_mc overlays are visible.
        val lightEnabled = getContext().sky.isDark
        // airColor is filled for distance 1000 and tints the building bodies; lightColor is filled
        // with the light variant at distance 200 and is passed to the window lights and overlays.
        val airColor = YoStage.instance.requestColorTransform()
        getContext().findColorTransform(airColor, 1000F)
        val lightColor = YoStage.instance.colorOffset
        getContext().findColorTransform(lightColor, 200f, "light")
        for (building in buildings) {
            building as BuildingLightsAttachment
            building.building.setColorTransform(airColor)
            building.lights.setAirVector(lightColor)
        }
        for (item in lightObjects) {
            item as DisplayObject
            item.isVisible = lightEnabled
            // Hidden overlays keep whatever tint they had, since the transform is set only while
            // they are visible.
            if (lightEnabled) {
                item.setColorTransform(lightColor)
            }
        }
        for (item in neonObjects) {
            item as DisplayObject
            item.setColorTransform(lightColor)
        }
        // The same airColor object is filled again with the snow variant, but only after every
        // building body has been handed the plain air transform.
        getContext().findColorTransform(airColor, 1000f, "snow")
        for (item in snowObjects) {
            item as DisplayObject
            item.setColorTransform(airColor)
        }
    }

    /**
     * Tapping the registered neon sign opens an external web link through DeviceInfo.openUrl.
     */
    class NeonLinkListener : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            DeviceInfo.openUrl("http://weatherview.example?ref=airport_neon")
        }
    }

    companion object {

    }
}
