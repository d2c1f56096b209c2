package rs.lib.mp.bitmap

import android.graphics.BitmapFactory
import rs.core.RsError
import rs.lib.android.bitmap.TextureUtil
import kotlin.math.roundToInt

/**
 * Pixels in memory: [channels] bytes a pixel, row after row (RGBA for 4 channels, gray for 1).
 */
open class MpBitmap() {

    /** Decodes an image file (PNG, JPEG, ...). */
    constructor(fileData: ByteArray) : this() {
        load(fileData, 1)
    }

    /** Decodes an image file and scales it to [width] x [height]; -1 keeps the file's size. */
    constructor(fileData: ByteArray, width: Int, height: Int) : this(fileData) {
        if (width != -1 && height != -1 && (width != this.width || height != this.height)) resize(width, height, 1)
    }

    /** The pixel layouts a bitmap holds. */
    enum class BitmapFormat { GRAY, RGBA }

    val format: BitmapFormat get() = if (channels == 1) BitmapFormat.GRAY else BitmapFormat.RGBA

    /** The image file that the pixels were decoded from, null if they were not. */
    var source: ByteArray? = null

    var data: ByteArray? = null
    var width = 0
    var height = 0
    var channels = 4
    var bytesPerPixel = 4

    val componentCount: Int get() = channels

    var isReleased = false
        private set

