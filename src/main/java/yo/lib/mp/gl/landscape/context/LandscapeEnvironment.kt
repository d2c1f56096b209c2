package yo.lib.mp.gl.landscape.context

import rs.core.event.FunctionSignal

/**
 * The landscape's surroundings that change how its actors dress: whether the alternative set of
 * skins is on. A change fires [onChange], on which the village humans pick their skin again.
 */
class LandscapeEnvironment {
    val onChange = FunctionSignal<Any?>()
    val state = State()

    inner class State {
        val alternative = Switch()
    }

    inner class Switch {
        private var enabled = false

        fun isEnabled(): Boolean = enabled

        fun setEnabled(value: Boolean) {
            if (enabled == value) return
            enabled = value
            onChange.dispatch(null)
        }
    }
}
