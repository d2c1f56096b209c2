package yo.landcape.ui.mp.organizer.viewmodel

/**
 * The unlock dialog for a locked landscape: shown while visible, for the landscape it names.
 */
class UnlockDialogState(@JvmField val landscapeId: String, @JvmField val isVisible: Boolean = true)
