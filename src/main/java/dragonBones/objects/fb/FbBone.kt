package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One bone; parent names the parent bone, empty for a root bone. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbBone : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbBone {
        __reset(i, bb)
        return this
    }

    val name: String
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val parent: String
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val length: Int
        get() {
            val o = __offset(8)
            return if (o != 0) bb.getInt(o + bb_pos) else 0
        }

    val inheritRotation: Boolean
        get() {
            val o = __offset(10)
            return if (o != 0) bb.get(o + bb_pos).toInt() != 0 else true
        }

    val inheritScale: Boolean
        get() {
            val o = __offset(12)
            return if (o != 0) bb.get(o + bb_pos).toInt() != 0 else true
        }

    val transform: FbTransform?
        get() {
            val o = __offset(14)
            return if (o != 0) FbTransform().__assign(__indirect(o + bb_pos), bb) else null
        }
}
