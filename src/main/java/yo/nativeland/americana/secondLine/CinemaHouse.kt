/*
 * Picks one of fourteen posters by week of local time, shows its title on the marquee through
 * PosterDecorator, and puts the matching artwork into the poster frame. doAttach must run before
 * colors change, because onColorsChanged relies on decorator fields that attachPoster fills. The
 * poster field stays null when its symbol is not found, and color changes then skip it through the
 * safe call.
 */
package yo.nativeland.americana.secondLine

import rs.core.CoreConfig
import rs.core.severe
import rs.core.time.TimeUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.nativeland.shared.town.house.HouseRoot

class CinemaHouse(path: String, pos: Float) : HouseRoot(path, pos) {

    private val posterText: PosterDecorator
    private var poster: DisplayObject? = null

    init {
        posterText = PosterDecorator(this)
    }

    override fun onColorsChanged(colors: FloatArray, nightColors: FloatArray, isNight: Boolean) {
        posterText.applyColorTransform(colors, nightColors, isNight)
        poster?.setColorTransform(if (isNight) nightColors else colors)
    }

    override fun doAttach() {
        // The poster changes once a week, unless either flag pins it to a fixed one
        val day = TimeUtil.dayOf(getContext().time.getLocalTime()) / 7
        // The week count wraps over the 14 entries: week 30 gives 30 % 14 = 2, the Star Wars
        // poster. On Mac or iOS, entry 7 is used instead.
        val index = (day % posters.size).toInt()
        val posterInfo = posters[if (CoreConfig.isMac || CoreConfig.isIos) 7 else index]
        val marquee = container.getChildByName("marquee") as DisplayObjectContainer
        posterText.attachPoster(marquee, posterInfo)

        val frame = container.getChildByNameOrNull("posterFrame_container") as DisplayObjectContainer
        val poster = this.findDob(posterInfo.symbolName)
        this.poster = poster
        if (poster != null) {
            frame.addChild(poster)
        } else severe("poster is null, symbol=${posterInfo.symbolName}")

        // The parent attach runs only after the marquee text and the poster are in place.
        super.doAttach()
    }

    companion object {
        private val posters = arrayOf(
            PosterInfo("American Sniper", "PosterAmericanSniper"),
            PosterInfo("Avatar", "PosterAvatar"),
            PosterInfo("Star Wars", "PosterStarWars"),
            PosterInfo("85 Minutes", "Poster85Minutes"),
            PosterInfo("Anchorman", "PosterAnchorman"),
            PosterInfo("Pulp Fiction", "PosterPulpFiction"),
            PosterInfo("Legend", "PosterLegend"),
            PosterInfo("Casablanca", "PosterCasablanca"),
            PosterInfo("Pulp Fiction", "PosterPulpFiction2"),
            PosterInfo("Terminator", "PosterTerminator"),
            PosterInfo("Some Like It Hot", "PosterSomeLikeItHot"),
            PosterInfo("Rocky", "PosterRocky"),
            PosterInfo("Forrest Gump", "PosterForrestGump"),
            PosterInfo("Jaws", "PosterJaws"),
        )
    }

}