    /** Decodes [fileData] into RGBA pixels, every [flags]-th pixel in each direction (1 for all). */
    @Throws(RsError::class)
    open fun load(fileData: ByteArray, flags: Int) {
        val options = BitmapFactory.Options()
        options.inSampleSize = maxOf(1, flags)
        val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size, options)
            ?: throw RsError("error", "Bitmap decode failed")
        data = TextureUtil.extractArgbBytes(bitmap)
        width = bitmap.width
        height = bitmap.height
        channels = 4
        bytesPerPixel = 4
        bitmap.recycle()
        source = fileData
    }

    fun decode(fileData: ByteArray) = load(fileData, 1)

    /** The value of [channel] of the pixel at ([x], [y]). */
    fun getPixel(x: Int, y: Int, channel: Int): Int = checkNotNull(data)[(y * width + x) * channels + channel].toInt() and 255

    /** Scales the pixels to [newWidth] x [newHeight]: by nearest neighbour, or bilinear when [filter] is not 0. */
    fun resize(newWidth: Int, newHeight: Int, filter: Int) {
        val src = data ?: return
        val out = ByteArray(newWidth * newHeight * channels)
        for (y in 0 until newHeight) {
            val fy = ((y + 0.5f) * height / newHeight - 0.5f).coerceIn(0f, height - 1f)
            val y1 = if (filter == 0) y * height / newHeight else fy.toInt()
            val y2 = minOf(y1 + 1, height - 1)
            val ty = fy - y1
            for (x in 0 until newWidth) {
                val o = (y * newWidth + x) * channels
                if (filter == 0) {
                    System.arraycopy(src, (y1 * width + x * width / newWidth) * channels, out, o, channels)
                    continue
                }
                val fx = ((x + 0.5f) * width / newWidth - 0.5f).coerceIn(0f, width - 1f)
                val x1 = fx.toInt()
                val x2 = minOf(x1 + 1, width - 1)
                val tx = fx - x1
                for (c in 0 until channels) {
                    fun v(px: Int, py: Int) = src[(py * width + px) * channels + c].toInt() and 255
                    val top = v(x1, y1) + (v(x2, y1) - v(x1, y1)) * tx
                    val bottom = v(x1, y2) + (v(x2, y2) - v(x1, y2)) * tx
                    out[o + c] = (top + (bottom - top) * ty).roundToInt().toByte()
                }
            }
        }
        data = out
        width = newWidth
        height = newHeight
    }

    /** A copy with its own pixels. */
    fun copy(): MpBitmap = withPixels(data?.copyOf(), channels, bytesPerPixel)

    /** A bitmap of this size holding [pixels]. */
    private fun withPixels(pixels: ByteArray?, channels: Int, bytesPerPixel: Int): MpBitmap = MpBitmap().also {
        it.data = pixels
        it.width = width
        it.height = height
        it.channels = channels
        it.bytesPerPixel = bytesPerPixel
    }

    /** A one-channel bitmap of channel [index] of each pixel. */
    fun extractChannel(index: Int): MpBitmap {
        val src = checkNotNull(data)
        return withPixels(ByteArray(width * height) { src[it * channels + index] }, 1, 1)
    }

    /** Scales down, keeping the aspect ratio, until neither side is longer than [maxSize]. */
    fun limitSize(maxSize: Int) {
        val longest = maxOf(width, height)
        if (longest <= maxSize) return
        resize(maxOf(1, width * maxSize / longest), maxOf(1, height * maxSize / longest), 0)
    }

    /** The blur radius (pixels) that [draw] softens the drawn outline with; 0 draws it as it is. */
    private var blurRadius = 0f

    fun setBlurRadius(radius: Float) {
        blurRadius = radius
    }

    /** A bitmap of the same size and channels with all pixels zero. */
    fun createEmptyCopy(): MpBitmap = withPixels(ByteArray(width * height * channels), channels, bytesPerPixel)

    /**
     * Blurs every channel as the sky mask is softened: shrunk by [scale] (1 or more keeps the
     * size), [passes] box blurs [size] pixels wide there (3 come close to a gaussian), scaled back
     * with linear filtering.
     */
    fun blur(size: Int, scale: Float, passes: Int) {
        val w0 = width
        val h0 = height
        val small = if (scale > 0f && scale < 1f) copy().also {
            it.resize(maxOf(1, (w0 * scale).roundToInt()), maxOf(1, (h0 * scale).roundToInt()), 0)
        } else copy()
        val r = size / 2
        repeat(passes) {
            small.boxBlur(r, true)
            small.boxBlur(r, false)
        }
        if (small.width != w0 || small.height != h0) small.resize(w0, h0, 1)
        data = small.data
    }

    /** One box blur of radius [r] along rows ([horizontal]) or columns; edges repeat. */
    private fun boxBlur(r: Int, horizontal: Boolean) {
        if (r <= 0) return
        val src = data!!
        val out = ByteArray(src.size)
        val lines = if (horizontal) height else width
        val len = if (horizontal) width else height
        for (line in 0 until lines) {
            for (c in 0 until channels) {
                fun at(i: Int): Int {
                    val k = i.coerceIn(0, len - 1)
                    val p = if (horizontal) line * width + k else k * width + line
                    return src[p * channels + c].toInt() and 255
                }
                var sum = 0
                for (i in -r..r) sum += at(i)
                for (i in 0 until len) {
                    val p = if (horizontal) line * width + i else i * width + line
                    out[p * channels + c] = (sum / (2 * r + 1)).toByte()
                    sum += at(i + r + 1) - at(i - r)
                }
            }
        }
        data = out
    }

    /**
     * Turns a sky mask (the sky marked 255, the ground 0) into the coverage the photo keeps: every
     * value becomes 255 minus itself, so the sky ends transparent.
     */
    fun prepareForMasking() {
        val d = data ?: return
        for (i in d.indices) d[i] = (255 - (d[i].toInt() and 255)).toByte()
    }

    /** Scales channel [channel] of each pixel by channel [maskChannel] of [mask] (same size) / 255. */
    fun applyMask(mask: MpBitmap, maskChannel: Int, channel: Int) {
        val d = checkNotNull(data)
        val m = checkNotNull(mask.data)
        for (i in 0 until width * height) {
            val a = (d[i * channels + channel].toInt() and 255) * (m[i * mask.channels + maskChannel].toInt() and 255)
            d[i * channels + channel] = ((a + 127) / 255).toByte()
        }
    }

    /**
     * Draws the RGBA bitmap [src] (same size) here, its outline softened by the blur radius in mode
     * [mode] 1 (solid: the drawn shape stays as it is, the blur spreads outside its border).
     */
    fun draw(src: MpBitmap, mode: Int) {
        val d = checkNotNull(src.data).copyOf()
        data = d
        if (blurRadius <= 0f) return
        val alpha = src.extractChannel(3)
        alpha.blur((2 * blurRadius).roundToInt() + 1, 1f, 3)
        val a = alpha.data!!
        for (i in a.indices) {
            d[i * 4 + 3] = maxOf(d[i * 4 + 3].toInt() and 255, a[i].toInt() and 255).toByte()
        }
    }

    /**
     * Blends each pixel's colour toward the RGB [color] as far as the pixel is transparent, alpha
     * kept: what shows through the filtered edges of the masked photo is that colour.
     */
    fun applyBackgroundColor(color: Long) {
        val d = checkNotNull(data)
        for (i in 0 until width * height) {
            val a = d[i * 4 + 3].toInt() and 255
            for (c in 0..2) {
                val bg = (color shr (16 - 8 * c)).toInt() and 255
                d[i * 4 + c] = (((d[i * 4 + c].toInt() and 255) * a + bg * (255 - a) + 127) / 255).toByte()
            }
        }
    }

    fun release() {
        data = null
        isReleased = true
    }

    object Format {
        /** A HEIF/HEIC file: an ISO media box "ftyp" with a heic, heix, mif1 or msf1 brand. */
        @JvmStatic
        fun isHief(bytes: ByteArray): Boolean {
            if (bytes.size < 12 || String(bytes, 4, 4, Charsets.US_ASCII) != "ftyp") return false
            return String(bytes, 8, 4, Charsets.US_ASCII) in setOf("heic", "heix", "mif1", "msf1")
        }
    }
}
