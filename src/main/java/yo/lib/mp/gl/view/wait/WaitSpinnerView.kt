/*
 * Places the inherited label centred with its top at mid-height, and below it, after a gap of 8
 * times the density, a progress bar spanning the middle half of the width that is as tall as the
 * gap.
 */
package yo.lib.mp.gl.view.wait

import kotlin.math.floor

class WaitSpinnerView(screen: WaitScreen) : WaitOverlay(screen) {
    override fun onValidate() {
        val stage = requireStage()
        val density = stage.ui.scale
        val space = (8 * density).toFloat()
        var label = labelView
        var y = getHeight() / 2f
        label.x = floor(getWidth() / 2f - label.getWidth() / 2f)
        label.y = floor(y)
        var x = getWidth() / 4f
        y += label.getHeight() + space
        var bar = progressBar
        bar.x = x
        bar.y = y
        bar.setSize(getWidth() / 2f, space)
    }
}
