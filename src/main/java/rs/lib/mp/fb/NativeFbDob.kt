/*
 * Adapts a native object to FbDob by renaming its fields, for example title to displayName, alias
 * to className, source to parentName and identifier to dataName. displayName and type throw
 * IllegalStateException when null; the other names pass null through. Child and element getters
 * wrap the native object anew on each call, so repeated calls return distinct wrapper instances.
 */
package rs.lib.mp.fb

import rs.lib.android.fb.FbObject

class NativeFbDob(private val nativeDob: FbObject): FbDob(nativeDob) {
    override val displayName: String
        get() = checkNotNull(nativeDob.title)
    override val elementCount: Int
        get() = nativeDob.propertyCount
    override val name: String?
        get() = nativeDob.name
    override val childCount: Int
        get() = nativeDob.childCount
    override val className: String?
        get() = nativeDob.alias
    override val namespace: String?
        get() = nativeDob.group
    override val ownerElement: FbBitmap?
        get() = if (nativeDob.child != null) FbElementImpl(checkNotNull(nativeDob.child)) else null
    override val slotName: String?
        get() = nativeDob.unit
    override val parentName: String?
        get() = nativeDob.source
    override val type: String
        get() = checkNotNull(nativeDob.type)
    override val transformName: String?
        get() = nativeDob.key
    override val dataName: String?
        get() = nativeDob.identifier
    override fun getChildDob(index: Int): FbDob {
        return NativeFbDob(checkNotNull(nativeDob.getChildAt(index)))
    }

    override fun getElementAt(index: Int): FbBitmap {
        return FbElementImpl(checkNotNull(nativeDob.getProperty(index)))
    }

}
