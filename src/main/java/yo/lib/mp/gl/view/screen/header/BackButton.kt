/*
 * Header button with a back-arrow icon, a different one on emulators, that passes each click to
 * the owning view's native UI back handler.
 */
package yo.lib.mp.gl.view.screen.header

import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView

class BackButton(private val view: GlScreenView) : ButtonWidget() {
    init {
        isInteractive = true
        handlesMotion = true
        icon = YoStage.instance.textStyle.createBitmap(if (DeviceInfo.isEmulator()) "ic_arrow_back_ios" else "ic_arrow_back")
    }

    override fun onClick() {
        view.window.nativeUi.onBack()
    }

}
