package rs.lib.mp.fb

import rs.lib.android.fb.FbObject

/**
 * Adapts FbObject to FbDob. The native field names differ from the property names, e.g.
 * displayName reads title, className reads alias and parentName reads source.
 */
class NativeFbDob(private val nativeDob: FbObject): FbDob(nativeDob) {
    override val displayName: String
        get() = nativeDob.getTitle()
    override val elementCount: Int
        get() = nativeDob.getPropertyCount()
    override val name: String?
        get() = nativeDob.getName()
    override val childCount: Int
        get() = nativeDob.getChildCount()
    override val className: String?
        get() = nativeDob.getAlias()
    override val namespace: String?
        get() = nativeDob.getGroup()
    /**
     * A missing native child gives a null ownerElement rather than an exception.
     */
    override val ownerElement: FbBitmap?
        get() = if (nativeDob.getChild() != null) FbElementImpl(checkNotNull(nativeDob.getChild())) else null
    override val slotName: String?
        get() = nativeDob.getUnit()
    override val parentName: String?
        get() = nativeDob.getSource()
    override val type: String
        get() = nativeDob.getType()
    override val transformName: String?
        get() = nativeDob.getKey()
    override val dataName: String?
        get() = nativeDob.getIdentifier()
    /**
     * Throws IllegalStateException when the native child is null, so this never returns null
     * despite the nullable base signature.
     */
    override fun getChildDob(index: Int): FbDob {
        return NativeFbDob(checkNotNull(nativeDob.getChildAt(index)))
    }

    override fun getElementAt(index: Int): FbBitmap {
        return FbElementImpl(checkNotNull(nativeDob.getProperty(index)))
    }

}
