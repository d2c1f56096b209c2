package rs.lib.mp.gl.core

import android.opengl.GLES20
import kotlin.math.max
import kotlin.math.min
import rs.core.severe
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.StageRenderer

/**
 * Represents GPU frame buffer used for rendering into texture.
 */
class FrameBuffer(private val renderer: StageRenderer, width: Int, height: Int) {
    /**
     * Maximum number of framebuffer attachments.
     */
    private val maxAttachments = 4

    /**
     * Framebuffer ids for generated hardware framebuffers.
     */
    private val framebufferIds = IntArray(1)

    /**
     * Saved framebuffer binding to restore upon unbind.
     */
    private val savedFramebufferIds = IntArray(1)

    /**
     * Texture object to which render result goes.
     */
    private val colorAttachments = arrayOfNulls<MpTexture>(maxAttachments)
    /**
     * Textures created by createColorAttachment. Only these are resized by resize2 and disposed by
     * release(). colorAttachments may also hold textures attached from outside.
     */
    private val ownedAttachments = arrayOfNulls<MpTexture>(maxAttachments)
    /**
     * 0 means no stencil renderbuffer, and resize2 recreates it only when non-zero.
     */
    private val renderbufferIds = intArrayOf(0)

    /**
     * Used to backup viewport before drawing into framebuffer.
     */
    private val savedViewport = intArrayOf(0, 0, 0, 0)

    /**
     * Framebuffer size.
     */
    private var width = 0
    private var height = 0

