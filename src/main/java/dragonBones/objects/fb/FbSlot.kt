package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A slot of a skin: its bone (parent) and display. Field n sits in vtable slot 4 + 2n;
 * an absent string reads empty, an absent number its default.
 */
class FbSlot : Table() {
    fun __assign(i: Int, bb: ByteBuffer): FbSlot {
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

    val display: FbDisplay?
        get() {
            val o = __offset(8)
            return if (o != 0) FbDisplay().__assign(__indirect(o + bb_pos), bb) else null
        }
}
