/*
 * Draws one texture region as a display object, or nothing while the region is null. Its size
 * comes from explicit vertices once setSize, setWidth, setHeight or setVertex create them. Until
 * then it comes from the region rect divided by the texture's scaleFactor, times the current
 * scale. The scale setter folds in texture.scale unless noAutoScale is set, and reapplies the sign
 * from horizontal flipping. updateColorTransform merges the parent's and its own color transform
 * and copies the result into per-vertex multiplier and offset arrays. doAdded refuses to attach a
 * bitmap whose texture is not registered with its texture manager.
 */
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorUtil

open class TextureBitmap(private var region: PointResolver?, private val noAutoScale: Boolean = false) : DisplayObjectContainer(), Renderable {
    private var flippedX = false
    private var keepAspectRatio = false
    private var flipScale = 1f
    /**
     * x,y pairs at index i*2 for vertices 0 to 3; setSize lays them out as top-left, top-right,
     * bottom-right, bottom-left.
     */
    var vertices: FloatArray? = null // four vertices
        private set
    /**
     * Four RGBA multipliers per vertex at index i*4, starting at 1 so colors pass through
     * unchanged.
     */
    val colorMultiplier = floatArrayOf(
            1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f
    )
    val colorOffset = FloatArray(16)
    /**
     * The value 1 means unset: resolveSourceIndex then falls back to the region texture's flags.
     */
    private var sourceIndex = 1
    var flags = 0

    val isTextureLoaded: Boolean
        get() {
            val texture = region?.texture ?: return false
            return texture.isEnabled
        }

    init {
        isRenderable = true
        if (region != null && !noAutoScale) {
            // Starts at the texture's own scale so a region displays at the texture's intended
            // size.
            super.scale = region!!.texture.scale
            super.scaleX = super.scaleX * flipScale
        }
    }

    override fun setSize(width: Float, height: Float) {
        setVertex(0, 0f, 0f)
        setVertex(1, width, 0f)
        setVertex(2, width, height)
        setVertex(3, 0f, height)
        // super.scale bypasses the override, so texture.scale is not folded back in and the vertex
        // sizes are shown 1:1.
        super.scale = 1f
    }

    override fun doAdded() {
        val region = region
        if (region != null) {
            val texture = region.texture
            // The message lists every registered texture by name and hash, so the crash report
            // shows what the manager held at that moment.
            if (!texture.textureManager.contains(texture)) {
                var textureList = ""
                for (item in texture.textureManager.list()) {
                    val registered = item
                    textureList += "texture, name=${registered.name}, hash=${registered.hashCode()}\n"
                }
                var message = "texture is not registered, texture.name=${texture.name}, disposed=${texture.isDisposed}, baseTexture=${texture.hashCode()}"
                message += "\ntextures...\n$textureList"
                throw RuntimeException(message)
            }
        }

        super.doAdded()
    }

    override fun getHeight(): Float {
        val v = vertices
        if (v != null) {
            // Example: v[3] = 0 and v[5] = 50 at scale 2 give 100; max keeps inverted vertices
            // from giving a negative height.
            return scale * Math.max(0f, v[5] - v[3])
        }

        val rect = region?.rect ?: return 0f
        // Example: rect height 64, scaleFactor 2, scaleY 1 gives 32.
        return Math.abs(scaleY * rect.height / textureScale)
    }

    override fun getWidth(): Float {
        val v = vertices
        if (v != null) {
            return scale * Math.max(0f, v[2] - v[0])
        }
        val rect = region?.rect ?: return 0f
        // Example: rect width 64, scaleFactor 2, scale 1 gives 32; abs keeps the width positive
        // when the scale carries a negative sign.
        return Math.abs(scale * rect.width / textureScale)
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // Without a hitRect the test uses local bounds with strict inequalities, so points on the
        // edges miss.
        if (hitRect != null) return super.hitTest(x, y)
        val width = width
        val height = height
        return x > 0 && x < width && y > 0 && y < height
    }

    fun resolveSourceIndex(): Int {
        var result = sourceIndex
        if (result == 1) {
            result = region?.texture?.flags ?: 1
        }
        return result
    }

    fun requireRegion(): PointResolver {
        return checkNotNull(region)
    }

