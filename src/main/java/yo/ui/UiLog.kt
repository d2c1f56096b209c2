package yo.ui

/**
 * Switch for the UI classes' logging.
 */
object UiLog {
    var logEnabled = false
}
