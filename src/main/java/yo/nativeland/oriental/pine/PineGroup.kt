/*
 * Animates one group of pine display objects. Each child other than "block_mc" and "p_mc" becomes
 * a needle SwayElement that rustles, and "block_mc" (or the group itself when it is absent)
 * becomes a root element that sways. setWind turns the wind speed into rotation amplitudes and
 * phase-speed factors, and sway, called per tick by the owner, moves each element's phase forward
 * and rotates it by a sine of that phase. applyTransforms reads the light color transform, plus a
 * snow transform in winter, from the context and pushes both to every element.
 */
package yo.nativeland.oriental.pine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import rs.core.CoreConfig
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.ContextDelta

class PineGroup(landscapeContext: LandscapeContext, groupMc: DisplayObjectContainer, scale: Float) {
    private val context: LandscapeContext = landscapeContext
    private var scale = 1f
    private var lastWind = 0f
    private var swayFactor = 1f
    private var rustleFactor = 1f
    private var swayAmplitude = 0f
    private var rustleAmplitude = 0f
    private val snowMatrix = ColorUtil.createColorTransform()
    private val elements = ArrayList<SwayElement>()
    private val rootElement: SwayElement

    init {
        this.scale = scale
        val blockMc = groupMc.getChildByNameOrNull("block_mc")
        val needlesMcs = ArrayList<DisplayObject>()
        var nc = groupMc.children.size
        // An empty group gives the range 0..-1, which runs no passes, so the group gets no needle
        // elements.
        for (i in 0..nc - 1) {
            val needleMc = groupMc.getChildAt(i)
            if (needleMc === blockMc || needleMc.name == "p_mc") continue
            needlesMcs.add(needleMc)
        }

        nc = needlesMcs.size
        var i = 0
        while (i < nc) {
            val needleMc = needlesMcs[i]
            val e = SwayElement(needleMc)
            // Each needle starts at a random phase in [0, 2π), so needles do not rustle in step.
            e.angle = (kotlin.random.Random.nextDouble() * PI * 2.0).toFloat()
            elements.add(e)
            i++
        }
        // Without "block_mc", the whole group container sways as the root, on top of its needles'
        // own rustle.
        val root = (blockMc as DisplayObjectContainer?) ?: groupMc
        rootElement = SwayElement(root)
        rootElement.angle = (kotlin.random.Random.nextDouble() * PI * 2.0).toFloat()

        refresh()
    }

    private fun refresh() {
        val context = context
        setWind(context.windSpeed)
        applyTransforms()
    }

    private fun applyTransforms() {
        val context = context
        val transform = PixiStage.getCurrent().colorMultiplier
        // Both color lookups use 400 as the distance argument, the same value PineLandscape gives
        // its trunk part.
        context.findColorTransform(transform, 400f)
        val momentEvent = context.momentEvent
        if (momentEvent.getSeasonId() == "winter") {
            context.findColorTransform(snowMatrix, 400f, "snow")
        }

        rootElement.applyTransform(transform, snowMatrix)
        val count = elements.size
        for (i in 0..count - 1) {
            elements.get(i).applyTransform(transform, snowMatrix)
        }
    }

    fun update() {
    }

    fun onContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.weatherChanged) {
            refresh()
        } else if (delta.lightChanged) {
            applyTransforms()
        }
    }

    fun setWind(value: Float) {
        // lastWind starts at 0, so a first call with zero wind returns here and leaves both
        // amplitudes at 0.
        if (lastWind == value) return
        lastWind = value
        var wind = abs(value)
        // Wind below 5 gives f = 0, so the root does not sway, while the needles still rustle with
        // their fixed amplitude.
        var f = if (wind < 5) 0f else rs.core.MathUtil.interpolate(wind, 5f, 10f, 0f, 2f)
        // PI * f / 180 turns degrees into radians, and scale shrinks or grows the swing with the
        // group.
        swayAmplitude = (PI * f / 180 * scale).toFloat()
        f = 5f
        rustleAmplitude = (PI * f / 180 * scale).toFloat()
        swayFactor = rs.core.MathUtil.interpolate(wind, 5f, 10f, 0.5f, 0.75f) * scale
        rustleFactor = rs.core.MathUtil.interpolate(wind, 5f, 10f, 1f, 1.5f) * scale
    }

    fun sway() {
        // The phase step grows with wind speed and with tickScale, keeping the speed
        // tied to time rather than tick count.
        val f = abs(lastWind) * CoreConfig.tickScale
        // The phase keeps growing without wrapping; only its sine is used, so the rotation stays
        // within ±swayAmplitude.
        rootElement.angle = (rootElement.angle + swayFactor * f * PI / 180).toFloat()
        rootElement.setAngle((sin(rootElement.angle.toDouble()) * swayAmplitude).toFloat())
        // Every needle gets the same phase step, but their random starting phases keep them apart.
        val a = (f * rustleFactor * PI / 180).toFloat()
        val ec = elements.size
        for (i in 0..ec - 1) {
            val e = elements.get(i)
            e.angle += a
            e.setAngle((sin(e.angle.toDouble()) * rustleAmplitude).toFloat())
        }
    }
}
