package rs.lib.mp.ui

import rs.lib.mp.gl.display.NineSliceBitmap
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

/** A tooltip's look: a rounded [box] behind the text and a [pointer] toward the target. */
class TooltipSkin(val pointer: TextureBitmap, val box: NineSliceBitmap) : DisplayObjectContainer() {
    init {
        addChild(box)
        addChild(pointer)
    }
}
