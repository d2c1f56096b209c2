package yo.lib.mp.model.landscape

/**
 * What changed in a LandscapeInfo since its last apply(): everything, or its manifest.
 */
class LandscapeInfoDelta {
    var all = false
    var manifest = false

    override fun toString(): String = "all=$all, manifest=$manifest"
}
