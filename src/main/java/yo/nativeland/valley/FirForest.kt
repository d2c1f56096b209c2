/*
 * Animates the valley's three fir sprites and keeps their lighting and wind sway in step with the
 * landscape. doInit wraps each named sprite container in a Fir and applies light. It then
 * subscribes to the valley wind model and pushes the current wind speed. Light is refreshed on
 * context changes, and wind speed on each wind model change event. Play state and disposal are
 * passed to every Fir, and the wind listener is removed before the firs are disposed.
 */
package yo.nativeland.valley

import rs.core.event.ObjectEventListener
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.effect.fir.Fir
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class FirForest: LandscapePart("firs") {

    private lateinit var firs: ArrayList<Fir>
    private val baseColor = ColorUtil.createColorTransform()
    private val lightColor = ColorUtil.createColorTransform()
    private val snowColor = ColorUtil.createColorTransform()
    /**
     * Forwards each wind model change event to updateWindSpeed.
     */
    private val lightListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateWindSpeed()
        }
    }

    override fun onDispose() {
        (this.landscape as ValleyLandscape).windModel.changeEvent.removeListener(this.lightListener)
        for (i in 0 until this.firs.size) {
            this.firs.get(i).dispose()
        }
    }

    override fun doContextChange(delta: ContextDelta) {
        // Other kinds of context change leave the fir light as it is.
        if (delta.allChanged || delta.weatherChanged || delta.lightChanged){
            this.updateLight2()
        }
    }

    override fun doPlay(value: Boolean) {
        for (i in 0 until this.firs.size) {
            this.firs.get(i).play = value
        }
    }

    override fun doInit() {
        this.firs = ArrayList<Fir>()
        // The season is read only once, here, so a later switch into or out of winter does not
        // rebuild the firs in this class.
        val isWinter = this.context.momentEvent.getSeasonId() == "winter"
        val count = treeSpriteNames.size

        for (i in 0 until count) {
            val name = treeSpriteNames[i]
            // A missing child, or one of another type, makes this cast throw.
            val treeContainer = this.container.getChildByName(name) as DisplayObjectContainer
            val fir = Fir(treeContainer, this.context.renderer.ticker, isWinter, this.context.monitor)
            this.firs.add(fir)
            fir.play = this.isPlay
        }
        this.updateLight2()
        val windModel = (this.landscape as ValleyLandscape).windModel
        windModel.changeEvent.addListener(this.lightListener)
        this.updateWindSpeed()
    }

    private fun updateLight2() {
        // The three transforms are fields that are refilled in place on every call, and the same
        // objects are handed to each fir.
        this.context.findColorTransform(this.baseColor, 50f)
        this.context.findColorTransform(this.lightColor, 50f, "light")
        this.context.findColorTransform(this.snowColor, 50f, "snow")
        val isNight = this.context.sky.isNight()

        for (i in 0 until this.firs.size) {
            this.firs.get(i).updateLight(this.baseColor, this.snowColor, this.lightColor, isNight)
        }
    }

    private fun updateWindSpeed() {
        val windModel = (this.landscape as ValleyLandscape).windModel

        for (i in 0 until this.firs.size) {
            this.firs.get(i).setWindSpeedMs(windModel.speed)
        }
    }

    companion object {
        private val treeSpriteNames = arrayOf("treeSmall", "treeMedium", "treeBig")
    }
}
