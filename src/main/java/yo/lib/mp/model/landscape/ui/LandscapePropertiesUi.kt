package yo.lib.mp.model.landscape.ui

/**
 * The property controls a landscape card shows, in order.
 */
class LandscapePropertiesUi {
    val children = ArrayList<LandscapeControl>()
}

/**
 * One control of the card; a development control shows in dev mode only.
 */
open class LandscapeControl {
    var id: String? = null
    var label: String = ""
    var development = false
}

/**
 * A check box whose state lives in repo.
 */
class LandscapeCheckBox : LandscapeControl() {
    var repo: BooleanRepo? = null

    /**
     * Without a repo, the box keeps its own state, starting at value.
     */
    fun setDefault(value: Boolean) {
        if (repo != null) return
        repo = object : BooleanRepo {
            override var b = value
        }
    }
}
