package rs.core.file

object UrlNameUtils {
    /**
     * The last path segment without query or fragment, e.g. "a.png" for
     * "https://host/x/a.png?v=1"; null when the url ends with '/'.
     */
    @JvmStatic
    fun fileNameFromUrl(url: String): String? {
        val path = url.substringBefore('#').substringBefore('?')
        val name = path.substringAfterLast('/')
        return name.ifEmpty { null }
    }

    @JvmStatic fun localFileName(url: String): String? = fileNameFromUrl(url)

    /** The extension of the file name without the dot, e.g. "png"; null without one. */
    @JvmStatic
    fun findExtension(url: String): String? {
        val name = fileNameFromUrl(url) ?: return null
        val i = name.lastIndexOf('.')
        return if (i <= 0 || i == name.length - 1) null else name.substring(i + 1)
    }

    /** A text with a scheme, e.g. "https://..." or "file://...". */
    @JvmStatic fun isUrl(s: String): Boolean = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(s)

    @JvmStatic fun isValid(s: String?): Boolean = s != null && isUrl(s)
}
