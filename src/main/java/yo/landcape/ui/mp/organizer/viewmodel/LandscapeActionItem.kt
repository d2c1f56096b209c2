package yo.landcape.ui.mp.organizer.viewmodel

/**
 * A toolbar action for the selected landscape.
 */
class LandscapeActionItem(@JvmField val id: Int, @JvmField val showAsIcon: Boolean)
