package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A transform: position, skew, scale (1 when absent) and the pivot as written in the source. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbTransform : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbTransform {
        __reset(i, bb)
        return this
    }

    val x: Float
        get() {
            val o = __offset(4)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val y: Float
        get() {
            val o = __offset(6)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val skX: Float
        get() {
            val o = __offset(8)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val skY: Float
        get() {
            val o = __offset(10)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val scX: Float
        get() {
            val o = __offset(12)
            return if (o != 0) bb.getFloat(o + bb_pos) else 1f
        }

    val scY: Float
        get() {
            val o = __offset(14)
            return if (o != 0) bb.getFloat(o + bb_pos) else 1f
        }

    val pX: String
        get() {
            val o = __offset(16)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val pY: String
        get() {
            val o = __offset(18)
            return if (o != 0) __string(o + bb_pos) else ""
        }
}
