package yo.lib.mp.gl.landscape.sky.space

import yo.lib.mp.gl.landscape.core.LandscapePart

class SunGlowLayer : LandscapePart() {
    private lateinit var box: SunGlow

    /**
     * box is set only in createGlow; disposing before that throws.
     */
    override fun onDispose() {
        box.dispose()
    }

    override fun createGlow() {
        val glow = SunGlow(landscapeView)
        container.addChild(glow)
        this.box = glow
    }
}
