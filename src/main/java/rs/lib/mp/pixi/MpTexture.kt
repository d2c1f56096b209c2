/*
 * Wraps one OpenGL ES 2D texture: it picks formats from a component count and data type, creates
 * GPU storage, uploads bitmap or raw bytes, sets filtering and wrapping from flag bits, and tracks
 * the bytes it uses in the shared texture manager's usedMemory. GL storage is made by create(),
 * which needs a ready GL surface. setBitmap can run before or after that: before, the pixels wait
 * in data for create(); after, they are written into the existing storage. When minHeight is not
 * -1, storage is allocated at least minHeight rows tall and filled in parts by setBitmap or
 * drawSubTexture. dispose() and deleteGlTexture() undo the registration and the memory accounting.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import callback.TextureCallback
import java.nio.ByteBuffer
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.UnitSignal
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.gl.core.GlUtils

open class MpTexture {
    /**
     * Set by setBitmap and never cleared here, so isLoaded stays true after releaseData.
     */
    protected var dataLoaded = false
        private set
    var bitmap: MpBitmap? = null
        private set
    var data: ByteArray? = null
        private set
    var isDisposed = false
        private set
    var isBitmapAttached = false
        protected set
    var isEnabled = false
    var filter = 0
    var callback: TextureCallback? = null
    /**
     * Bit set read by applyFilters2, bindToUnit, computeGpuSize and createGlTexture2; the meaning
     * of each bit is given in applyFilters2.
     */
    val flags: Int

    val textureManager: MpTextureManager

    var height = 0
        private set

    private var internalFormat = 0
    private var pixelFormat = 0
    private var dataType = GlUtils.unsignedByteType

    val changeEvent = UnitSignal()
    val params: TextureParams

    /**
     * -1 means no GL texture exists; isGlCreated depends on this, and deleteGlTexture sets it back
     * to -1.
     */
    var glId = -1
    /**
     * -1 means storage is allocated at exactly width x height. Any other value makes
     * createGlTexture2 allocate at least this many rows and upload data only into the top
     * uploadHeight rows.
     */
    var minHeight = -1
        protected set
    /**
     * Number of rows of pixel data from the last bitmap; stays -1 until setBitmap runs.
     */
    private var uploadHeight = -1

    /**
     * Set by markMipmapsDirty; cleared when mipmaps are generated in applyFilters2 or bindToUnit.
     */
    private var mipmapsDirty: Boolean = false
    var name: String? = null
    var priority = 1

    private var componentCount: Int = 0
    /**
     * Makes sure the texture is registered with the manager only once, even though both setBitmap
     * and createGlTexture2 may register it.
     */
    private var registered: Boolean = false
    /**
     * Bytes this texture has added to textureManager.usedMemory, so that the same amount can be
     * subtracted later.
     */
    private var gpuMemory: Int = 0
    private var target = GLES20.GL_TEXTURE_2D
    var width = 0
        private set

    var scale: Float = 1.0f
    var scaleMode: Int = -1
    /**
     * Changed only when setBitmap has to shrink a bitmap that is too large; otherwise it stays 1.
     */
    var scaleFactor = 1f
        private set

    val isGlCreated: Boolean
        get() = glId >= 0

    /** True once a bitmap's pixels have been given to this texture. */
    val isLoaded: Boolean
        get() = dataLoaded

    /**
     * Creates no GL object. A caller must later supply a size or a bitmap and call create().
     */
    constructor(textureManager: MpTextureManager, flags: Int) {
        this.textureManager = textureManager
        this.flags = flags
        this.params = TextureParams()
    }

    // dataType: 1 - half float, 2 - float, otherwise unsigned byte
    constructor(name: String, textureManager: MpTextureManager, width: Int, height: Int, componentCount: Int, flags: Int, dataType: Int) : this(textureManager, flags) {
        // The constructor ends by calling create(), so it must run on the GL thread with the
        // surface ready. Otherwise create logs a severe error and the texture remains without a GL
        // object.
        this.name = name
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.componentCount = componentCount
        // pixelFormat holds a sized format here, such as GL_RG16F for two half-float components.
        // createGlTexture2 then moves it into internalFormat and replaces it with the unsized
        // form.
        when (componentCount) {
            1 -> when (dataType) {
                1 -> pixelFormat = GLES30.GL_R16F
                2 -> pixelFormat = GLES30.GL_R32F
                else -> pixelFormat = GLES30.GL_R8
            }
            2 -> when (dataType) {
                1 -> pixelFormat = GLES30.GL_RG16F
                2 -> pixelFormat = GLES30.GL_RG32F
                else -> pixelFormat = GLES30.GL_RG8
            }
            3 -> when (dataType) {
                1 -> pixelFormat = GLES30.GL_RGB16F
                2 -> pixelFormat = GLES30.GL_RGB32F
                else -> pixelFormat = GLES20.GL_RGB
            }
            4 -> when (dataType) {
                1 -> pixelFormat = GLES30.GL_RGBA16F
                2 -> pixelFormat = GLES30.GL_RGBA32F
                else -> pixelFormat = GLES20.GL_RGBA
            }
            else -> throw IllegalArgumentException("Wrong components number = " + componentCount)
        }

        when (dataType) {
            1 -> this.dataType = GlUtils.floatType
            2 -> this.dataType = GlUtils.floatType
            else -> this.dataType = GlUtils.unsignedByteType
        }
        create()
    }

    /**
     * Keeps the bytes in data so that create() uploads them right away. They must hold
     * width*height*componentCount bytes in tightly packed rows.
     */
    constructor(textureManager: MpTextureManager, width: Int, height: Int, componentCount: Int, data: ByteArray, flags: Int) : this(textureManager, flags) {
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.componentCount = componentCount
        dataType = GlUtils.unsignedByteType
        this.data = data
        when (componentCount) {
            1 -> pixelFormat = GLES30.GL_R8
            2 -> pixelFormat = GLES30.GL_RG8
            3 -> pixelFormat = GLES20.GL_RGB
            4 -> pixelFormat = GLES20.GL_RGBA
            else -> throw IllegalArgumentException("Wrong components number = " + componentCount)
        }
        create()
    }

    // Maps a sized internal format to the matching unsized pixel format
    private fun normalizeInternalFormat(format: Int): Int {
        if (format == GLES30.GL_RG8) return GLES30.GL_RG
        if (format == GLES30.GL_R8) return GLES30.GL_RED
        if (format == GLES30.GL_R16F) return GLES30.GL_RED
        if (format == GLES30.GL_R32F) return GLES30.GL_RED
        if (format == GLES30.GL_RG16F) return GLES30.GL_RG
        if (format == GLES30.GL_RG32F) return GLES30.GL_RG
        if (format == GLES30.GL_RGB16F) return GLES20.GL_RGB
        if (format == GLES30.GL_RGB32F) return GLES20.GL_RGB
        if (format == GLES30.GL_RGBA16F) return GLES20.GL_RGBA
        if (format == GLES30.GL_RGBA32F) return GLES20.GL_RGBA
        // Formats not listed, such as GL_RGBA or GL_LUMINANCE, come back unchanged, so for them
        // the internal format and the pixel format are the same.
        return format
    }

    fun deleteGlTexture() {
        // The GL object is deleted only while the surface is ready. The memory is subtracted in
        // every case, and a second call subtracts 0 because gpuMemory has been reset.
        if (glId != -1 && textureManager.renderer.isGlSurfaceReady) {
            val ta = intArrayOf(glId)
            GLES20.glDeleteTextures(1, ta, 0)
            glId = -1
        }
        if (DebugFlags.logTextures) log("Unregister texture, " + width + "x" + height + ", " + "gpumem=" + gpuMemory + ", name=" + name + ", renderer.name=" + textureManager.renderer.name)
        textureManager.usedMemory = textureManager.usedMemory - gpuMemory
        gpuMemory = 0
    }

    fun releaseData() {
        data = null
        // The posted setBitmap(null) only clears the bitmap reference. Until the main thread runs
        // it, bitmap still points to the old object.
        App.getMainThread().post { setBitmap(null) }
    }

    /**
     * Makes this texture an atlas for [count] sub-texture loads (drawSubTexture): its storage is
     * made without data; 0 keeps it a whole-bitmap texture.
     */
    protected fun createSubTexturesAtlas(count: Int) {
        if (count > 0) minHeight = 0
    }

    fun markMipmapsDirty() {
        mipmapsDirty = true
    }

    fun resize(width: Int, height: Int) {
        // With no GL object yet, the new size is simply stored and create() builds the storage.
        // That also makes resize a way to create a texture from the first constructor.
        if (!isGlCreated) {
            this.width = width
            this.height = height
            create()
            return
        }
        if (this.width == width && this.height == height) return
        if (target != GLES20.GL_TEXTURE_2D) return
        // The old size is removed from the memory total first; the new size is added back after
        // the storage has been reallocated.
        textureManager.usedMemory = textureManager.usedMemory - gpuMemory
        gpuMemory = 0

        this.width = width
        this.height = height

        val maxTextureSize = GlCapabilities.maxTextureSize
        if (Math.max(width, height) > maxTextureSize) {
            severe("Texture.resize() texture " + name + " size greater than maximum size (" + width + "x" + height + ")")
            this.width = Math.min(this.width, maxTextureSize)
            this.height = Math.min(this.height, maxTextureSize)
        }

        GLES20.glBindTexture(target, glId)
        // Passing null data reallocates level 0 with undefined contents, so everything uploaded
        // earlier is lost.
        GLES20.glTexImage2D(target, 0, internalFormat, this.width, this.height, 0,
                pixelFormat, dataType, null)

        if (CoreConfig.debug) GlUtils.checkGlError("Texture.resize()")

        gpuMemory = computeGpuSize()
        textureManager.usedMemory = textureManager.usedMemory + gpuMemory
    }

    fun setBitmap(bitmap: MpBitmap?) {
        this.bitmap = bitmap
        if (bitmap == null) return
        val maxTextureSize = GlCapabilities.maxTextureSize
        val size = Math.max(bitmap.width, bitmap.height)
        // Example: a 8192x2048 bitmap with a maximum of 4096 gives scaleFactor 0.5 and is resized
        // to 4096x1024 before upload.
        if (size > maxTextureSize) {
            val scaleFactor = maxTextureSize.toFloat() / size
            this.scaleFactor = scaleFactor
            bitmap.resize(Math.min((bitmap.width * scaleFactor).toInt(), maxTextureSize), Math.min((bitmap.height * scaleFactor).toInt(), maxTextureSize), 1)
        }

        isBitmapAttached = true
        width = bitmap.width
        uploadHeight = bitmap.height
        height = uploadHeight
        val components = bitmap.componentCount
        when (components) {
            1 -> {
                pixelFormat = GLES20.GL_LUMINANCE
                componentCount = 1
            }
            4 -> {
                pixelFormat = GLES20.GL_RGBA
                componentCount = 4
            }
        }
        data = bitmap.data
        dataLoaded = true
        // In atlas mode the storage must have room for all bitmap rows. If it does not, minHeight
        // is raised to uploadHeight and the mismatch is reported as a non-fatal exception.
        if (minHeight != -1 && minHeight < uploadHeight) {
            minHeight = uploadHeight
            CrashReporter.setInt("height", height)
            CrashReporter.setInt("minHeight", minHeight)
            CrashReporter.recordException(IllegalStateException("minHeight < height"))
        }

        if (!registered) {
            textureManager.register(this)
            registered = true
        }

        // With storage already in place, only the region width x uploadHeight is rewritten. GL
        // requires that region to fit inside the existing storage, and setBitmap does not
        // reallocate it.
        if (isGlCreated) {
            GLES20.glBindTexture(target, glId)
            val bitmapData = bitmap.data
            GLES20.glTexSubImage2D(target, 0, 0, 0, width, uploadHeight,
                    pixelFormat,
                    dataType,
                    if (bitmapData != null) ByteBuffer.wrap(bitmapData) else null)
        }
        changeEvent.fire()
    }

    /**
     * Works on whichever texture is bound to target, so the caller must bind this texture first;
     * createGlTexture2 does this. With the mipmap bit set, the mipmap chain is built here from the
     * level 0 data already uploaded.
     */
    protected fun applyFilters2() {
        // flag bits: 0x08 mipmaps, 0x02 linear, 0x01 nearest, 0x10 anisotropic, 0x20 repeat
        if ((flags and 8) != 0) {
            // Linear takes priority over nearest when both bits are set. If neither is set,
            // trilinear filtering is used.
            if ((flags and 2) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST)
            } else if ((flags and 1) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            }
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST)
            GLES20.glGenerateMipmap(target)
            mipmapsDirty = false
            if ((flags and 0x10) != 0) {
                // 0x84FE = GL_TEXTURE_MAX_ANISOTROPY_EXT
                if (GlCapabilities.maxAnisotropy > 0) GLES20.glTexParameterf(target, 0x84FE, GlCapabilities.maxAnisotropy.toFloat())
            }
        } else {
            if ((flags and 1) != 0) {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            } else {
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            }
        }

        if ((flags and 0x20) != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        if (CoreConfig.debug) {
            GlUtils.checkGlError("applyFilters() \"" + name + "\" " + width + "x" + height)
        }
    }

    fun bindToUnit(unit: Int) {
        // The unit is an index counted from GL_TEXTURE0, so unit 2 selects GL_TEXTURE2. The active
        // unit stays changed after the call.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, glId)
        // Mipmaps are regenerated lazily on the next bind after markMipmapsDirty, so several
        // writes in a row cost only one regeneration.
        if (mipmapsDirty && (flags and 8) != 0) {
            GLES20.glGenerateMipmap(target)
            mipmapsDirty = false
        }
    }

    fun checkGlTexture() {
        if (!GLES20.glIsTexture(glId)) {
            severe("Texture.check() glIsTexture() failed (" + name + ")")
        }
    }

    /**
     * Returns an estimate in bytes from width, height, componentCount and internalFormat. Example:
     * 4x4 RGBA8 is 64 bytes; with the mipmap bit it adds 2x2x4 + 1x1x4 and gives 84. RGBA16F
     * doubles the bytes per texel to 8.
     */
    fun computeGpuSize(): Int {
        var cSize = componentCount
        if (internalFormat == GLES30.GL_R16F || internalFormat == GLES30.GL_RG16F || internalFormat == GLES30.GL_RGB16F || internalFormat == GLES30.GL_RGBA16F) {
            cSize *= 2
        } else if (internalFormat == GLES30.GL_R32F || internalFormat == GLES30.GL_RG32F || internalFormat == GLES30.GL_RGB32F || internalFormat == GLES30.GL_RGBA32F) {
            cSize *= 4
        } else if (internalFormat == GLES20.GL_RGB565) {
            cSize = 2
        }
        var s = width * height * cSize
        if ((flags and 8) != 0) {
            var w = width
            var h = height
            // Halving uses integer division clamped to 1, so a 4x1 texture adds 2x1 and 1x1
            // levels and then stops.
            while (w > 1 || h > 1) {
                w = Math.max(1, w / 2)
                h = Math.max(1, h / 2)
                s += w * h * cSize
            }
        }
        return s
    }

    open fun create(): Boolean {
        return createGlTexture2(data)
    }

    protected fun createGlTexture2(data: ByteArray?): Boolean {
        // Returning early keeps a second create() call from generating a second GL object or
        // adding the memory twice.
        if (isGlCreated) return true
        if (!textureManager.renderer.isGlSurfaceReady) {
            severe("MpTexture.createGlTexture() - gl context not bound")
            return false
        }
        if (CoreConfig.debug) {
            textureManager.renderer.checkGlThread("createGlTexture()")
            GlUtils.checkGlError("MpTexture.createGlTexture() \"" + name + "\" " + width + "x" + height)
        }
        // The size check runs unless the flags contain the linear bit and none of the bits in
        // 0x2d. It only logs a message and does not stop creation.
        if ((flags and 2) == 0 || (flags and 0x2d) != 0) {
            // warn when the size is not a power of two
            val w = width.toUInt()
            val h = height.toUInt()
            // A positive power of two has exactly one bit set, so w and (w-1) is 0. For example, 6
            // and 5 is 4, which is not zero, so width 6 is reported.
            if (w == 0u || (w and (w - 1u)) != 0u || h == 0u || (h and (h - 1u)) != 0u) {
                log("MpTexture.createGlTexture() texture \"" + name + "\" size is non power of two (" + width + "x" + height + ")")
            }
        }
        val maxTextureSize = GlCapabilities.maxTextureSize
        if (Math.max(width, height) > maxTextureSize) severe("MpTexture.createGlTexture() texture " + name + " is larger than maximum (" + width + "x" + height + ")")

        // For example, pixelFormat GL_R32F with internalFormat 0 becomes internalFormat GL_R32F,
        // and the next line sets pixelFormat to GL_RED. Calling glTexImage2D with a sized pixel
        // format would be rejected by GL.
        if (internalFormat == 0 || normalizeInternalFormat(internalFormat) != pixelFormat) internalFormat = pixelFormat
        pixelFormat = normalizeInternalFormat(internalFormat)

        val ta = intArrayOf(0)
        GLES20.glGenTextures(1, ta, 0)
        glId = ta[0]
        GLES20.glBindTexture(target, glId)
        // Byte alignment lets rows of 1- or 3-component data, whose length in bytes need not be a
        // multiple of 4, be read without padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)

        if (minHeight == -1) {
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, pixelFormat, dataType, if (data != null) ByteBuffer.wrap(data) else null)
            if (CoreConfig.debug) GlUtils.checkGlError("createGlTexture() \"" + name + "\" " + width + "x" + height)
        } else {
            // Example: a 256x40 bitmap with minHeight 128 allocates 256x128 and uploads its 40
            // rows at the top. minHeight then keeps the larger of itself and uploadHeight.
            height = Math.max(height, minHeight)
            minHeight = Math.max(minHeight, uploadHeight)
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, pixelFormat, dataType, null)
            if (uploadHeight != -1) GLES20.glTexSubImage2D(target, 0, 0, 0, width, uploadHeight, pixelFormat, dataType, if (data != null) ByteBuffer.wrap(data) else null)
            if (CoreConfig.debug) GlUtils.checkGlError("createGlTexture() \"" + name + "\" " + width + "x" + height)
        }

        // This must run while the new texture is still bound, and after the upload, so that
        // mipmaps are built from real data.
        applyFilters2()

        if (!registered) {
            textureManager.register(this)
            registered = true
        }
        // This adds to gpuMemory rather than setting it, so any earlier value is kept in the
        // total.
        gpuMemory += computeGpuSize()
        textureManager.usedMemory = textureManager.usedMemory + gpuMemory
        return true
    }

    open fun dispose() {
        // Safe to call again: later calls return at once. onDispose runs while callback is still
        // set. The GL object is not deleted here; deleteGlTexture does that.
        if (isDisposed) return
        if (isBitmapAttached) releaseData()
        onDispose()
        callback = null
        isDisposed = true
        textureManager.unregister(this)
    }

    protected open fun onDispose() {}

    /**
     * Writes the bitmap at column 0 and row offsetY of the existing storage. The bitmap is always
     * read as RGBA unsigned bytes, whatever pixelFormat this texture has.
     */
    fun drawSubTexture(subRsBitmap: MpBitmap, offsetY: Int) {
        val w = subRsBitmap.width
        val h = subRsBitmap.height
        val uw = w.toUInt()
        val uh = h.toUInt()
        // Both size checks only log a message; the upload below runs anyway.
        if (uw == 0u || (uw and (uw - 1u)) != 0u || uh == 0u || (uh and (uh - 1u)) != 0u) {
            severe("MpTexture.drawGlSubTexture() bitmap size is non power of two (" + w + "x" + h + "), parent.name=" + name)
        }
        if (Math.max(w, h) > GlCapabilities.maxTextureSize) severe("MpTexture.drawGlSubTexture() texture is larger than maximum (" + w + "x" + h + "), parent.name=" + name)
        if (CoreConfig.debug) {
            textureManager.renderer.checkGlThread("drawGlSubTexture()")
            GlUtils.checkGlError("MpTexture.drawGlSubTexture() parent.name=\"" + name + "\" " + w + "x" + h)
        }
        // Binds the texture to unit 0, so unit 0 is left active afterwards. If mipmaps are dirty,
        // this bind also regenerates them before the new data is written.
        bindToUnit(0)
        val type = GlUtils.unsignedByteType
        val subData = subRsBitmap.data
        GLES20.glTexSubImage2D(target, 0, 0, offsetY, w, h, GLES20.GL_RGBA, type, if (subData != null) ByteBuffer.wrap(subData) else null)
        if (CoreConfig.debug) GlUtils.checkGlError("drawGlSubTexture() parent.name=" + name + " " + w + "x" + h)
    }

    companion object
}
