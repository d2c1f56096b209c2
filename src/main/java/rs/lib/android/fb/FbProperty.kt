/*
 * Reads a property table from a FlatBuffers buffer, with four optional string fields: key, value,
 * label and note. wrapAt points an instance at a table, as FbObject's property accessors do, and
 * can re-point it so the instance is reused.
 */
package rs.lib.android.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class FbProperty : Table() {
    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    fun wrapAt(_i: Int, _bb: ByteBuffer): FbProperty {
        __init(_i, _bb)
        return this
    }

    val note: String?
        get() {
            val o = __offset(10)
            // A field the writer left out reads as null rather than as an empty string.
            return if (o != 0) __string(o + bb_pos) else null
        }
    val label: String?
        get() {
            val o = __offset(8)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val key: String?
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val value: String?
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else null
        }

    companion object {}
}
