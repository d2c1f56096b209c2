package yo.lib.mp.model.landscape

/**
 * A view of a landscape with its id and manifest.
 */
class LandscapeViewInfo(val id: String?, val manifest: LandscapeViewManifest = LandscapeViewManifest()) {
    companion object {
        /**
         * The view of a landscape shown at night.
         */
        const val ID_NIGHT = "night"
    }
}
