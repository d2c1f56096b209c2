/*
 * Backs FbAtlas with a native setting list, where each setting is one sub-texture.
 */
package rs.lib.mp.fb

import rs.lib.android.fb.FbSettingList

class FbAtlasImpl(private val nativeAtlas: FbSettingList): FbAtlas(nativeAtlas) {
    override val subTextureCount: Int
        get() {
            return nativeAtlas.settingCount
        }

    override fun getSubTexture(index: Int): FbResource {
        // A null setting at the index throws IllegalStateException.
        return FbSubTextureImpl(checkNotNull(nativeAtlas.getSetting(index)))
    }
}
