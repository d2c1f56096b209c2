/*
 * Draws a three-part texture as start and end caps with a stretched middle. Parts are laid out
 * along the axis named by the orientation string, "horizontal" or "vertical". With any other value
 * the parts are not positioned and updateLayout does nothing. The constructor places the parts in
 * source units and sizes the container to the source rect times resScale.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.gl.texture.ThreePartTexture
import rs.lib.mp.pixi.LayoutContainer
import rs.lib.mp.pixi.TextureBitmap

class ThreePartBitmap(private val textures: ThreePartTexture, resScale: Float = 1f) : LayoutContainer() {
    private var myScale = 1f
    private val startImage: TextureBitmap
    private val endImage: TextureBitmap
    private val middleImage: TextureBitmap
    private var middleSize = 0f

    init {
        myScale = textures.startTexture.texture.scale * resScale
        startImage = TextureBitmap(textures.startTexture)
        endImage = TextureBitmap(textures.endTexture)
        middleImage = TextureBitmap(textures.middleTexture)
        addChild(startImage)
        addChild(endImage)
        addChild(middleImage)
        val startSize = textures.startSize
        val endSize = textures.endSize
        val source = textures.texture.rect
        if (textures.orientation == "horizontal") {
            // The middle is what remains between the caps; a source 50 wide with caps of 10 gives
            // a middle of 30 and the end at x 40.
            middleSize = source.width - startSize - endSize
            endImage.x = startSize + middleSize
            middleImage.x = startSize
        } else if (textures.orientation == "vertical") {
            middleSize = source.height - startSize - endSize
            endImage.y = startSize + middleSize
            middleImage.y = startSize
        }
        // The initial size uses resScale alone, not myScale.
        setSize(source.width * resScale, source.height * resScale)
    }

    override fun updateLayout() {
        if (width <= 0f || height <= 0f) return
        val inRect = textures.texture.rect
        if (textures.orientation == "horizontal") {
            // Example: caps of 10, myScale 2 and width 200 give 20-wide caps, the middle at x 20
            // with width 160, and the end at x 180; height 60 with source height 20 gives scaleY
            // 1.5, so the cap scaleY is 3.
            val startSize = textures.startSize * myScale
            val endSize = textures.endSize * myScale
            val scaleY = height / (inRect.height * myScale)
            // Caps are not stretched along the layout axis; only the cross axis is scaled to fill.
            val scaleX = 1f
            startImage.scaleX = scaleX * myScale
            startImage.scaleY = scaleY * myScale
            middleImage.x = startSize
            middleImage.setWidth(width - startSize - endSize)
            middleImage.setHeight(height)
            endImage.x = width - endSize
            endImage.scaleX = scaleX * myScale
            endImage.scaleY = scaleY * myScale
        } else if (textures.orientation == "vertical") {
            val startSize = textures.startSize * myScale
            val endSize = textures.endSize * myScale
            // Mirrors the horizontal case with the axes swapped: caps scale across to the width,
            // and the middle fills the height left between them.
            val scaleX = width / (inRect.width * myScale)
            val scaleY = 1
            startImage.scaleX = scaleX * myScale
            startImage.scaleY = scaleY * myScale
            middleImage.y = startSize
            middleImage.setWidth(width)
            middleImage.setHeight(height - startSize - endSize)
            endImage.y = height - endSize
            endImage.scaleX = scaleX * myScale
            endImage.scaleY = scaleY * myScale
        }
    }
}
