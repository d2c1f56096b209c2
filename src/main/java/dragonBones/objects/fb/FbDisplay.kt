package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * What a slot shows: an image or a nested armature, by type. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbDisplay : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbDisplay {
        __reset(i, bb)
        return this
    }

    val name: String
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val type: String
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else ""
        }

    val transform: FbTransform?
        get() {
            val o = __offset(8)
            return if (o != 0) FbTransform().__assign(__indirect(o + bb_pos), bb) else null
        }
}
