package rs.lib.mp.spine

/** A native skin made of the skins added to it; call [destroy] when no skeleton wears it any more. */
class CppSpineCompositeSkin(name: String) : SpineSkin(CppSpineCompositeSkinKt.getSpine().createCompositeSkin(name)) {

    fun addSkin(skin: SpineSkin) = CppSpineCompositeSkinKt.getSpine().skinAddChild(cptr, skin.cptr)

    fun destroy() = CppSpineCompositeSkinKt.getSpine().destroyCompositeSkin(cptr)
}
