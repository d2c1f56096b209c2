package yo.location.ui.mp.search

/**
 * All fields default to null or false; only showHints can change afterwards.
 */
class LocationSearchResult(
  val query: String? = null,
  val includeNearby: Boolean = false,
  private val includeFavorites: Boolean = false,
  var showHints: Boolean = false
)
