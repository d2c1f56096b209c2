/*
 * Draws the current location's name as grey text on a ground part that uses the "light" colour.
 * doInit builds the text field from the theme's medium font and adds it to the container before
 * calling super.doInit. Each applyGroundColor pass then resets the text, recentres it and tints
 * it, and it relies on myTxt already existing. onDispose removes the field from the container
 * before the base disposal runs.
 */
package yo.nativeland.station

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.parts.GroundPart2

class StationLocationLabel(path: String, scale: Float) : GroundPart2(path, scale) {
    private lateinit var myTxt: TextField
    /**
     * A reusable buffer that findColorTransform fills on every colour pass.
     */
    private var tintColor: FloatArray = ColorUtil.createColorTransform()
    private var textScale = 1f

    init {
        setColorName("light")
    }

    override fun onDispose() {
        val container = container
        container.removeChild(myTxt)
        super.onDispose()
    }

    override fun doContextChange(delta: ContextDelta) {
        super.doContextChange(delta)
    }

    override fun applyGroundColor() {
        super.applyGroundColor()
        val locationInfo = context.locationState.getCurrentInfo()
        // Falls back to "?" when there is no current location info.
        var name = locationInfo?.name ?: "?"
        myTxt.text = name
        // Centres the scaled text in a box 201.5 by 18.95 artwork units; with scale 2 and a field
        // 100 wide at textScale 0.5, x = 201.5 - 25 = 176.5.
        myTxt.x = scale * 201.5f / 2 - myTxt.width * textScale / 2
        myTxt.y = scale * 18.95f / 2 - myTxt.height * textScale / 2
        var t = myTxt.requestColorTransform()
        ColorUtil.setColor(t, 0x777777)
        // The grey base is multiplied by the light tint for this distance, so the text follows the
        // same tint as the ground.
        context.findColorTransform(tintColor, distance, "light")
        ColorUtil.multiply(t, tintColor)
        myTxt.setColorTransform(t)
    }

    override fun doInit() {
        val style = checkNotNull(stage.ui.getTheme()).mediumFontStyle
        myTxt = TextFieldFactory.create(style)
        // Scales the font so glyphs come out 14 times scale high; a font size of 28 at scale 1
        // gives a textScale of 0.5.
        textScale = 14 * scale / style.fontSize
        myTxt.scaleX = textScale
        myTxt.scaleY = textScale
        // Lines centred (the label also centres the field in its box).
        myTxt.alignment = 1
        // Dividing by textScale means the spacing ends up as 1.5 times scale once the field's own
        // scaling is applied.
        myTxt.letterSpacing = 1.5f * scale / textScale
        myTxt.color = 0x777777
        container.addChild(myTxt)
        super.doInit()
    }
}
