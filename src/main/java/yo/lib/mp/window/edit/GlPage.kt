package yo.lib.mp.window.edit

import rs.core.App
import rs.core.locale.LocalizedStrings
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.ui.Slider
import yo.lib.mp.gl.view.screen.LandscapeScreen

/**
 * A page drawn on the window's landscape screen: it starts and ends on the GL thread, and lays its
 * widgets out again after each layout of the screen.
 */
abstract class GlPage(val title: String) : Page() {
    /**
     * True on the GL thread from doGlStart until doGlFinish.
     */
    var isGlRunning = false
        private set

    protected val screen: LandscapeScreen
        get() = host.screen

    protected val landscapeNest: LandscapeView2
        get() = screen.landscapeNest

    protected val landscape: Landscape
        get() = screen.landscape

    override fun doStart() {
        host.win.glThreadController.post {
            isGlRunning = true
            doGlStart()
        }
    }

    override fun doFinish() {
        host.win.glThreadController.post {
            if (isGlRunning) {
                isGlRunning = false
                doGlFinish()
            }
        }
    }

    fun onAfterScreenLayout() {
        doLayout()
    }

    protected open fun doGlStart() {
    }

    protected abstract fun doGlFinish()

    protected abstract fun doLayout()
}

// The editor's GL pages stand in this file while the window group is out of the build: a file of
// their own would enter the build before GlPage and the screen.

/**
 * The user sets the photo's horizon level with a slider under the top bar, from the top of the
 * photo (0) to its bottom (1); the level goes into the default view's manifest (in photo pixels, as
 * the automatic level) and is saved when the slider is let go.
 */
class HorizonPage : GlPage(LocalizedStrings.translate("Horizon Level")) {
    private val slider: Slider by lazy { Slider() }

    /**
     * The photo's height in the manifest's units.
     */
    private val photoHeight: Float
        get() = landscape.view.contentHeight / landscape.view.pixelScale

    override fun doGlStart() {
        super.doGlStart()
        val viewManifest = landscape.requireInfo().manifest.defaultView.manifest
        slider.setFontStyle(screen.requireStage().ui.controlStyle.smallFontStyle)
        slider.minValue = 0f
        slider.maxValue = 1f
        slider.prefix = LocalizedStrings.translate("Horizon Level")
        slider.setValue(if (viewManifest.isHorizonLevelSet()) viewManifest.horizonLevel / photoHeight else 0.5f)
        slider.onDragFinish.add(::onSliderRelease)
        screen.addChild(slider)
    }

    private fun onSliderRelease(slider: Slider) {
        val info = landscape.requireInfo()
        val viewManifest = info.manifest.defaultView.manifest
        val mainInfo = info.mainInfo
        val level = slider.getValue() * photoHeight
        // The manifest is changed on the main thread, as the other editor pages do.
        App.mainThread().post {
            viewManifest.modifySealed {
                viewManifest.horizonLevel = level
            }
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
            host.requestSave()
        }
    }

    override fun doGlFinish() {
        slider.onDragFinish.remove(::onSliderRelease)
        screen.removeChild(slider)
    }

    override fun doLayout() {
        slider.x = 0f
        slider.y = screen.topBar.y + screen.topBar.height
        slider.width = screen.width
    }
}

/**
 * The user moves and zooms the landscape to the part of the photo the screen should show; the
 * nest keeps the result in the manifest (its "manifest" mode), which is saved when the page ends.
 */
class PanPage : GlPage(LocalizedStrings.translate("Pan and zoom")) {
    override fun doGlStart() {
        super.doGlStart()
        landscapeNest.mode = "manifest"
    }

    override fun doGlFinish() {
        landscapeNest.updateTransform()
        landscapeNest.mode = "info"
        // The manifest transform is written on the main thread first, then saved.
        App.mainThread().post { host.requestSave() }
    }

    override fun doLayout() {
    }
}
