package yo.lib.mp.model.landscape

/**
 * A view of a landscape with its id and manifest.
 */
class LandscapeViewInfo(val id: String?, val manifest: LandscapeViewManifest = LandscapeViewManifest())
