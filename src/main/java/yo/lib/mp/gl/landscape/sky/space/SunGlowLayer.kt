package yo.lib.mp.gl.landscape.sky.space

import yo.lib.mp.gl.landscape.core.LandscapePart

class SunGlowLayer : LandscapePart() {
    private lateinit var box: SunGlow

    /**
     * box is set only in doInit; disposing before that throws.
     */
    override fun onDispose() {
        box.dispose()
    }

    override fun doInit() {
        val glow = SunGlow(landscapeView)
        container.addChild(glow)
        this.box = glow
    }
}
