package yo.lib.mp.model.ui

/**
 * What the landscape organizer hands back when it closes: resultCode (10 a landscape was chosen,
 * 11 cancelled), the chosen landscape, and what the session changed.
 */
class LandscapeOrganizerResult(val resultCode: Int) {
    var selectedLandscapeId: String? = null

    /**
     * A landscape was edited, added or removed.
     */
    var isLandscapeModified = false

    /**
     * The organizer's state is stale; the next open builds a new one.
     */
    var isInvalidated = false

    /**
     * The user found the gallery and camera buttons (the discovery guide's goal).
     */
    var isGalleryAndCameraButtonsDiscovery = false

    /**
     * A surprise picked on a landscape's card (the surprise menu's id), played once the organizer
     * has closed.
     */
    var surpriseId: String? = null
}
