package yo.lib.mp.guide

/**
 * Layout of the tutorials' pictures. The tutorial atlas ("finger", "swipe_arrow") is drawn in ui
 * units, so its pictures take the stage's ui scale times this scale.
 */
object GuideLayout {
    val scale = 1f
}
