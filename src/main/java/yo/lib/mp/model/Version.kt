package yo.lib.mp.model

/**
 * Whether this build is a release; the flavor sets it at start.
 */
object Version {
    @JvmField
    var RELEASE = false
}
