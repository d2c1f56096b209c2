package rs.lib.mp.gl.ui

import rs.core.event.FunctionSignal

/**
 * What a button's skin may overlap: below [threshold] (a stage y, -1 for nowhere) the skin is
 * marked overlapping; [onChange] tells of a new threshold.
 */
open class CarsPart {
    val onChange = FunctionSignal<Any?>()

    var threshold = -1
        set(value) {
            if (field == value) return
            field = value
            onChange.fire(null)
        }
}
