package rs.lib.mp.pixi

/** A scale gesture of the GL view: its focus, scale factor and phase ([type] 0 end, 1 begin, 2 scale). */
class GlEvent(val touchEvent: TouchEvent, val focusX: Float, val focusY: Float, val scaleFactor: Float, val type: Int)

/** A scroll gesture of the GL view: the touch that began it, the current one and the distance moved. */
class GlDrawEvent(val touchEvent: TouchEvent, val currentEvent: TouchEvent, val distanceX: Float, val distanceY: Float, val type: Int)
