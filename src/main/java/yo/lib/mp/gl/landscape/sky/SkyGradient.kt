/*
 * Paints the sky gradient as vertical colour bands, plus an optional horizon quad below the last
 * band. applyLayout turns each pair of adjacent model gradient points into one quad. The top edge
 * takes the earlier point's colour and the bottom edge the later one's, and each point's ratio on
 * a 0..255 scale gives its height. The band container is shown only while the gradient is active
 * and the clouds are not overcast. This is re-checked on each model delta while on stage and on
 * activation.
 */
package yo.lib.mp.gl.landscape.sky

import kotlin.math.roundToInt
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.sky.model.SkyModel

class SkyGradient(private val skyModel: SkyModel): LayoutBox() {
    private val quads = ArrayList<Quad>()
    private val quadContainer = DisplayObjectContainer()
    private val horizonQuad = Quad()
    private val modelListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateVisibility()
        }
    }

    init {
        addChild(quadContainer)
        val w = getWidth()
        val h = getHeight()
        // One quad is used per pair of adjacent points, so the model must return at least one
        // gradient point and no more than four.
        for (i in 0..2) {
            val q = Quad()
            q.name = "quad_$i"
            q.setWidth(w)
            q.setHeight(h)
            quads.add(q)
            quadContainer.addChild(q)
        }
        horizonQuad.name = "horizonQuad"
        isInteractive = true
    }

    private fun updateVisibility() {
        // Quads are hidden under a full (overcast) cloud cover, or while inactive.
        val visible = !skyModel.moment.weather.sky.clouds.isOvercast() && isActive()
        quadContainer.isVisible = visible
        // Only a visible gradient requests a new layout.
        if (visible) invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.changed.addListener(modelListener)
        updateVisibility()
    }

    override fun doStageRemoved() {
        skyModel.changed.removeListener(modelListener)
        super.doStageRemoved()
    }

    override fun onActiveChanged(active: Boolean) {
        if (!active) return
        updateVisibility()
    }

    override fun applyLayout() {
        // A NaN width means the box has no size yet, so layout is skipped.
        if (getWidth().isNaN()) return
        var h = getHeight()

        val points = skyModel.getGradientPoints()
        var pi = 1
        var n = points.size
        var firstGaPoint = points.get(0)
        var prevGradientTopColor = firstGaPoint.getColor()
        var prevFillY = 0f
        while (pi < n) {
            val gp = points.get(pi)
            val quad = quads[pi - 1]
            quad.isVisible = true
            val gradientColor = gp.getColor()
            quad.setVertexColor(0, prevGradientTopColor)
            quad.setVertexColor(1, prevGradientTopColor)
            quad.setVertexColor(2, gradientColor)
            quad.setVertexColor(3, gradientColor)
            quad.x = 0f
            quad.y = prevFillY
            quad.setWidth(getWidth().roundToInt().toFloat())

            // The ratio is scaled from 0..255 to the box height. With h = 600 and a ratio of 128,
            // 128 * 600 / 255 = 301.18, which floors to 301.
            var currentFillY = Math.floor((gp.getRatio() * h / 255).toDouble()).toInt()

            val fillHeight = (currentFillY - prevFillY).roundToInt().toFloat()
            quad.setHeight(fillHeight)
            // Advancing by the rounded height makes the next band start exactly where this one
            // ends, so no gaps or overlaps appear.
            prevFillY += quad.getHeight()

            prevGradientTopColor = gp.getColor()
            pi++
        }
        // Hides the quads that no point pair uses. With 3 points, i runs over 2..2 and hides
        // quads[2]. With 4 points, the range 3..2 is empty.
        for (i in points.size - 1..quads.size - 1) {
            quads[i].isVisible = false
        }

        var firstHorizonQuadHeight = Float.NaN
        if (!skyModel.sunRadius.isNaN()) {
            // The horizon height is (sunRadius - height) * scale, truncated. For example, (700 -
            // 600) * 1.5 gives 150. A negative result is reported to CrashReporter, and no horizon
            // quad is drawn.
            var extraHeight = ((skyModel.sunRadius - skyModel.height) * skyModel.scale).toInt()
            if (extraHeight < 0) {
                CrashReporter.report(IllegalStateException("extraHeight < 0"))
            } else {
                firstHorizonQuadHeight = extraHeight.toFloat()
                // The horizon quad takes the last point's colour, so it continues the bottom band
                // without a seam.
                horizonQuad.color = prevGradientTopColor
                horizonQuad.x = 0f
                horizonQuad.y = prevFillY
                horizonQuad.setWidth(getWidth())
                horizonQuad.setHeight(firstHorizonQuadHeight)
            }
        }
        // The horizon quad is attached only when its height was computed and the model is visible.
        // Otherwise it is removed.
        DisplayUtils.addOrRemoveChild(quadContainer, horizonQuad, (!firstHorizonQuadHeight.isNaN() && skyModel.isVisible()))
    }
}
