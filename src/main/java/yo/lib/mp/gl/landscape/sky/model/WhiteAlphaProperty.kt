/*
 * Exposes SkyModel.whiteAlpha to PropertyAnimator as a named property, so the model's animator can
 * tween it. set accepts any Number and goes through the setter, which flags mist.
 */
package yo.lib.mp.gl.landscape.sky.model

import rs.lib.mp.animator.Property

class WhiteAlphaProperty : Property<Any?, Any?>("whiteAlpha") {
    override fun get(obj: Any?): Any {
        return getWhiteAlpha(obj as SkyModel)
    }

    override fun set(obj: Any?, value: Any?) {
        setWhiteAlpha(obj as SkyModel, (value as Number).toFloat())
    }

    fun getWhiteAlpha(modelSky: SkyModel): Float {
        return modelSky.whiteAlpha
    }

    fun setWhiteAlpha(modelSky: SkyModel, v: Float) {
        modelSky.whiteAlpha = v
    }
}
