package rs.lib.mp.pixi

import rs.lib.mp.fb.FbAtlas

/**
 * A texture atlas: one texture and the named regions of it that the atlas file lists. A record
 * gives the region's name, x (path), y (hash), width and height (url), in texture pixels of the
 * unscaled texture.
 */
open class TextFormat(val texture: MpTexture, atlas: FbAtlas, val frameCount: Int) {

    private val rects = LinkedHashMap<String, Rect2>()

    init {
        for (i in 0 until atlas.subTextureCount) {
            val record = atlas.getSubTexture(i)
            val f = texture.scaleFactor
            rects[record.name()] = Rect2(
                record.getPath().toFloat() * f,
                record.getHash().toFloat() * f,
                record.width().toFloat() * f,
                record.getUrl().toFloat() * f
            )
        }
    }

    fun findRect(name: String): Rect2? = rects[name]

    fun findTexture(name: String): PointResolver? = rects[name]?.let { PointResolver(texture, it) }

    fun getTexture(name: String): PointResolver = findTexture(name) ?: throw IllegalStateException("Texture not found, name=$name")

    /**
     * The regions named [name] followed by a frame number ("smoke_0", "smoke_1", ... or "smoke0"),
     * in frame order.
     */
    fun getTextures(name: String): Array<PointResolver> {
        val frames = ArrayList<Pair<Int, Rect2>>()
        for ((key, rect) in rects) {
            if (!key.startsWith(name)) continue
            val number = key.substring(name.length).removePrefix("_").toIntOrNull() ?: continue
            frames.add(Pair(number, rect))
        }
        frames.sortBy { it.first }
        return Array(frames.size) { PointResolver(texture, frames[it].second) }
    }

    fun createBitmap(name: String): TextureBitmap = TextureBitmap(getTexture(name))

    fun dispose() {
        texture.dispose()
    }
}
