package yo.lib.mp.gl.ui.crumbBar

import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.TextureBitmap

/**
 * A row of crumbs, one per page, with the crumb of the shown page in its selected picture; the
 * skin factory gives the two pictures (style class "CrumbBar").
 */
class CrumbBar : UiControl() {
    var pageCount = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateLayout()
        }
    private var page = 0
    private var crumb: PointResolver? = null
    private var selectedCrumb: PointResolver? = null
    /** The crumbs: a plain container, as a child added to the control itself lays it out again. */
    private val row = DisplayObjectContainer().also { addChild(it) }

    fun setCrumb(value: PointResolver) {
        crumb = value
        invalidateLayout()
    }

    fun setSelectedCrumb(value: PointResolver) {
        selectedCrumb = value
        invalidateLayout()
    }

    /**
     * Shows page as the selected one.
     */
    fun setActive(page: Int) {
        if (this.page == page) return
        this.page = page
        invalidateLayout()
    }

    override val styleClass: String? = "CrumbBar"

    override fun doLayout() {
        row.removeChildren()
        val crumb = crumb ?: return
        val selected = selectedCrumb ?: crumb
        var x = 0f
        var rowHeight = 0f
        val bitmaps = ArrayList<TextureBitmap>()
        for (i in 0 until pageCount) {
            val bitmap = TextureBitmap(if (i == page) selected else crumb)
            bitmap.x = x
            x += bitmap.width * 1.5f
            rowHeight = maxOf(rowHeight, bitmap.height)
            bitmaps.add(bitmap)
        }
        val shift = (width - x) / 2f
        for (bitmap in bitmaps) {
            bitmap.x += shift
            row.addChild(bitmap)
        }
        height = rowHeight
    }
}
