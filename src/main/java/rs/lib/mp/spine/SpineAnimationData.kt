package rs.lib.mp.spine

import rs.lib.mp.NativeHolder

/** The native animation state data of a skeleton: the events its animations fire, such as their sounds. */
class SpineAnimationData(private val cptr: Long) {

    /** Fires [event] when [animation] reaches [frame]. */
    fun addEvent(animation: String, frame: Int, event: String) =
        NativeHolder.getNative().getSpineApi().animDataAddEvent(cptr, animation, frame, event)
}
