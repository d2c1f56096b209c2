/*
 * Abstract view of a texture atlas over a native object, giving sub-textures by index.
 */
package rs.lib.mp.fb

abstract class FbAtlas(native: Any): FbNativeHolder(native) {
    abstract fun getSubTexture(index: Int): FbResource;
    abstract val subTextureCount: Int;
}
