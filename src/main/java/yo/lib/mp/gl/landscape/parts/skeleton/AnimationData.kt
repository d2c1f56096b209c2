package yo.lib.mp.gl.landscape.parts.skeleton

/**
 * Immutable animation request. mix and timeScale default to NaN, so test them with isNaN(), never
 * with ==.
 */
data class AnimationData(
    val name: String,
    val isLoop: Boolean = true,
    /**
     * Play after "event" animation completion. Ignored if there is no "event" animation set.
     */
    val queue: Boolean = false,
    val reverse: Boolean = false,
    val delay: Float = 0f,
    /**
     * Transition time in milliseconds.
     */
    val mix: Float = Float.NaN,
    val timeScale: Float = Float.NaN,
    /**
     * If set to "true" the starting animation will be set even if it's current animation.
     */
    val forced: Boolean = false) {

    /** The move commands name the mix [mixDuration]. */
    constructor(name: String, isLoop: Boolean = true, queue: Boolean = false, mixDuration: Float, timeScale: Float = Float.NaN) :
        this(name, isLoop, queue, mix = mixDuration, timeScale = timeScale)
}
