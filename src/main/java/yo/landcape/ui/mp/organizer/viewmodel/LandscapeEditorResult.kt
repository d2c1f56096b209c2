package yo.landcape.ui.mp.organizer.viewmodel

/**
 * The outcome of editing a landscape: whether it is the one edited last, its id, and the id it
 * replaced when it was saved under a new one.
 */
class LandscapeEditorResult(
    @JvmField val isEdited: Boolean,
    @JvmField val landscapeId: String?,
    @JvmField val replacedId: String? = null
)
