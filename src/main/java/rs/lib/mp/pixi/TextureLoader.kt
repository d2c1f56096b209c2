/*
 * Wraps the Android bitmap load task behind one factory: a task comes from a file path or a
 * SystemInfo locator, with an optional existing texture.
 */
package rs.lib.mp.pixi

import rs.core.system.SystemInfo
import rs.lib.android.pixi.AndroidBitmapTextureLoadTask

/** Makes the tasks that load bitmap files into textures, on the GL thread. */
object TextureLoader {

    @JvmStatic
    fun createBitmapTask(renderer: StageRenderer, path: String, texture: MpTexture? = null): MpBitmapTextureLoadTask =
        AndroidBitmapTextureLoadTask(renderer, path, texture)

    @JvmStatic
    fun createBitmapTask(renderer: StageRenderer, locator: SystemInfo, texture: MpTexture? = null): MpBitmapTextureLoadTask =
        AndroidBitmapTextureLoadTask(renderer, locator, texture)

    /**
     * The same as the path overload of createBitmapTask, with no texture.
     */
    @JvmStatic
    fun createTexture(renderer: StageRenderer, path: String): MpBitmapTextureLoadTask = createBitmapTask(renderer, path)
}
