package yo.lib.mp.model.landscape.ui

/**
 * The surprises a landscape offers in its menu, in order.
 */
class LandscapeSurpriseMenuUi {
    val children = ArrayList<LandscapeSurpriseMenuItem>()
}

/**
 * One surprise: the id it is started by, its label (translated when shown) and its emoji.
 */
class LandscapeSurpriseMenuItem(val id: String) {
    var label: String = ""
    var emoji: String? = null
}
