package yo.lib.mp.gl.landscape.nativeland.sky

import rs.core.system.DeviceInfo
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class SkyUpdater(landscape: Landscape) : LandscapeView(landscape) {
    /**
     * Sky content is never scaled, whatever the view ratio or size.
     */
    override fun computeContentScale(ratio: Float, fWidth: Float, fHeight: Float): Float {
        return 1f
    }

    override fun doAttach() {
        super.doAttach()
        updateHorizon()
    }

    override fun doLayout() {
        // dpi / 160 is the density factor, so at 320 dpi the sky scale is 2 * 1.2 = 2.4.
        getSkyModel().scale = DeviceInfo.getDpi() / 160f * 1.2f

        // the horizon is only updated once the view has been measured and is visible
        if (getWidth() == -1f) return
        if (getHeight() == -1f) return
        if (!isVisible) return
        updateHorizon()
    }

    private fun updateHorizon() {
        val width = getWidth()
        var horizonY = getHeight()
        // -1 marks an unmeasured view, and nothing is sized until both dimensions are known.
        if (width == -1f) return
        if (horizonY == -1f) return
        // A manifest horizon level, when set, replaces the view height as the horizon height.
        val manifest = viewInfo?.manifest
        if (manifest != null && manifest.isHorizonLevelSet()) {
            horizonY = manifest.horizonLevel
        }
        val sky = getSkyModel()
        val scale = sky.scale
        sky.setCenter(0f, 0f)
        // Sizes are divided by the sky scale so the scaled result spans the view. A width of
        // 1080 at scale 2 gives 540.
        val x = width / scale
        sky.setSize(x, horizonY / scale)
        sky.setSunWidthOverride(x)
    }
}
