/*
 * Represents a texture whose bitmap is identified either by a file path or by a SystemInfo
 * locator. Each identifying constructor names the texture, builds the sub-texture atlas and
 * installs a factory that makes AndroidBitmapTextureLoadTask instances. After the data is loaded,
 * create uploads it to GL once and frees the CPU copy. It reports the texture to the native side
 * on every successful call.
 */
package rs.lib.android.pixi

import rs.core.log
import rs.core.service.CrashReporter
import rs.core.system.SystemInfo
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.DebugFlags
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager

class AndroidBitmapTexture : MpTexture {
    /**
     * The identifying constructors set exactly one of locator and path. The plain constructor
     * leaves both null.
     */
    private var locator: SystemInfo? = null
    private var path: String? = null

    constructor(manager: MpTextureManager, path: String, id: Int, subTextureCount: Int) : this(manager, id) {
        this.path = path
        name = path + ", renderer=" + manager.renderer.name
        createSubTexturesAtlas(subTextureCount)
        callback = AndroidBitmapTextureLoadTask.LoadTaskFactory(this)
    }

    constructor(manager: MpTextureManager, locator: SystemInfo, id: Int, subTextureCount: Int) : this(manager, id) {
        name = locator.toString() + ", renderer=" + manager.renderer.name
        this.locator = locator
        createSubTexturesAtlas(subTextureCount)
        callback = AndroidBitmapTextureLoadTask.LoadTaskFactory(this)
    }

    constructor(manager: MpTextureManager, id: Int) : super(manager, id) {
        // Every constructor goes through this one, so every instance is marked as bitmap-attached.
        isBitmapAttached = true
    }

    fun getPath(): String? {
        return path
    }

    fun getLocator(): SystemInfo? {
        return locator
    }

    override fun create(): Boolean {
        // Once the GL texture exists, later calls only re-notify the native side and never upload
        // again.
        if (isGlCreated) {
            RsAndroidNative.onTextureLoad(filter, glId, width, height)
            return true
        }
        // Returns false until the load has delivered data, so the caller can try again later.
        if (!dataLoaded) return false

        val data = data
        val bitmap = bitmap
        // The identifiers are written to the crash reporter before the throw, so the report shows
        // which texture failed.
        if (bitmap == null || data == null) {
            val crashReporter = CrashReporter
            crashReporter.setString("path", path)
            crashReporter.setString("name", name)
            crashReporter.setString("resource", locator.toString())
            throw NullPointerException("bitmap is null")
        }

        if (DebugFlags.isEnabled) {
            log("buildGlTextureFromRsBitmap(), path=" + this.path + ", texture.filter=" + flags + ", name=" + name)
        }
        val success = createGlTexture2(data)
        // The data is released whether or not the upload succeeded.
        releaseData()
        RsAndroidNative.onTextureLoad(filter, glId, width, height)
        return success
    }
}
