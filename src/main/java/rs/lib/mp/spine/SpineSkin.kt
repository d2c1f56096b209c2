package rs.lib.mp.spine

/** A native Spine skin: one the skeleton holds (SpineSkeleton.findSkin) or a composite of several. */
open class SpineSkin(val cptr: Long)
