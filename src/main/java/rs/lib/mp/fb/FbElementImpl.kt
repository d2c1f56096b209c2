/*
 * Adapts a native property to FbBitmap, reading url, path, hash and width from note, key, value
 * and label; each getter throws IllegalStateException when its field is null.
 */
package rs.lib.mp.fb

import rs.lib.android.fb.FbProperty

class FbElementImpl(private val nativeElement: FbProperty): FbBitmap {
    override fun getUrl(): String {
        return checkNotNull(nativeElement.note)
    }

    override fun getPath(): String {
        return checkNotNull(nativeElement.key)
    }

    override fun getHash(): String {
        return checkNotNull(nativeElement.value)
    }

    override fun width(): String {
        return checkNotNull(nativeElement.label)
    }
}
