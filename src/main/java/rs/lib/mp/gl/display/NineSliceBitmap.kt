/*
 * Draws a nine-slice texture as nine TextureBitmap children: corners keep a fixed scale, while
 * edges and the center stretch to the container size. The constructor converts the source rect and
 * slice rect to display units through myScale. updateLayout recomputes positions and sizes from
 * width and height. A corner can be hidden, or overridden with a bitmap cut from the center
 * region, which updateLayout then positions in that corner's place.
 */
package rs.lib.mp.gl.display

import kotlin.math.max
import rs.lib.mp.gl.texture.NineSliceTexture
import rs.lib.mp.pixi.LayoutContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap

class NineSliceBitmap(
    private val textures: NineSliceTexture,
    resScale: Float = 1f
) : LayoutContainer() {
    /**
     * Resolution scale times the texture's own scale, converting source pixels to display units;
     * resScale 2 with texture scale 1.5 gives 3.
     */
    private var myScale = 1f
    private var topLeft: TextureBitmap
    private val topCenter: TextureBitmap
    private var topRight: TextureBitmap
    private val middleLeft: TextureBitmap
    private val middleCenter: TextureBitmap
    private val middleRight: TextureBitmap
    private var bottomLeft: TextureBitmap
    private val bottomCenter: TextureBitmap
    private var bottomRight: TextureBitmap
    private val cornerWidth: Float
    private val cornerHeight: Float
    private val sliceRect: Rect2

    /**
     * Corners replaced by bitmaps cut from the center region; a null or absent entry means the
     * original corner is used.
     */
    private val cornerOverrides = mutableMapOf<Corner, TextureBitmap?>()

    companion object {
        enum class Corner {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT
        }
    }

    init {
        myScale = resScale * textures.topLeft.texture.scale
        topLeft = TextureBitmap(textures.topLeft)
        topCenter = TextureBitmap(textures.topCenter)
        topRight = TextureBitmap(textures.topRight)
        middleLeft = TextureBitmap(textures.middleLeft)
        middleCenter = TextureBitmap(textures.middleCenter)
        middleCenter.name = "middleCenter"
        middleRight = TextureBitmap(textures.middleRight)
        bottomLeft = TextureBitmap(textures.bottomLeft)
        bottomCenter = TextureBitmap(textures.bottomCenter)
        bottomRight = TextureBitmap(textures.bottomRight)
        val topLeftBitmapSize = textures.texture
        val topLeftRect = topLeftBitmapSize.rect
        // Width and height of the whole source texture rect times myScale.
        cornerWidth = topLeftRect.width * myScale
        cornerHeight = topLeftRect.height * myScale

        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)

        val source = textures.sliceRect
        sliceRect = Rect2(
            source.x * myScale,
            source.y * myScale,
            source.width * myScale,
            source.height * myScale
        )
    }

    private fun getCorner(corner: Corner): TextureBitmap {
        return when (corner) {
            Corner.TOP_LEFT -> topLeft
            Corner.TOP_RIGHT -> topRight
            Corner.BOTTOM_LEFT -> bottomLeft
            Corner.BOTTOM_RIGHT -> bottomRight
        }
    }

    override fun updateLayout() {
        // A non-positive size skips layout and leaves the children where they were.
        if (width <= 0f || height <= 0f) return

        val sliceRect = sliceRect
        val textureScale = topLeft.requireRegion().texture.scale

        // Example: source 30 wide, slice x 10 and width 10, myScale 1 and width 100 give
        // middleWidth 100 - (30 - 10) = 80, centerWidth 30 - 20 = 10, and a topCenter width of
        // (100 - (10 + 10)) / 1 = 80.
        val middleWidth = width - (cornerWidth - sliceRect.width)
        val middleHeight = height - (cornerHeight - sliceRect.height)
        // Height minus the bottom border; a source 30 high with slice y 10 and height 10 gives
        // bottomY 50 - (30 - 20) = 40 when the height is 50.
        val bottomY = height - (cornerHeight - (sliceRect.y + sliceRect.height))

        val centerWidth = max(0f, cornerWidth - (sliceRect.x + sliceRect.width))
        val centerHeight = max(0f, cornerHeight - (sliceRect.y + sliceRect.height))

        // Top left
        val topLeft = cornerOverrides[Corner.TOP_LEFT] ?: topLeft
        topLeft.scaleX = myScale
        topLeft.scaleY = myScale
        // The top row chains left to right, each x being the previous x plus its width.
        topCenter.x = topLeft.x + topLeft.getWidth()
        // Edge lengths are divided by the region's texture scale, with myScale then applied as the
        // bitmap scale.
        topCenter.setWidth(max(0f, (width - (sliceRect.x + centerWidth)) / textureScale))
        topCenter.scaleX = myScale
        topCenter.scaleY = myScale
        // Top right
        val topRight = cornerOverrides[Corner.TOP_RIGHT] ?: topRight
        topRight.x = topCenter.x + topCenter.getWidth()
        topRight.scaleX = myScale
        topRight.scaleY = myScale

        // Middle
        // Middle left
        middleLeft.y = sliceRect.y
        middleLeft.setHeight((height - (sliceRect.y + centerHeight)) / textureScale)
        middleLeft.scaleX = myScale
        middleLeft.scaleY = myScale
        // Middle center
        middleCenter.x = middleLeft.x + middleLeft.getWidth()
        middleCenter.y = sliceRect.y
        // The center is sized directly in display units and gets no scale, unlike the edges.
        middleCenter.setSize(middleWidth, middleHeight)
        // Middle right
        middleRight.x = middleCenter.x + middleCenter.getWidth()
        middleRight.y = sliceRect.y
        middleRight.setHeight((height - (sliceRect.y + centerHeight)) / textureScale)
        middleRight.scaleX = myScale
        middleRight.scaleY = myScale

        // Bottom row
        // Bottom left
        val bottomLeft = cornerOverrides[Corner.BOTTOM_LEFT] ?: bottomLeft
        // The bottom row sets bottomCenter.x from sliceRect.x rather than chaining from the
        // bottom-left corner.
        bottomLeft.x = 0f
        bottomLeft.y = bottomY
        bottomLeft.scaleX = myScale
        bottomLeft.scaleY = myScale
        // Bottom center
        bottomCenter.y = bottomY
        bottomCenter.x = sliceRect.x
        bottomCenter.setWidth(max(0f, (width - (sliceRect.x + centerWidth)) / textureScale))
        bottomCenter.scaleX = myScale
        bottomCenter.scaleY = myScale
        // Bottom right
        val bottomRight = cornerOverrides[Corner.BOTTOM_RIGHT] ?: bottomRight
        bottomRight.x = bottomCenter.x + bottomCenter.getWidth()
        bottomRight.y = bottomY
        bottomRight.scaleX = myScale
        bottomRight.scaleY = myScale
    }

    fun setCornerVisible(corner: Corner, visible: Boolean) {
        val cornerBitmap = getCorner(corner)
        // A corner counts as visible when it has a parent; a matching state is a no-op.
        if ((cornerBitmap.parent != null) == visible) return
        if (visible) {
            addChild(cornerBitmap)
        } else {
            removeChild(cornerBitmap)
        }
    }

    fun setCornerOverride(corner: Corner, value: Boolean) {
        // The corner's region rect is read before any change and later gives the override's size.
        val minSize = getCorner(corner).requireRegion().rect
        // Visibility is applied before the early return, so a repeated call still hides or shows
        // the original corner.
        setCornerVisible(corner, !value)
        val bitmap = cornerOverrides[corner]
        if ((bitmap != null) == value) {
            return
        }
        if (value) {
            // The override is built from the center region, sized to the corner region's rect.
            val newBitmap = TextureBitmap(middleCenter.requireRegion())
            cornerOverrides[corner] = newBitmap
            newBitmap.setSize(minSize.width, minSize.height)
            addChild(newBitmap)
        } else {
            // Reached only when an override exists, since the check above returns when there is
            // none.
            removeChild(checkNotNull(bitmap))
            cornerOverrides[corner] = null
        }
        updateLayout()
    }
}
