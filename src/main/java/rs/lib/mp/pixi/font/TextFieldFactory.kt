package rs.lib.mp.pixi.font

import rs.lib.pixi.font.AndroidTextField

object TextFieldFactory {

    /** A text field on the current stage's font manager. */
    @JvmStatic
    fun create(style: FontStyle): TextField = AndroidTextField(style)
}
