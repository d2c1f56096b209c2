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

    override fun doManifestLoaded() {
        updateHorizon()
    }

    override fun doLayout() {
        val stage = skyView ?: throw IllegalStateException("Required value was null.")
        // dpi / 160 is the density factor, so at 320 dpi the horizon density is 2 * 1.2 = 2.4.
        stage.getSkyModel().getHorizon().setDensity(DeviceInfo.getDpi() / 160f * 1.2f)

        // the horizon is only updated once the host has been measured and is visible
        val host = getHost()
        if (host.getPixelWidth() == -1f) return
        if (host.getPixelHeight() == -1f) return
        if (!host.isVisible) return
        updateHorizon()
    }

    private fun updateHorizon() {
        val stage = skyView ?: throw IllegalStateException("Required value was null.")
        val width = getHost().getPixelWidth()
        var horizonY = getHost().getPixelHeight()
        // -1 marks an unmeasured host, and nothing is sized until both dimensions are known.
        if (width == -1f) return
        if (horizonY == -1f) return
        // A manifest horizonLevel other than -1 replaces the host height as the horizon height.
        val defaultHorizonY = getLandscapeInfo().manifest.horizonLevel
        if (defaultHorizonY != -1f) {
            horizonY = defaultHorizonY
        }
        val horizon = stage.getSkyModel().getHorizon() ?: throw IllegalStateException("Required value was null.")
        val scale = horizon.getScale()
        horizon.setPosition(0f, 0f)
        // Sizes are divided by the horizon scale so the scaled result spans the host. A width of
        // 1080 at scale 2 gives 540.
        val x = width / scale
        horizon.setSize(x, horizonY / scale)
        horizon.setVisibleWidth(x)
    }
}
