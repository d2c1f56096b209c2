package yo.lib.mp.model.landscape

/**
 * A view of a landscape with its id and manifest.
 */
class LandscapeViewInfo(val id: String?, val manifest: LandscapeViewManifest = LandscapeViewManifest()) {
    /**
     * The landscape whose manifest holds this view (set when the manifest is given to it).
     */
    lateinit var landscapeInfo: LandscapeInfo

    /**
     * The view shown at night (its photo is already dark).
     */
    fun isNight(): Boolean = id == ID_NIGHT

    /** The photo's rotation in degrees (its manifest's). */
    val rotation: Float get() = manifest.rotation

    companion object {
        /**
         * The view of a landscape shown at night.
         */
        const val ID_NIGHT = "night"
    }
}
