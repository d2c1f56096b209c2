/*
 * Draws a poster title onto the cinema marquee and switches the marquee between its day and night
 * backgrounds. attachPoster must be called first, since applyColorTransform reads the lateinit
 * fields it fills and would throw otherwise.
 */
package yo.nativeland.americana.secondLine

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory

class PosterDecorator(private val cinema: CinemaHouse) {

    private lateinit var container: DisplayObjectContainer
    private lateinit var background: DisplayObject
    private lateinit var backgroundNight: DisplayObject
    private lateinit var titleText: TextField

    fun attachPoster(container: DisplayObjectContainer, posterInfo: PosterInfo) {
        this.container = container
        background = container.getChildByName("background")
        backgroundNight = container.getChildByName("background_night")
        // checkNotNull throws IllegalStateException when the context has no small font.
        val textFormat = checkNotNull(cinema.context.smallFont)
        val titleText = TextFieldFactory.create(textFormat)
        this.titleText = titleText

        val sourceFontSize = textFormat.fontSize
        // The scale maps the font to 12 vector units: a 24-point font at vector scale 1 gives 0.5.
        val scale = 12 * cinema.getVectorScale() / sourceFontSize
        titleText.alignment = 2
        titleText.scaleX = scale
        titleText.scaleY = scale
        titleText.multColor = 0x555555
        // Dividing by scale cancels the text scaling, so the on-screen spacing is 2.5 vector
        // units.
        titleText.letterSpacing = 2.5f * cinema.getVectorScale() / scale

        container.addChild(titleText)
        val title = posterInfo.title.uppercase()
        titleText.text = title
        // Centres the text in a 160 by 20 area: at vector scale 1, with width 100 and scale 0.5, x
        // = 80 - 25 = 55.
        titleText.x = 160 * cinema.getVectorScale() / 2 - titleText.width * scale / 2
        titleText.y = 20 * cinema.getVectorScale() / 2 - titleText.height * scale / 2
    }

    fun applyColorTransform(colors: FloatArray, nightColors: FloatArray, isNight: Boolean) {
        background.isVisible = !isNight
        backgroundNight.isVisible = isNight
        if (isNight) {
            backgroundNight.setColorTransform(nightColors)
        } else {
            background.setColorTransform(colors)
        }
        // The tint is reset to 0x555555 before each multiply, so repeated calls do not build on
        // earlier colors.
        val fcx = titleText.requestColorTransform()
        ColorUtil.setColor(fcx, 0x555555)
        ColorUtil.multiply(fcx, if (isNight) nightColors else colors)
        titleText.setColorTransform(fcx)
    }

}
