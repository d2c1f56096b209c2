package yo.lib.mp.gl.ui.forecastPanel

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad

/**
 * The focus mark that a TV shows over the forecast panel's selected day.
 */
class ForecastOverlay(private val panel: ForecastPanel) : DisplayObjectContainer() {
    private val mark = Quad()

    override var color: Int = 0xffffff
        set(value) {
            field = value
            mark.color = value
        }

    init {
        mark.alpha = 0.3f
        addChild(mark)
    }

    /**
     * Moves the mark over the selected day, hiding it while none is selected.
     */
    fun update() {
        val tile = panel.selectedTile
        mark.isVisible = tile != null
        if (tile == null) return
        mark.x = tile.x + (tile.parent?.x ?: 0f)
        mark.y = tile.y + (tile.parent?.y ?: 0f)
        mark.setSize(tile.width, tile.height)
    }
}

