/*
 * Abstract view of a display-object node over a native object: its names, its child nodes and its
 * bitmap elements, each reached by index below childCount or elementCount.
 */
package rs.lib.mp.fb

abstract class FbDob(native: Any): FbNativeHolder(native) {
    abstract val displayName: String
    abstract val elementCount: Int
    abstract val name: String?
    abstract val childCount: Int
    abstract val className: String?
    abstract val namespace: String?
    abstract val ownerElement: FbBitmap?
    abstract val slotName: String?
    abstract val parentName: String?
    abstract val type: String
    abstract val transformName: String?
    abstract fun getChildDob(index: Int): FbDob
    abstract fun getElementAt(index: Int): FbBitmap
    abstract val dataName: String?
}
