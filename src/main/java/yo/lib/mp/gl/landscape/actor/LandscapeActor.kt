/*
 * Defines an actor tied to a landscape view. It takes its context, weather, vector scale and,
 * unless one is set explicitly, its projector from that view. While on stage it follows the
 * landscape's play state: adding it syncs play, subscribes to play changes and uses the renderer
 * timer as ticker, and removing it stops play and undoes both steps. It plays only when the
 * landscape plays and simulation play is off.
 */
package yo.lib.mp.gl.landscape.actor

import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.core.Projection2
import rs.lib.mp.pixi.DisplayObject
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo

open class LandscapeActor(@JvmField var landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    private var _projector: Projection2? = null
    private var isInsideStageAdded = false

    private val onStagePlayChange = object : ObjectEventListener<Any?>{
        override fun onEvent(event: Any?) {
            // Play-change events that arrive after disposal are ignored.
            if (isDisposed) {
                return
            }
            handleStagePlayChange()
        }

    }

    val context: LandscapeContext
        get() = landscapeView.getContext()

    override var distanceMeters: Float
        get() {
            // An unset (NaN) distance is derived from depth. For example, worldZ 500 with
            // projector zoom 2 gives 250.
            if (super.distanceMeters.isNaN()) return worldZ / landscapeView.requireProjector().zoom
            return super.distanceMeters
        }
        set(distance) {
            super.distanceMeters = distance
        }

    fun getLandscape(): Landscape {
        return landscapeView.getLandscape()
    }


    fun getLandscapeInfo(): LandscapeInfo {
        return getLandscape().requireInfo()
    }

    val landscapeVectorScale: Float
        get() = landscapeView.getVectorScale()

    override var projector: Projection2?
        get() {
            // An explicitly set projector wins. Otherwise the view's projector is used if it has
            // one, and null is returned if not.
            if (_projector == null) {
                if (landscapeView.hasProjector()) {
                    return landscapeView.requireProjector()
                }
            }
            return _projector
        }
        set(value) {
            if (_projector == value) return
            _projector = value
        }

    open fun getWeather(): CurrentWeather {
        return landscapeView.getContext().weather
    }

    override var isPlaySimulation: Boolean
        get() = super.isPlaySimulation
        set(value) {
            super.isPlaySimulation = value
            // Off stage, the recomputation is deferred to doStageAdded.
            if (isOnStage) {
                updatePlayState()
            }
        }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    private fun updatePlayState() {
        isPlay = getLandscape().isPlay() && !isPlaySimulation
    }


    override fun doStageAdded() {
        super.doStageAdded()
        updatePlayState()
        getLandscape().onPlayChange.add(onStagePlayChange)
        ticker = context.renderer.timer
    }

    override fun doStageRemoved() {
        // Play is cleared and the listener detached before the base class handles removal.
        isPlay = false
        getLandscape().onPlayChange.remove(onStagePlayChange)
        ticker = null
        super.doStageRemoved()
    }
}
