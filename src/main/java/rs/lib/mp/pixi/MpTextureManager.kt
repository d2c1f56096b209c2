package rs.lib.mp.pixi

/** The textures of one renderer, and the GPU memory they hold. */
open class MpTextureManager(val renderer: StageRenderer) {

    val textures = ArrayList<MpTexture>()

    /** Bytes of GPU memory held by the textures. */
    var usedMemory = 0L

    fun register(texture: MpTexture) {
        if (!textures.contains(texture)) textures.add(texture)
    }

    fun unregister(texture: MpTexture) {
        textures.remove(texture)
    }

    fun contains(texture: MpTexture): Boolean = textures.contains(texture)

    fun list(): List<MpTexture> = textures

    /** Called once a frame before the stage is updated. */
    fun update() {
        onFrame()
    }

    protected open fun onFrame() {}

    /** Drops the GL side of every texture, as when the GL surface is lost. */
    fun purge() {
        for (texture in ArrayList(textures)) texture.deleteGlTexture()
    }

    /** Disposes every texture. */
    fun release() {
        for (texture in ArrayList(textures)) texture.dispose()
        textures.clear()
    }

    fun loadTexture(renderer: StageRenderer, path: String, flags: Int): MpBitmapTextureLoadTask {
        val task = TextureLoader.createBitmapTask(renderer, path)
        task.flags = flags
        return task
    }
}
