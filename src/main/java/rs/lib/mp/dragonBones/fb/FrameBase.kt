/*
 * Abstract view of one keyframe: an optional transform, duration, event and action strings, a hide
 * flag, scale offsets and a display index.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class FrameBase(native: Any) : FbNativeHolder(native) {

    abstract val transform: TransformBase?
    abstract val duration: String
    abstract val event: String
    abstract val action: String
    abstract val hide: Boolean
    abstract val scXOffset: Float
    abstract val displayIndex: Int
    abstract val scYOffset: Float
}
