/*
 * A white 1×1 bitmap whose corner colours are set through the colorMultiplier and colorOffset
 * arrays, four floats per corner. Each setter zeroes a corner's multiplier and writes the colour
 * into its offset. When a transform applies, updateColorTransform merges its own with the parent's
 * and writes the result into all four corners, replacing colours set per vertex. Width and height
 * are measured from the corner positions.
 */
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorTransformUtil

open class Quad : TextureBitmap(null) {
    init {
        color = 0xffffff
        setSize(1.0f, 1.0f)
    }

    /**
     * Corner i (0–3) is scaled by 4 into the arrays; red, green and blue come from ct[4..6], alpha
     * from ct[3].
     */
    fun setVertexTransform(i: Int, ct: FloatArray) {
        val quadIndex = i * 4
        val q = colorMultiplier
        q[quadIndex] = 0f
        q[quadIndex + 1] = 0f
        q[quadIndex + 2] = 0f
        q[quadIndex + 3] = 0f
        val colors = colorOffset
        colors[quadIndex] = ct[4]
        colors[quadIndex + 1] = ct[5]
        colors[quadIndex + 2] = ct[6]
        colors[quadIndex + 3] = ct[3]
    }

    override fun updateColorTransform() {
        var composite: FloatArray?
        val parentComposite = parent?.compositeColorTransform
        // With no parent composite, the quad's own transform is used and the cached composite is
        // dropped. With only a parent, the parent's array is used. With both, they are
        // concatenated into a cached array that is created once and reused.
        composite = if (parentComposite == null) {
            val own = colorTransform
            compositeColorTransform = null
            own
        } else if (colorTransform == null) {
            compositeColorTransform = null
            parentComposite
        } else {
            val c = compositeColorTransform ?: ColorTransformUtil.create().also { compositeColorTransform = it }
            ColorTransformUtil.concat(colorTransform!!, parentComposite, c)
        }
        // Cleared even when no transform applies, and in that case the corner colours are left as
        // they were.
        isColorTransformInvalid = false
        val ct = composite ?: return
        setVertexTransform(0, ct)
        setVertexTransform(1, ct)
        setVertexTransform(2, ct)
        setVertexTransform(3, ct)
    }

    open fun setVertexColor(i: Int, color: Int) {
        setVertexColorAlpha(i, color, 1.0f)
    }

    fun setVertexColorAlpha(i: Int, color: Int, alpha: Float) {
        val quadIndex = i * 4
        val q = colorMultiplier
        q[quadIndex] = 0f
        q[quadIndex + 1] = 0f
        q[quadIndex + 2] = 0f
        q[quadIndex + 3] = 0f
        val colors = colorOffset
        // Example: 0x315fba gives about 0.19, 0.37 and 0.73.
        colors[quadIndex] = (color shr 16 and 0xff) / 255.0f
        colors[quadIndex + 1] = (color shr 8 and 0xff) / 255.0f
        colors[quadIndex + 2] = (color shr 0 and 0xff) / 255.0f
        colors[quadIndex + 3] = alpha
    }

    fun setVertexColorArgb(i: Int, color: Int) {
        // Drops the quad's own transform. Alpha comes from the top byte, so 0x80ff0000 gives alpha
        // ≈ 0.5.
        _colorTransform = null
        val quadIndex = i * 4
        val q = colorMultiplier
        q[quadIndex] = 0f
        q[quadIndex + 1] = 0f
        q[quadIndex + 2] = 0f
        q[quadIndex + 3] = 0f
        val colors = colorOffset
        colors[quadIndex] = (color shr 16 and 0xff) / 255.0f
        colors[quadIndex + 1] = (color shr 8 and 0xff) / 255.0f
        colors[quadIndex + 2] = (color shr 0 and 0xff) / 255.0f
        colors[quadIndex + 3] = (color shr 24 and 0xff) / 255.0f
    }

    override fun setWidth(value: Float) {
        setSize(value, height)
    }

    override fun getWidth(): Float {
        // vertices holds x,y pairs for the four corners; width is their x extent, and checkNotNull
        // throws if vertices is null.
        val m = checkNotNull(vertices)
        return MinMax.max(m[0], m[2], m[4], m[6]) - MinMax.min(m[0], m[2], m[4], m[6])
    }

    override fun setHeight(value: Float) {
        setSize(width, value)
    }

    override fun getHeight(): Float {
        val m = checkNotNull(vertices)
        // Height is the y extent of the same four corners.
        return MinMax.max(m[1], m[3], m[5], m[7]) - MinMax.min(m[1], m[3], m[5], m[7])
    }
}
