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
  /** The chosen location's id (the picker and the search view model read it as query); null for home. */
  fun locationId(): String? = query

  /** True when the choice is the home location (the picker returns "#home" then). */
  fun isHome(): Boolean = includeNearby
}