    // whether the framebuffer is currently bound
    private var bound = false
    /**
     * Create framebuffer of the specified size and bind it.
     */
    init {
        // Without a ready surface, the size stays 0x0 and the id stays 0. Later create and attach
        // calls then log and return.
        if (renderer.isGlSurfaceReady) {
            this.width = width
            this.height = height
            // Saved before binding so unbind() can restore the previous target and viewport. The
            // constructor leaves this framebuffer bound.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebufferIds, 0)
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
            GLES20.glGenFramebuffers(1, framebufferIds, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0])
            bound = true
        } else {
            severe("FrameBuffer.init - gl context not bound")
        }
    }

    fun bind() {
        bindAndAttach(false)
    }

    /**
     * Start rendering into framebuffer.
     */
    fun bindAndAttach(all: Boolean) {
        // The saved binding and viewport are overwritten on every bind, so unbind returns to
        // whatever was bound just before this call.
        bound = true
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebufferIds, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0])
        // With all set, reattaches slots from 0 up to the first empty slot. Slots after a gap are
        // not attached.
        if (all && colorAttachments[0] != null) {
            var i = 0
            while (i < maxAttachments) {
                if (colorAttachments[i] == null) break
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + i, GLES20.GL_TEXTURE_2D, colorAttachments[i]!!.glId, 0)
                i++
            }
        }
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * Checks if current framebuffer is valid
     */
    fun validate() {
        val result = GLES20.glIsFramebuffer(framebufferIds[0])
        if (!result) {
            severe("Not a framebuffer")
        }
    }

    /**
     * Checks framebuffer status
     *
     * @param from passed to add information about framebuffer that produces error
     */
    fun checkStatus(from: String) {
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            var error = "OpenGL framebuffer: "
            when (status) {
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> {
                    error += "incomplete attachment\n"
                }
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> {
                    error += "incomplete missing attachment\n"
                }
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS -> {
                    error += "incomplete dimensions\n"
                }
                GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> {
                    error += "unsupported"
                }
                else -> error += "unknown error id:0x$status\n"
            }
            severe("ERROR: $error, $from")
        }
    }

    /**
     * Clears framebuffer.
     */
    fun clear() {
        // Clears only while bound, so the previous target is never cleared by this call. Only the
        // colour buffer is cleared.
        if (!bound) return
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Initialize framebuffer object.
     *
     * @param attachmentIndex - index of color attachment
     * @param format          - pixel format of the color attachment
     */
    fun createColorAttachment(attachmentIndex: Int, format: Int, internalFormat: Int, dataType: Int) {
        if (framebufferIds[0] == 0) {
            severe("ERROR: Framebuffer creation has failed")
            return
        }
        val width = width
        val height = height
        if (width == 0 || height == 0) {
            severe("ERROR: Wrong attachment size = ${width}x${height}")
            return
        }
        // Disposes the owned texture recorded for that slot, never one attached from outside.
        ownedAttachments[attachmentIndex]?.dispose()
        val texture = MpTexture("created color attachment", renderer.textureManager, width, height, format, internalFormat, dataType)
        ownedAttachments[attachmentIndex] = texture
        attachTexture(attachmentIndex, texture, true)
    }

    /**
     * Creates a stencil renderbuffer and attaches it to the framebuffer.
     */
    fun createRenderbuffer() {
        if (framebufferIds[0] == 0) {
            severe("ERROR: Framebuffer creation has failed")
            return
        }
        // A recreated renderbuffer replaces the old one. The attach acts on the currently bound
        // framebuffer.
        if (renderbufferIds[0] != 0) GLES20.glDeleteRenderbuffers(1, renderbufferIds, 0)

        GLES20.glGenRenderbuffers(1, renderbufferIds, 0)
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferIds[0])
        // Stencil only, no depth, sized to the current width and height.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, width, height)
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferIds[0])
    }

    fun getColorAttachment(index: Int): MpTexture? {
        return colorAttachments[index]
    }

    /**
     * Owned textures are disposed even without a surface. The ids are zeroed either way, so later
     * create calls log and return.
     */
    fun release() {
        for (texture in ownedAttachments) {
            texture?.dispose()
        }
        if (renderer.isGlSurfaceReady) {
            if (renderbufferIds[0] != 0) GLES20.glDeleteRenderbuffers(1, renderbufferIds, 0)
            if (framebufferIds[0] != 0) GLES20.glDeleteFramebuffers(1, framebufferIds, 0)
        }
        framebufferIds[0] = 0
        renderbufferIds[0] = 0
    }

    /**
     * Resize framebuffer to new size.
     */
    fun resize2(width: Int, height: Int) {
        // An unchanged size returns before any checks or GL work.
        if (width == this.width && height == this.height) return

        this.width = width
        this.height = height
        if (width == 0 || height == 0) {
            severe("ERROR: Wrong framebuffer size ${width}x${height}")
        }

        // Each axis is clamped separately, e.g. 5000x3000 with a maximum of 4096 becomes
        // 4096x3000.
        if (max(this.width, this.height) > GlCapabilities.maxTextureSize) {
            severe("ERROR: FrameBuffer::resize() size is greater than maximum size (${this.width}x${this.height}) maximum:%i")
            this.width = min(this.width, GlCapabilities.maxTextureSize)
            this.height = min(this.height, GlCapabilities.maxTextureSize)
        }
        GlUtils.checkGlError("FrameBuffer.resize 1")

        var attachCount = 0
        for (i in 0 until maxAttachments) {
            if (colorAttachments[i] != null) attachCount++
        }

        // if there are no attached textures do not bother with resize
        if (attachCount == 0) return

        // Binding is needed because the renderbuffer attach and checkStatus act on the bound
        // framebuffer. Only owned textures are resized.
        bind()
        for (i in 0 until maxAttachments) {
            ownedAttachments[i]?.resize(this.width, this.height)
        }
        // If render buffer is attached then recreate it.
        if (renderbufferIds[0] != 0) {
            createRenderbuffer()
        }
        checkStatus("FrameBuffer.resize 2")
        unbind()
        GlUtils.checkGlError("FrameBuffer.resize 3")
    }

    fun attachTexture(attachment: Int, texture: MpTexture, attach: Boolean) {
        if (framebufferIds[0] == 0) {
            severe("ERROR: Framebuffer creation has failed")
            return
        }
        // A texture whose size differs from the framebuffer is logged and the slot is left
        // unchanged.
        if (texture.width != width || texture.height != height) {
            severe("ERROR: Wrong texture size = ${texture.width}x${texture.height}. Requires ${width}x${height}")
            return
        }
        colorAttachments[attachment] = texture
        // With attach false, the texture is only recorded, and bindAndAttach(true) attaches it
        // later.
        if (attach) {
            texture.checkGlTexture()
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + attachment,
                    GLES20.GL_TEXTURE_2D, texture.glId, 0)
        }
    }

    /**
     * Swap texture and textures objects of two color attachments.
     *
     * @param attachIndex1 - first attachment number
     * @param attachIndex2 - second attachment number
     */
    fun swapAttachments(attachIndex1: Int, attachIndex2: Int) {
        // Swaps only the bookkeeping. GL attachments follow on the next bindAndAttach(true) or
        // attachTexture.
        val a = colorAttachments[attachIndex2]
        colorAttachments[attachIndex2] = colorAttachments[attachIndex1]
        colorAttachments[attachIndex1] = a

        val b = ownedAttachments[attachIndex2]
        ownedAttachments[attachIndex2] = ownedAttachments[attachIndex1]
        ownedAttachments[attachIndex1] = b
    }

    /**
     * Stop rendering into framebuffer texture and restore drawing to prior target.
     */
    fun unbind() {
        // The viewport is restored only if bound, but the saved framebuffer binding is always
        // restored.
        if (bound) {
            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebufferIds[0])
        bound = false
    }

}
