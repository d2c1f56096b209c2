package yo.landcape.ui.mp.organizer.viewmodel

import yo.viewmodel.DialogState

/**
 * The unlock dialog for a locked landscape: shown while visible, for the landscape it names.
 */
class UnlockDialogState(@JvmField val landscapeId: String, isVisible: Boolean = true) : DialogState(isVisible)
