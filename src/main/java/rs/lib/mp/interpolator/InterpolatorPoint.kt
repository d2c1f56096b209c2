package rs.lib.mp.interpolator

/** One key of an [Interpolator] and the value it holds there. */
class InterpolatorPoint(val key: Float, val value: Any)

