/*
 * Reads one setting table from a FlatBuffers buffer, with seven optional string fields each found
 * by its vtable offset. A field the writer left out reads as null rather than as an empty string.
 * wrapAt re-points the same instance, so FbSettingList.getSetting can reuse one reader across
 * entries.
 */
package rs.lib.android.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class FbSetting : Table() {
    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    fun wrapAt(_i: Int, _bb: ByteBuffer): FbSetting {
        __init(_i, _bb)
        return this
    }

    /**
     * The getters are not in offset order. Each offset must match the schema that wrote the
     * buffer, and no two getters may share one.
     */
    val description: String?
        get() {
            val o = __offset(14)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val url: String?
        get() {
            val o = __offset(16)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val color: String?
        get() {
            val o = __offset(12)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val format: String?
        get() {
            val o = __offset(10)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val suffix: String?
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val prefix: String?
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val name: String?
        get() {
            val o = __offset(8)
            return if (o != 0) __string(o + bb_pos) else null
        }

    companion object {}
}
