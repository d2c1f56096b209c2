/*
 * Reads one key frame from a FlatBuffers buffer without copying it: each getter finds its field
 * through the vtable and reads straight from the shared buffer at the table's position. __assign
 * has to run first, since it sets that position and buffer.
 */
package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One key frame; duration is kept as written in the source. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbFrame : Table() {
    /**
     * Points this reader at the table at absolute position i and returns it, so a parent getter
     * can build and chain it in one expression.
     */
    fun __assign(i: Int, bb: ByteBuffer): FbFrame {
        __reset(i, bb)
        return this
    }

    val duration: String
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val event: String
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val action: String
        get() {
            val o = __offset(8)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val hide: Boolean
        get() {
            val o = __offset(10)
            // Any nonzero byte reads true; an absent field reads false.
            return if (o != 0) bb.get(o + bb_pos).toInt() != 0 else false
        }

    val displayIndex: Int
        get() {
            val o = __offset(12)
            return if (o != 0) bb.getInt(o + bb_pos) else 0
        }

    val scXOffset: Float
        get() {
            val o = __offset(14)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val scYOffset: Float
        get() {
            val o = __offset(16)
            return if (o != 0) bb.getFloat(o + bb_pos) else 0f
        }

    val transform: FbTransform?
        get() {
            val o = __offset(18)
            // __indirect follows the stored offset to the nested table; each call builds a new
            // FbTransform.
            return if (o != 0) FbTransform().__assign(__indirect(o + bb_pos), bb) else null
        }
}
