/*
 * Arranges an optional icon and a text label in a row with a HorizontalLayout. setIcon swaps the
 * child at index 0 and refreshes the color transform. setText changes the label and asks for a
 * redraw only when the text differs.
 */
package rs.lib.mp.ui

import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.ui.layout.HorizontalLayout

class LabeledTextItem(icon: TextureBitmap?, val label: TextField):
        LayoutBox(HorizontalLayout()) {

    private var icon: TextureBitmap? = null

    constructor(label: TextField) : this(null, label)

    init {
        val layout = this.layout as HorizontalLayout
        layout.verticalAlign = 2
        setIcon(icon)
        if (icon != null) {
            addChild(icon)
        }
        addChild(label)
    }

    fun setSpacing(spacing: Float) {
        (layout as HorizontalLayout).gap = spacing
    }

    fun setIcon(texture: TextureBitmap?) {
        // The same texture, or null twice, returns at once, with no remove, add or redraw.
        if (icon == texture) return
        if (icon != null) {
            removeChild(icon!!)
        }
        icon = texture
        if (texture != null) {
            // Index 0 keeps the icon ahead of the label in the row.
            addChildAt(texture, 0)
        }
        isColorTransformInvalid = true
        updateColorTransform()
        requestRedraw()
    }


    fun setText(s: String?) {
        if (label.text == s) return
        // A null string is stored as empty text.
        label.text = s ?: ""
        requestRedraw()
    }

}
