/*
 * Splits a landscape link into the URL without its fragment and a comment id, which is the
 * fragment with the comment prefix removed. A link with no fragment or no last path segment throws
 * IllegalStateException.
 */
package yo.activity

import android.net.Uri

internal object LandscapeUrlParser {
    fun parseUrl(url: String) = parseLink(url)

    private fun parseLink(url: String): ParsedLink {
        val uri = Uri.parse(url)
        val parsedLink = ParsedLink()
        parsedLink.commentId = uri.fragment?.replace("commento-", "") ?: throw IllegalStateException("Required value was null.")

        val uriWithoutFragment = Uri.Builder().apply {
            scheme(uri.scheme)
            authority(uri.authority)
            path(uri.path)
        }.build()
        parsedLink.url = uriWithoutFragment.toString()

        val pathLandscape = uriWithoutFragment.lastPathSegment ?: throw IllegalStateException("Required value was null.")
        try {
            pathLandscape.toInt()
        } catch (nfe: NumberFormatException) {
            // A non-numeric last segment turns the result into a prefixed id: a path ending in
            // ocean becomes the prefix plus ocean, while one ending in 634 keeps the rebuilt URL.
            parsedLink.url = "com.yowindow.$pathLandscape"
        }
        return parsedLink
    }
}
