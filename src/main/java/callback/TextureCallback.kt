package callback

import rs.lib.mp.pixi.TextureHolder

/** Kept by a texture to build the task that loads it again. */
interface TextureCallback {
    fun create(): TextureHolder
}
