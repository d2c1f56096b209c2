/*
 * Reads an object record straight from a FlatBuffers buffer without copying it. Each accessor asks
 * the table's vtable for a field's slot and returns null, or a count of 0, when the writer left
 * the field out. Besides string fields, a record holds a vector of FbProperty references, a vector
 * of nested FbObject children and a single FbProperty child. getRootAs points a reader at the root
 * table. The child and property accessors point a new or passed-in reader at a referenced table in
 * the same buffer, so all readers share one buffer.
 */
package rs.lib.android.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FbObject : Table() {
    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    fun wrapAt(_i: Int, _bb: ByteBuffer): FbObject {
        __init(_i, _bb)
        return this
    }

    val title: String?
        get() {
            // __offset takes the field's vtable entry offset and returns 0 when the field is
            // absent. Every getter's offset must match the schema that wrote the buffer.
            val o = __offset(26)
            return if (o != 0) __string(o + bb_pos) else null
        }

    fun getProperty(j: Int): FbProperty? {
        return getProperty(FbProperty(), j)
    }

    /**
     * Passing an existing obj lets a caller reuse one reader across a loop instead of allocating
     * one per element.
     */
    fun getProperty(obj: FbProperty, j: Int): FbProperty? {
        val o = __offset(24)
        return if (o != 0) {
            // Vector elements are 4-byte offsets, so element j sits at the vector start plus j*4
            // (j=2 reads at start + 8). __indirect follows it to the table. j is not
            // range-checked, so it must stay below propertyCount.
            obj.wrapAt(__indirect(__vector(o) + j * 4), bb)
        } else {
            null
        }
    }

    val propertyCount: Int
        get() {
            val o = __offset(24)
            return if (o != 0) {
                __vector_len(o)
            } else {
                0
            }
        }
    /**
     * This returns 0, not an error, when the record has no children vector.
     */
    val childCount: Int
        get() {
            val o = __offset(20)
            return if (o != 0) {
                __vector_len(o)
            } else {
                0
            }
        }

    fun getChildAt(j: Int): FbObject? {
        return getChildAt(FbObject(), j)
    }

    fun getChildAt(obj: FbObject, j: Int): FbObject? {
        val o = __offset(20)
        return if (o != 0) {
            // This uses the same scheme as getProperty: entry j sits 4*j bytes into the children
            // vector. The only check made is that the vector exists, so j must stay below
            // childCount.
            obj.wrapAt(__indirect(__vector(o) + j * 4), bb)
        } else {
            null
        }
    }

    val alias: String?
        get() {
            val o = __offset(12)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val name: String?
        get() {
            val o = __offset(8)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val type: String?
        get() {
            val o = __offset(10)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val group: String?
        get() {
            val o = __offset(14)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val child: FbProperty?
        get() {
            return getChild(FbProperty())
        }

    fun getChild(obj: FbProperty): FbProperty? {
        val o = __offset(22)
        return if (o != 0) {
            // This field holds an offset to a single table rather than a vector, so the field
            // position itself is dereferenced.
            obj.wrapAt(__indirect(o + bb_pos), bb)
        } else {
            null
        }
    }

    val unit: String?
        get() {
            val o = __offset(18)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val source: String?
        get() {
            val o = __offset(16)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val key: String?
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val identifier: String?
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else null
        }

    companion object {
        fun getRootAs(_bb: ByteBuffer): FbObject {
            return getRootAs(_bb, FbObject())
        }

        fun getRootAs(_bb: ByteBuffer, obj: FbObject): FbObject {
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The 4 bytes at the buffer's current position hold the root table's offset from that
            // position. For example, position 0 with a stored value of 12 puts the root at byte
            // 12. The little-endian order set above stays on the caller's buffer.
            return obj.wrapAt(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }
    }
}
