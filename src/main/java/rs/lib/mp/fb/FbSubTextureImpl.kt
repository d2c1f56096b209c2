/*
 * Adapts a native setting to FbResource, mapping each field to a getter under a different name,
 * for example prefix to hash and format to width. Only name() requires a value and throws
 * IllegalStateException when it is null; every other getter passes null through.
 */
package rs.lib.mp.fb

import rs.lib.android.fb.FbSetting

class FbSubTextureImpl(private val nativeSubTexture: FbSetting): FbResource {
    override fun getUrl(): String? {
        return nativeSubTexture.color
    }

    override fun getPath(): String? {
        return nativeSubTexture.suffix
    }

    override fun getHash(): String? {
        return nativeSubTexture.prefix
    }

    override fun name(): String {
        return checkNotNull(nativeSubTexture.name)
    }

    override fun getSize(): String? {
        return nativeSubTexture.url
    }

    override fun getFormat(): String? {
        return nativeSubTexture.description
    }

    override fun width(): String? {
        return nativeSubTexture.format
    }

}
