package rs.lib.mp.dragonBones.objects

import rs.lib.mp.math.Point2

/** What a slot shows: a sprite-tree item or, for type "armature", a nested armature. */
class DisplayData(val name: String, val type: String, val transform: TransformData?, val pivot: Point2?)
