package rs.lib.mp.pixi.font

import rs.lib.pixi.font.AndroidTextField

object TextFieldFactory {

    /** A text field on the current stage's font manager. */
    @JvmStatic
    fun create(style: FontStyle): TextField = AndroidTextField(style)

    /** [create], under the name the wallpaper's views use. */
    fun createTextField(style: FontStyle): TextField = create(style)
}
