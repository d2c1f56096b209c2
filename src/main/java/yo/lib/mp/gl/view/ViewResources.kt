package yo.lib.mp.gl.view

/**
 * The named colors (0xRRGGBB) and alphas that the GL ui's controls and skins read through
 * UiManager.getColor/getAlpha: light text and icons over a translucent dark background.
 */
object ViewResources {
    @JvmStatic
    fun getDefault(): Map<String, Number> = hashMapOf(
        "color" to 0xffffff,
        "alpha" to 1f,
        "minorColor" to 0xc8c8c8,
        "highlightColor" to 0xffffff,
        "focusColor" to 0x40a0ff,
        "backgroundColor" to 0x000000,
        "backgroundAlpha" to 0.4f,
        "darkBackgroundColor" to 0x000000,
        "darkBackgroundAlpha" to 0.6f,
    )
}
