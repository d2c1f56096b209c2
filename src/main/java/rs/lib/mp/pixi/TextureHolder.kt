package rs.lib.mp.pixi

import callback.TextureCallback
import rs.core.task.CompositeTask

/** A task that loads, or makes, the pixels of a texture. */
abstract class TextureHolder : CompositeTask() {

    var texture: MpTexture? = null

    fun requireTexture(): MpTexture = checkNotNull(texture)

    /** Builds a new holder for the same texture, so it can be loaded again. */
    abstract class Factory : TextureCallback {
        abstract override fun create(): TextureHolder
    }

    abstract class Builder {
        abstract fun build(): TextureHolder
    }
}
