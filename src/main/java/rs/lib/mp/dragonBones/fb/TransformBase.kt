/*
 * Abstract view of a transform: position, skew and scale as floats, with px and py as strings.
 */
package rs.lib.mp.dragonBones.fb

import rs.lib.mp.fb.FbNativeHolder

abstract class TransformBase(native: Any) : FbNativeHolder(native) {

    abstract val skX: Float
    abstract val x: Float
    abstract val scY: Float
    abstract val py: String
    abstract val scX: Float
    abstract val skY: Float
    abstract val px: String
    abstract val y: Float
}
