/*
 * Drives a windsock. doInit positions the Sock frame sequence, wraps it in WindSockSmoke and
 * applies the current wind. On context changes, weather or full changes set the smoke's wind speed
 * and recolour, while light-only changes just recolour. doPlay shows the smoke only while playing,
 * and onDispose releases it.
 */
package yo.nativeland.airport

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.FrameSequenceTexture
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.nativeland.shared.effects.windSock.WindSockSmoke

/**
 * Landscape part that represents a windsock
 */
class WindSock() : LandscapePart("windSock_mc") {

    companion object
    private lateinit var windSock: WindSockSmoke
    /**
     * All three transforms are filled in place on every recolour rather than created anew.
     */
    private val normalColors = ColorUtil.createColorTransform()
    private val lightColors = ColorUtil.createColorTransform()
    private val lightTransform = ColorUtil.createColorTransform()

    private fun updateWind() {
        val wind = context.windSpeed
        windSock.setWindSpeed(wind)
        applyColors()
    }

    private fun applyColors() {
        var sockMc = container.getChildByNameOrNull("sock_mc")
        var polemc = container.getChildByNameOrNull("pole_mc")
        // Unlike the other children, poleLight_mc is required; the others are skipped when absent.
        var poleLightMc = this.container.getChildByName("poleLight_mc")
        var grassMc = container.getChildByNameOrNull("grass_mc")
        val sky = context.sky
        val isNight = sky.isNight()
        poleLightMc.isVisible = isNight
        // These are the colours for distance 100; grass always keeps them, and by day sock and
        // pole take them too.
        context.findColorTransform(normalColors, 100f)
        var colors = normalColors
        if (isNight) {
            ColorUtil.setRgb(lightColors, 0xEEFFBB)
            context.findColorTransform(lightTransform, 100f, "light")
            // At night the fixed tint is combined with the light transform, and the result goes to
            // sock, pole and pole light.
            colors = ColorUtil.concat(lightColors, lightTransform)
            DisplayUtils.setColorTransform(poleLightMc, colors)
        }
        sockMc?.let { DisplayUtils.setColorTransform(it, colors) }
        polemc?.let { DisplayUtils.setColorTransform(it, colors) }
        if (grassMc != null) {
            DisplayUtils.setColorTransform(grassMc, normalColors)
        }
    }

    override fun onDispose() {
        windSock.dispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.weatherChanged) {
            // updateWind also recolours, so there is no separate light check after it.
            updateWind()
            return
        }
        if (delta.lightChanged) {
            applyColors()
        }
    }

    override fun doPlay(value: Boolean) {
        windSock.setVisible(value)
    }

    override fun doInit() {
        // Without a Sock child, init stops here and no smoke is created.
        val actor = findDob("Sock") as FrameSequenceTexture? ?: return
        // Pivot and offset scale with the part, e.g. scale 2 gives pivotY 12 and y -224.
        actor.pivotX = 0 * this.scale
        actor.pivotY = (6f) * this.scale
        actor.x = 0 * this.scale
        actor.y = (-112f) * this.scale
        windSock = WindSockSmoke(this.container, actor)
        // Smoke starts visible only while the landscape is playing. doPlay keeps it in
        // step afterwards.
        windSock.setVisible(isPlay())
        updateWind()
    }
}
