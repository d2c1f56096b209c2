package rs.lib.mp.pixi

/**
 * Stands in the tree for a fade of [dob], which its owner places and fades by [dob]'s alpha. The
 * renderer has no offscreen path for a subtree, so [enableCache] draws nothing through a cache:
 * [dob] is drawn directly, its children each at the faded alpha.
 */
class FadeDisplay : DisplayObject() {
    lateinit var dob: DisplayObject

    fun enableCache(value: Boolean) {}
}
