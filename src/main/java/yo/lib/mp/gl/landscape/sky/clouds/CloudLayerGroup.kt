/*
 * Keeps the cumulus and sheet cloud layers together under one sky child. Both are added when the
 * stage is attached, and each validation resizes them, plus any overlay, to this group's size.
 */
package yo.lib.mp.gl.landscape.sky.clouds

import rs.lib.mp.pixi.TextFormat
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.clouds.cumulus.CumulusClouds

class CloudLayerGroup(sky: SkyBase, atlas: TextFormat) : SkyChild(sky) {
    val cumulusLayer: CumulusClouds by lazy {
        CumulusClouds(sky, atlas)
    }
    val sheetLayer: CloudLayer by lazy {
        CloudLayer(sky, atlas)
    }
    private var overlay: SkyChild? = null

    override fun doStageAdded() {
        super.doStageAdded()
        addChildAt(cumulusLayer, 0)
        // Both are inserted at index 0, so the sheet layer added second ends up first and draws
        // beneath the cumulus layer.
        addChildAt(sheetLayer, 0)
    }

    protected override fun onActiveChanged(active: Boolean) {
        // Only a switch to active schedules a re-layout; deactivation leaves sizes as they are.
        if (!active) return
        invalidate()
    }

    protected override fun onValidate() {
        cumulusLayer.setSize(width, height)
        sheetLayer.setSize(width, height)
        overlay?.setSize(width, height)
    }
}
