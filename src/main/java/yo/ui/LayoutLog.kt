package yo.ui

/**
 * Switch for the layout passes' logging.
 */
object LayoutLog {
    var logEnabled = false
}
