/*
 * An IllegalStateException with its own type, for a location that is already in the recent list.
 */
package yo.core.location

class DuplicateRecentLocationException(message: String) : IllegalStateException(message)
