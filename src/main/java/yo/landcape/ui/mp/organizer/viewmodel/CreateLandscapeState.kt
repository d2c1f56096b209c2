package yo.landcape.ui.mp.organizer.viewmodel

/**
 * State of the create-landscape row: enabled when a landscape can be made from a photo now.
 */
class CreateLandscapeState(@JvmField val enabled: Boolean)
