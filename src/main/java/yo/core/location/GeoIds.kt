package yo.core.location

/**
 * Location ids: a geonames id is kept as "gn:<number>"; abstract ids such as "#home" and ids of
 * other kinds pass unchanged.
 */
object GeoIds {
    private const val PREFIX = "gn:"

    /**
     * "" for null or blank input.
     */
    @JvmStatic
    fun normalize(id: String?): String {
        if (id == null) return ""
        val s = id.trim()
        if (s.isEmpty() || s.startsWith("#") || s.startsWith(PREFIX)) return s
        if (s.startsWith("gn ")) return PREFIX + s.substring(3)
        return if (s.all { it.isDigit() }) PREFIX + s else s
    }

    @JvmStatic
    fun normalizeId(id: String?): String = normalize(id)

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? = normalize(id).ifEmpty { null }

    /**
     * The id as the servers write it, without the "gn:" prefix.
     */
    @JvmStatic
    fun denormalize(id: String): String = normalize(id).removePrefix(PREFIX)
}
