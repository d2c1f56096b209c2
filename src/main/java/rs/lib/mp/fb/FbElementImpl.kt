package rs.lib.mp.fb

import rs.lib.android.fb.FbProperty

/**
 * Every accessor throws IllegalStateException when its native field is absent, so callers only
 * ever receive non-null strings.
 */
class FbElementImpl(private val nativeElement: FbProperty): FbBitmap {
    override val url: String
        get() {
            return checkNotNull(nativeElement.getNote())
        }

    override val path: String
        get() {
            return checkNotNull(nativeElement.getKey())
        }

    override val hash: String
        get() {
            return checkNotNull(nativeElement.getValue())
        }

    override fun width(): String {
        return checkNotNull(nativeElement.getLabel())
    }
}
