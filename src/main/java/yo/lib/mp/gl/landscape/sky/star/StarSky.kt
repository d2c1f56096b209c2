/*
 * Shows the stars when the sun is low and the sky is not overcast: it owns the star sheet and the
 * shooting-star box, toggles both on sky model changes, and fades the sheet by sun altitude and
 * mist. Activation enables the sheet and rechecks visibility, and layout sizes the sheet to the
 * area.
 */
package yo.lib.mp.gl.landscape.sky.star

import rs.core.event.DeltaEvent
import rs.lib.mp.color.Color2
import yo.lib.mp.gl.LandscapeSpriteFactory
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild
import yo.lib.mp.gl.landscape.sky.model.SkyModelState

class StarSky(sky: SkyBase): SkyChild(sky) {
    private val starSheet: AbstractStarSheet
    private var fade = 1f
    private val tmpColor = Color2()
    val starBox: StarBox
    init {
        // checkNotNull throws if the scene's star texture is not loaded yet.
        starSheet = LandscapeSpriteFactory.createStarSprite(checkNotNull(YoStage.instance.sceneController.starTextureTask.texture))
        starSheet.isVisible = false
        starSheet.isEnabled = isActive()
        starSheet.play = isPlay
        addChild(starSheet)
        starBox = StarBox(sky)
        addChild(starBox)
    }

    /**
     * Linear from 0 at altitude 1 degree to 1 at -15; e.g. -7 gives (1 + 7) / 16 = 0.5.
     */
    private fun computeFade(): Float {
        val sunSkyHorizonAngle = skyModel.getSunAltitude()
        if(sunSkyHorizonAngle >= 1f) return 0f
        if(sunSkyHorizonAngle <= -15f) return 1f
        return 1 * (1f - sunSkyHorizonAngle) / 16f
    }

    private fun updateVisibility() {
        val isCloudy = skyModel.moment.weather.sky.clouds.isOvercast()
        val dull = !isCloudy
        if(isCloudy) {
            // Overcast hides the sheet and the starBox.
            starSheet.isVisible = dull
            starBox.isVisible = dull
            return
        }
        updateFade()
        val visible = fade > 0
        starSheet.isVisible = visible
        starBox.isVisible = visible
        if(!visible) return

        updateAlpha()
    }

    private fun updateFade() {
        fade = computeFade()
    }

    private fun updateAlpha() {
        var height = height
        if (height.isNaN()) return
        val c = skyModel.mistCover.getAlphaColor(height, tmpColor)
        // Mist at this height dims the sheet on top of the sun fade; before layout the height is
        // NaN and alpha is left as is.
        starSheet.alpha = fade * (1 - c.alpha)
    }

    override fun onModelChanged(d: DeltaEvent) {
        // Inactive skies ignore changes; onActiveChanged rechecks visibility on activation.
        if(!isActive()) return
        val delta = d.delta as SkyModelState
        // A full change or a mist change re-evaluates visibility. A light change re-evaluates it
        // too.
        if(delta.all || delta.mist) {
            updateVisibility()
            return
        }

        val ctxDelta = delta.contextDelta
        if(ctxDelta == null) return
        if(ctxDelta.lightChanged) {
            updateVisibility()
        }
    }

    override fun doDispose() {
        super.doDispose()
        if(!starSheet.isDisposed) {
            starSheet.dispose()
        }
    }

    override fun onValidatedChanged(value: Boolean) {
        starSheet.play = value
    }

    override fun onActiveChanged(value: Boolean) {
        if(isDisposed) return
        starSheet.isEnabled = value
        if(value) {
            updateVisibility()
        }
    }

    override fun onValidate() {
        layoutChildren()
        // The sheet builds rows upward from its origin, so placing it at the bottom lets the stars
        // fill the area above.
        starSheet.y = height
        starSheet.setSize(width.toInt(), height.toInt())
    }

    companion object {
    }
}
