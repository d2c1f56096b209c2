package yo.location.ui.mp.search

/**
 * All fields default to null or false; only showHints can change afterwards.
 */
class LocationSearchResult(
  val query: String? = null,
  val includeNearby: Boolean = false,
  private val includeFavorites: Boolean = false,
  var showHints: Boolean = false
) {
    /** The chosen location: "#home" for the nearby one, null when none was chosen. */
    fun locationId(): String? = if (includeNearby) "#home" else query

    /** Whether the nearby (home) location was chosen. */
    fun isHome(): Boolean = includeNearby
}
