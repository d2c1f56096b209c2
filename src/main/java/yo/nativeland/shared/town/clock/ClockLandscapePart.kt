/*
 * Hosts a TownClock inside a landscape part, creating it in doInit and keeping its hands and
 * colours in step with the landscape context. Time changes refresh both hands and colours, while
 * light changes refresh only colours.
 */
package yo.nativeland.shared.town.clock

import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class ClockLandscapePart(path: String, distance: Float) : LandscapePart(path) {

    /**
     * Set only in doInit, so the other overrides throw if they are called before it.
     */
    private lateinit var clock: TownClock

    init {
        setDistance(distance)
    }

    private fun refreshClock() {
        clock.refreshHands()
        updateColors()
    }

    private fun updateColors() {
        val dark = getContext().sky.isDark
        val skin = getContainer()
        // the colour arrays are adjusted in place
        val colorDelta = PixiStage.getCurrent().colorMultiplier
        getContext().findColorTransform(colorDelta, getDistance())
        val colorOffset = PixiStage.getCurrent().colorOffset
        getContext().findColorTransform(colorOffset, getDistance(), "light")
        val faceSprite = skin.getChildByName("face")
        val hourHandle = skin.getChildByName("hour_handle")
        val minuteHandle = skin.getChildByName("minute_handle")
        // The face takes the light offset when the sky is dark and the multiplier otherwise; both
        // hands always use the multiplier.
        faceSprite.setColorTransform(if (dark) colorOffset else colorDelta)
        hourHandle.setColorTransform(colorDelta)
        minuteHandle.setColorTransform(colorDelta)
    }

    override fun onDispose() {
        clock.dispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.momentDelta != null) {
            refreshClock()
        } else if (delta.lightChanged) {
            updateColors()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        clock.setVisible(visible)
    }

    override fun doInit() {
        val skin = getContainer()
        // An existing hit rectangle is kept; otherwise the container's bounds become the tap area.
        if (skin.hitRect == null) {
            skin.hitRect = DisplayUtils.getBounds(skin)
        }
        clock = TownClock(getLandscape(), skin)
        clock.setVisible(isVisible())
        refreshClock()
    }
}
