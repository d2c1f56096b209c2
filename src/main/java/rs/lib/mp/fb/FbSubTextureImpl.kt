package rs.lib.mp.fb

import rs.lib.android.fb.FbSetting

/**
 * Only name() requires a value. Every other field may be null. Native names differ from property
 * names, e.g. url reads color and width reads format.
 */
class FbSubTextureImpl(private val nativeSubTexture: FbSetting): FbResource {
    override val url: String?
        get() {
            return nativeSubTexture.getColor()
        }

    override val path: String?
        get() {
            return nativeSubTexture.getSuffix()
        }

    override val hash: String?
        get() {
            return nativeSubTexture.getPrefix()
        }

    override fun name(): String {
        return checkNotNull(nativeSubTexture.getName())
    }

    override val size: String?
        get() {
            return nativeSubTexture.getUrl()
        }

    override val format: String?
        get() {
            return nativeSubTexture.getDescription()
        }

    override fun width(): String? {
        return nativeSubTexture.getFormat()
    }

}
