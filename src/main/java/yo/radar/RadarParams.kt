package yo.radar

/**
 * The radar screen's argument factory under the name the main screen uses.
 */
typealias RadarParams = RadarFragment.RadarArgsFactory
