/*
 * A quad filled with the fog color when the context sky is foggy, and with the landscape view's
 * tint at full alpha otherwise. While on stage it listens to the context's changeEvent and
 * recolors on every change, and it also colors itself once when added.
 */
package yo.lib.mp.gl.landscape.parts

import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorMath
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapeView

class TintedPart(landscapeView: LandscapeView) : Quad() {
    private val landscapeView: LandscapeView

    init {
        this.landscapeView = landscapeView
    }

    private val stageListener = object : ObjectEventListener<DeltaEvent> {

        override fun onEvent(value: DeltaEvent) {
            updateColor()
        }
    }

    private fun updateColor() {
        val context = landscapeView.getContext()
        val weather = context.weather
        val color = if (weather.sky.isFog()) context.fog.fogColor else ColorMath.withAlpha(landscapeView.getTintColor(), 1f)
        this.color = color
    }

    override fun doStageAdded() {
        landscapeView.getContext().changeEvent.add(stageListener)
        updateColor()
    }

    override fun doStageRemoved() {
        landscapeView.getContext().changeEvent.remove(stageListener)
    }
}
