package yo.landcape.ui.mp.organizer.viewmodel

/**
 * The organizer's landscape row under the name the card properties use.
 */
typealias LandscapeViewItem = LandscapeItem
