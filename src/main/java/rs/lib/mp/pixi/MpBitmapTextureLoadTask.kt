package rs.lib.mp.pixi

/** Loads a bitmap file into a texture, whole or as one sub-texture of a shared atlas. */
abstract class MpBitmapTextureLoadTask : TextureHolder() {
    var flags = 0
    var subTextureCount = 0
    var subTextureTransform: SubTextureTransform? = null
    var existingTexture: MpTexture? = null
    var isMonochrome = false
    var isWallpaperTexture = false
    var filter = 0
    var quality = 1
    var filterMode = -1
    var textureOptions: MpTexture? = null
    var frameRange: IntRange? = null
    var cached = false
    var isKeepTextures = false
    /** Becomes the priority of the texture this task creates. */
    var priority = 1

    val isUsingSubTextures: Boolean get() = subTextureTransform != null

    /** Where a sub-texture's bitmap is drawn into the atlas texture. */
    class SubTextureTransform(private val offsetY: Int) {
        fun e(): Int = offsetY
    }
}
