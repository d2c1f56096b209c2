package yo.lib.mp.gl.landscape.core

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

/**
 * The nest's controller of the shown landscape's transform: while started, moves its animated
 * transform on with the renderer's ticks; update() tells panStateEvent when the view comes to be
 * panned or zoomed away from its default transform, or back.
 */
class LandscapeViewController(private val nest: LandscapeView2) {
    private var started = false
    val panStateEvent = FunctionSignal<Any?>()
    private var panned = false
    private var zoomed = false
    /**
     * The football game's state (FootballActionsPanel sets it); nothing reads it yet.
     */
    private var gameMode = false
    private var gameRunning = false

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val landscape = nest.landscape
            if (!landscape.isAttached()) return
            landscape.view.tickTransform(nest.context.renderer.ticker.deltaMs)
        }
    }

    fun landscapeView(): LandscapeView2 = nest

    fun isPanned(): Boolean = panned

    fun isZoomed(): Boolean = zoomed

    fun update() {
        val view = nest.landscape.view
        val current = view.currentTransform
        val default = view.defaultTransform
        val panned = current.pan.x != default.pan.x || current.pan.y != default.pan.y
        val zoomed = current.scale != default.scale
        if (panned == this.panned && zoomed == this.zoomed) return
        this.panned = panned
        this.zoomed = zoomed
        panStateEvent.fire(null)
    }

    fun setGameMode(value: Boolean) {
        gameMode = value
    }

    fun setGameRunning(value: Boolean) {
        gameRunning = value
    }

    fun start() {
        if (started) return
        started = true
        nest.context.renderer.ticker.onTick.addListener(tickListener)
    }

    fun stop() {
        if (!started) return
        started = false
        nest.context.renderer.ticker.onTick.removeListener(tickListener)
    }
}
