package yo.landcape.ui.mp.organizer.viewmodel

import yo.viewmodel.DialogState

/**
 * The organizer asks its screen to offer the ways to create a landscape: the dialog to show.
 */
class CreateLandscapeRequest(@JvmField val dialog: DialogState)