    val textureScale: Float
        get() {
            // Throws IllegalStateException when there is no region.
            return requireRegion().texture.scaleFactor
        }

    fun setSourceIndex(value: Int) {
        sourceIndex = value
    }

    fun setRegion(value: PointResolver) {
        applyRegion(value)
    }

    fun applyRegion(value: PointResolver?) {
        if (region == value) {
            return
        }

        region = value
    }

    fun writeColorTransform(i: Int, colorTransform: FloatArray) {
        // colorTransform holds eight values: the first four go to vertex i's multipliers and the
        // last four to its offsets.
        val offset = i * 4
        colorMultiplier[offset] = colorTransform[0]
        colorMultiplier[offset + 1] = colorTransform[1]
        colorMultiplier[offset + 2] = colorTransform[2]
        colorMultiplier[offset + 3] = colorTransform[3]

        colorOffset[offset] = colorTransform[4]
        colorOffset[offset + 1] = colorTransform[5]
        colorOffset[offset + 2] = colorTransform[6]
        colorOffset[offset + 3] = colorTransform[7]
    }

    /**
     * Sets the local position of vertex [i]; the vertex array is created on first use.
     */
    fun setVertex(i: Int, x: Float, y: Float) {
        var v = vertices
        if (v == null) {
            v = FloatArray(8)
            vertices = v
        }
        val index = i * 2
        v[index] = x
        v[index + 1] = y
    }

    override fun setHeight(height: Float) {
        // Current width with scale divided out, e.g. 100 at scale 2 keeps 50 local units for the
        // new vertices.
        val width = width / scale
        setVertex(0, 0f, 0f)
        setVertex(1, width, 0f)
        setVertex(2, width, height)
        setVertex(3, 0f, height)
        scaleY = 1f
    }

    override var scale: Float
        get() = super.scale
        set(scale) {
            if (noAutoScale || region == null) {
                super.scale = scale
            } else {
                // Example: scale 2 on a texture whose scale is 0.5 stores 1.
                super.scale = scale * requireRegion().texture.scale
            }
            // flipScale is -1 while flipped, so a scale change keeps the horizontal mirror.
            scaleX = scaleX * flipScale
        }

    override fun setWidth(width: Float) {
        val aspectRatio = if (keepAspectRatio && width != 0f) width / width else 1f
        val height = height / scaleY * aspectRatio
        setVertex(1, width, 0f)
        setVertex(2, width, height)
        setVertex(3, 0f, height)
        scaleX = 1f
    }

    fun setFlippedX(flipped: Boolean) {
        if (flippedX == flipped) {
            return
        }
        val rect = requireRegion().rect
        flipScale = if (flipped) -1f else 1f
        // abs before applying the sign keeps repeated calls from toggling the mirror twice.
        scaleX = Math.abs(scaleX) * flipScale
        // Pivots on the region's right edge in local units, e.g. rect width 64 with scaleFactor 2
        // gives pivotX 32, so mirroring happens in place.
        pivotX = if (flipped) rect!!.width / textureScale else 0f
        flippedX = flipped
    }

    override fun updateColorTransform() {
        var parentColorTransform = parent?.compositeColorTransform
        // With no parent transform only the bitmap's own transform applies; with a parent but no
        // own transform the parent's is copied as is.
        if (parentColorTransform == null) {
            parentColorTransform = colorTransform
            compositeColorTransform = null
        } else if (colorTransform == null) {
            compositeColorTransform = null
        } else {
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorUtil.createColorTransform()
            }
            // Both are combined into compositeColorTransform, which is allocated once and reused
            // on later updates.
            parentColorTransform = ColorUtil.concatColorTransforms(colorTransform, parentColorTransform, compositeColorTransform)
        }

        isColorTransformInvalid = false

        // single color transform for all 4 vertices
        val colorTransform = parentColorTransform ?: return
        writeColorTransform(0, colorTransform)
        writeColorTransform(1, colorTransform)
        writeColorTransform(2, colorTransform)
        writeColorTransform(3, colorTransform)
    }

    override fun wantHitTest(): Boolean {
        // Always joins hit testing, using hitTest's local-bounds check.
        return true
    }
}
