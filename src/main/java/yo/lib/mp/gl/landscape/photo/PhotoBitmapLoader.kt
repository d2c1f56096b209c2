/*
 * Decodes a landscape photo and its optional mask from raw bytes, combines them into one bitmap
 * and passes the result to onLoaded. load() drives the whole process. It reads the files through a
 * PhotoFileHelper and decodes the photo with decodeBitmap. It then builds a resized and optionally
 * blurred mask with renderLandscapeBitmap and cuts the photo with applyOutline. An out-of-memory
 * error at any step restarts the pass at twice the sample size, up to 16. Results and failures
 * stay in photoBitmap, maskedBitmap, sampleSize and error, and release() frees the bitmaps.
 */
package yo.lib.mp.gl.landscape.photo

import rs.core.RsError
import rs.core.logDebug
import rs.core.service.CrashReporter
import rs.lib.mp.bitmap.MpBitmap
import rs.lib.mp.pixi.BitmapDecoder
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoBitmapLoader(private val landscapeViewInfo: LandscapeViewInfo) {

    /**
     * Final composited bitmap of the last successful load(). It is reset to null at the start of
     * every load() and stays null if that load fails.
     */
    var photoBitmap: MpBitmap? = null
        private set
    /**
     * Set by setError when load() stops early and reset to null at the start of each load(). Read
     * failures, non-memory RsError messages and an exhausted sample size all end up here.
     */
    var error: RsError? = null
        private set
    /**
     * Copy of the blurred mask, taken only when saveShadow is set, because applyOutline releases
     * the mask bitmap itself.
     */
    var maskedBitmap: MpBitmap? = null
        private set
    /**
     * Downsampling factor of the decode that finally succeeded; it is doubled on each
     * out-of-memory retry.
     */
    var sampleSize = 0
        private set
    /**
     * Helper for the current load(). decodeBitmap disposes it in its finally block after every
     * decode attempt, for the photo and for the mask.
     */
    private var decoder: PhotoFileHelper? = null
    /**
     * Kept across load() calls: the photo and mask are read from disk only while these fields are
     * still null.
     */
    private var photoBytes: ByteArray? = null
    private var maskBytes: ByteArray? = null
    var onLoaded: ((MpBitmap) -> Unit)? = null
    var saveShadow = false
    /**
     * When set, the finished photo is blanked before onLoaded is called.
     */
    var clearPixels = false

    // Color behind the masked photo; 0 for the night view.
    private var backgroundColor = 0xFFFFFFL

    init {
        if (landscapeViewInfo.id == LandscapeViewInfo.ID_NIGHT) {
            backgroundColor = 0L
        }
    }

    /**
     * Decodes bytes at the given sample size and caps the bitmap with limitSize(2880). On any
     * RsError the partial bitmap is released before the error is rethrown. Only errors other than
     * outOfMemory notify the helper through onDecodeFailed, so load() can still retry memory
     * failures at a larger sample size.
     */
    @Throws(RsError::class)
    private fun decodeBitmap(bytes: ByteArray, sampleSize: Int): MpBitmap? {
        var myBitmap: MpBitmap? = null
        try {
            myBitmap = BitmapDecoder.decode(bytes, sampleSize)
            val maxSize = 2880
            myBitmap.limitSize(maxSize)
            return myBitmap
        } catch (e: RsError) {
            if (e.id == "outOfMemory") {
                if (myBitmap != null) {
                    myBitmap.release()
                    myBitmap = null
                }

                throw e
            } else {
                if (myBitmap != null) {
                    myBitmap.release()
                    myBitmap = null
                }

                val dec1 = decoder
                dec1?.onDecodeFailed()
                throw e
            }
        } finally {
            // Runs on success and failure alike, so the helper is disposed after each decode.
            val dec2 = decoder
            dec2?.dispose()
        }
    }

    /**
     * Turns the mask bytes into a mask bitmap that matches the photo. The photo's dimensions must
     * be positive, otherwise check throws IllegalStateException naming the landscape path. The
     * mask's sample size is computed against the photo's size, and the decoded mask is then
     * stretched to exactly the photo's width and height.
     */
    @Throws(RsError::class)
    private fun renderLandscapeBitmap(myLandscapeBitmap: MpBitmap, myLandscapeMask: ByteArray): MpBitmap? {
        val coord = landscapeViewInfo.landscapeInfo.localPath
        check(!(myLandscapeBitmap.width <= 0 || myLandscapeBitmap.height <= 0)) {"Unexpected bitmap dimensions, " +
                "width=" + myLandscapeBitmap.width +
                ", height=" + myLandscapeBitmap.height +
                ", landscapeLocalPath=" + coord
        }

        val sampleSize2 = SampleSizeCalculator.calculateForBitmap(
            myLandscapeMask,
            myLandscapeBitmap.width,
            myLandscapeBitmap.height
        )
        val maskLoader = decodeBitmap(myLandscapeMask, sampleSize2) ?: return null
        maskLoader.resize(myLandscapeBitmap.width, myLandscapeBitmap.height, 0)
        val blurRadius = landscapeViewInfo.manifest.maskBlurRadius
        if (!blurRadius.isNaN() && blurRadius > 0) {
            // The radius maps linearly to a kernel size; for example, maskBlurRadius 0.5 gives 1 +
            // 12 = 13. A NaN or non-positive radius skips blurring.
            val blurSize = 1 + 24 * blurRadius
            val blurScale = landscapeViewInfo.manifest.maskBlurScale
            logDebug("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=$blurSize, scale=$blurScale")
            maskLoader.blur(blurSize.toInt(), blurScale, 3)
        }

        if (this.saveShadow) {
            this.maskedBitmap = maskLoader.copy()
        }

        return maskLoader
    }

    private fun setError(msg: String) {
        error = RsError("error", msg)
    }

    /**
     * Cuts the photo with the prepared mask and always releases the mask. When the manifest
     * requires outline blur, the photo is redrawn into a blurred empty copy and the original is
     * released, so callers must keep only the returned bitmap.
     */
    private fun applyOutline(bmp: MpBitmap, maskBmp: MpBitmap): MpBitmap {
        maskBmp.prepareForMasking()
        bmp.applyMask(maskBmp, 3, 3)
        maskBmp.release()
        if (landscapeViewInfo.manifest.isOutlineBlurRequired) {
            val outline = bmp.createEmptyCopy()
            outline.setBlurRadius(2.0F)
            outline.draw(bmp, 1)
            bmp.release()
            return outline
        }
        return bmp
    }

    /**
     * Frees only the bitmaps this loader exposes; the cached photo and mask bytes remain for the
     * next load().
     */
    fun release() {
        if (photoBitmap != null) {
            photoBitmap?.release()
            photoBitmap = null
        }
        if (maskedBitmap != null) {
            maskedBitmap?.release()
            maskedBitmap = null
        }
    }

    /**
     * Runs a full decode on the calling thread. Every early return sets error and leaves
     * photoBitmap null, and onLoaded fires only on success.
     */
    fun load() {
        var photoMask2: MpBitmap? = null
        var compositePhotoBitmap: MpBitmap? = null
        this.photoBitmap = null
        this.error = null
        this.maskedBitmap = null
        this.sampleSize = 0
        val id = this.landscapeViewInfo.id

        val photoFileName: String
        val maskFileName: String
        // A view id prefixes both file names; for example, id "a" gives a_photo.jpg and
        // a_mask.png.
        if (id != null) {
            photoFileName = id + "_photo.jpg"
            maskFileName = id + "_mask.png"
        } else {
            photoFileName = "photo.jpg"
            maskFileName = "mask.png"
        }

        val helper = try {
            PhotoFileHelper(this.landscapeViewInfo.landscapeInfo)
        } catch (e2: RsError) {
            setError(e2.message.toString())
            return
        }
        this.decoder = helper
        if (this.photoBytes == null) {
            this.photoBytes = helper.read(photoFileName)
            // A missing photo ends the load, while a missing mask only skips the masking steps
            // below.
            if (this.photoBytes == null) {
                setError("Photo-file is not read: $photoFileName")
                return
            }
        }
        if (this.maskBytes == null) {
            this.maskBytes = helper.read(maskFileName)
        }
        val myPhotoBytes = checkNotNull(this.photoBytes)
        // Starting sample size derived from the photo bytes; the loop below only ever increases
        // it.
        this.sampleSize = SampleSizeCalculator.calculate(myPhotoBytes)
        // Each pass tries one sample size. An out-of-memory error releases what was built and
        // doubles the size, e.g. 2, 4, 8, 16, then 32 ends the loop. Any other RsError ends load()
        // with an error.
        sampleSizeLoop@ while (sampleSize <= 16) {
            try {
                compositePhotoBitmap = decodeBitmap(myPhotoBytes, sampleSize)
                if (compositePhotoBitmap == null) {
                    CrashReporter.logException(IllegalStateException("Can't load bitmap"))
                    setError("Can't load landscape")
                    return
                }
                val myMaskBytes = maskBytes
                if (myMaskBytes != null) {
                    photoMask2 = renderLandscapeBitmap(compositePhotoBitmap, myMaskBytes)
                    if (photoMask2 != null) {
                        logDebug("Photo w=" + compositePhotoBitmap.width + " h=" + compositePhotoBitmap.height)
                        logDebug("Mask w=" + photoMask2.width + " h=" + photoMask2.height)
                        compositePhotoBitmap = applyOutline(compositePhotoBitmap, photoMask2)
                        // Fills the cut-away areas with backgroundColor: 0xFFFFFF by default and 0
                        // for the night view.
                        compositePhotoBitmap.applyBackgroundColor(this.backgroundColor)
                    }
                }
                this.photoBitmap = compositePhotoBitmap
            } catch (e: RsError) {
                if (e.id == "outOfMemory") {
                    compositePhotoBitmap?.release()
                    compositePhotoBitmap = null
                    photoMask2?.release()
                    sampleSize *= 2
                    continue@sampleSizeLoop
                }
                setError(e.message.toString())
                return
            }
            // Reached only after a pass without an out-of-memory error.
            break@sampleSizeLoop
        }
        if (sampleSize > 16) {
            setError("Sample size greater than 16")
            return
        }
        val saPhotoBitmap = photoBitmap
        // Not expected after a successful pass; the sample size is logged to the crash reporter
        // before throwing.
        if (saPhotoBitmap == null) {
            CrashReporter.logInt("sampleSize", sampleSize)
            throw IllegalStateException("photo is null")
        }
        if (this.clearPixels) {
            val pixels = saPhotoBitmap.data
            if (pixels == null) throw IllegalStateException("Required value was null.")
            // Zeros width*height entries, keeping the bitmap's size while clearing its contents.
            val pixelsNum = saPhotoBitmap.width * saPhotoBitmap.height
            for (i2 in 0 until pixelsNum) {
                pixels[i2] = 0
            }
        }

        val saLoadCallback = this.onLoaded
        saLoadCallback?.invoke(saPhotoBitmap)
    }
}
