/*
 * Groups a rain layer and a snow layer under one landscape part. On attach it adds both to the
 * part's container and copies the current play state to them. On layout it sizes both to the view,
 * and on detach it stops both.
 */
package yo.lib.mp.gl.landscape.cover

import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapePart

class PrecipBox(context: LandscapeContext) : LandscapePart() {
    private val rainBox: RainBox = RainBox(context)
    private val snowBox: SnowBox

    init {
        name = "precipBox"
        snowBox = SnowBox(context)
    }

    override fun doDetach() {
        rainBox.isPlay = false
        snowBox.isPlay = false
    }

    override fun doLayout() {
        val width = view.widthPx
        val height = view.heightPx
        // If either view dimension is -1, both boxes keep their previous size.
        if (width == -1 || height == -1) return
        snowBox.setSize(width.toFloat(), height.toFloat())
        rainBox.setSize(width.toFloat(), height.toFloat())
    }

    override fun doPlay(play: Boolean) {
        rainBox.isPlay = isPlay
        snowBox.isPlay = isPlay
    }

    override fun doAttach() {
        super.doAttach()
        container.addChild(rainBox)
        container.addChild(snowBox)
        // Copies the part's play state at attach time so the newly added boxes match it before any
        // later doPlay call.
        rainBox.isPlay = isPlay
        snowBox.isPlay = isPlay
    }
}
