package yo.lib.mp.gl.landscape.core

import rs.core.event.ObjectEventListener

/**
 * While started, moves the shown landscape's animated transform on with the renderer's ticks.
 */
class LandscapeViewController(private val nest: LandscapeView2) {
    private var started = false

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val landscape = nest.landscape
            if (!landscape.isAttached()) return
            landscape.view.tickTransform(nest.context.renderer.ticker.deltaMs)
        }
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
