package rs.lib.mp.ui

import rs.lib.mp.pixi.DisplayObject

/**
 * A [ContentControl] styled as "RsSkinnedContainer": the ui style gives it its background skin
 * (a rounded rect), over which the view is shown.
 */
open class SkinnedContainer(view: DisplayObject?) : ContentControl(view) {
    override val styleClass: String? = "RsSkinnedContainer"
}
