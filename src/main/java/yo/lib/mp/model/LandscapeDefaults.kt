package yo.lib.mp.model

import yo.core.location.LocationInfo
import yo.core.location.LocationManagerLoadTask

/**
 * The landscape shown where nothing else is chosen: the one of the app's first location.
 */
val DEFAULT_LANDSCAPE_ID: String by lazy {
    checkNotNull(LocationInfo.parse(LocationManagerLoadTask.OXFORD_JSON)?.landscapeId)
}
