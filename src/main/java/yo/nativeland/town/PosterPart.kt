/*
 * Puts a randomly chosen poster bitmap in place of a "stub" bitmap, scaled to cover the stub and
 * clipped to its bounds. It then tints snow, body and the poster container at distance 205. The
 * poster is picked on each attach; colors refresh on all or light context changes.
 */
package yo.nativeland.town

import kotlin.random.Random
import rs.core.CoreConfig
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class PosterPart(path: String) : LandscapePart(path) {
    private var poster: TextureBitmap? = null
    private var stubHeight: Float = 0f
    private val clipRect = Rect2()

    override fun doInit() {
        setDistance(205f)
    }

    override fun onDispose() {
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged) {
            refreshColors()
        } else if (delta.lightChanged) {
            applyColors()
        }
    }

    private fun refreshColors() {
        applyColors()
    }

    private fun applyColors() {
        val snow = container.getChildByNameOrNull("snow")
        if (snow != null) {
            val colorTransform = snow.requestColorTransform()
            context.findColorTransform(colorTransform, 205f, "snow")
            snow.applyColorTransform()
        }
        val body = container.getChildByName("body")
        val baseColorTransform = body.requestColorTransform()
        context.findColorTransform(baseColorTransform, 205f)
        body.applyColorTransform()
        val container = container.getChildByName("container")
        val lightColorTransform = container.requestColorTransform()
        context.findColorTransform(lightColorTransform, 205f, "light")
        container.applyColorTransform()
    }

    override fun doAttach() {
        // n runs from 0 to 9, giving the names Poster1 to Poster10; debug builds always use
        // Poster6.
        var n = (Random.nextFloat() * 10).toInt()
        if (CoreConfig.debug) n = 5
        val posterName = "Poster" + (n + 1)
        val container = container.getChildByName("container") as DisplayObjectContainer
        val stub = container.getChildByName("stub") as TextureBitmap
        poster = findDob(posterName) as TextureBitmap?
        val poster = poster
        // When no bitmap has that name, the stub stays in place and no colors are applied here.
        if (poster == null) return
        stubHeight = stub.height
        // Cover scaling fits the height first and widens if the scaled poster would be narrower
        // than the stub. For example, a 100x50 stub and a 200x200 poster give 0.25, which makes
        // the poster only 50 wide, so the scale becomes 0.5.
        var scale = stubHeight / poster.height
        if (stub.width > poster.width * scale) {
            scale = stub.width / poster.width
        }
        poster.scaleX = scale
        poster.scaleY = scale
        // A random offset of up to poster.width minus stub.width slides the poster left, so a
        // random slice shows through the clip.
        val shiftX = -Random.nextFloat() * (poster.width - stub.width)
        poster.x = shiftX
        poster.y = stub.height.toFloat() / 2 - poster.height/2
        // The clip rect takes the stub's size, so only that area of the poster is drawn.
        container.clipRect = clipRect
        clipRect.x = 0f
        clipRect.y = 0f
        clipRect.width = stub.width
        clipRect.height = stub.height
        container.addChildAt(poster, 0)
        if (stub.parent != null) {
            container.removeChild(stub)
        }
        refreshColors()
    }

    companion object
}
