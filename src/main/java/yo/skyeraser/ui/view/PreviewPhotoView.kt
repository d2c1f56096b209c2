/*
 * Shows a bitmap fitted into the view and lets the user drag a horizon thumb up and down, shading
 * everything below it. setPhoto and onSizeChanged call updateMatrices, which rebuilds photoToView,
 * its inverse viewToPhoto, and photoRect. onTouchEvent clamps the touch Y, maps it to photo
 * coordinates with viewToPhoto, and stores it in horizonLevel. onDraw maps that level back with
 * photoToView to place the shade and the thumb. horizonLevelListener gets finished=false while the
 * level changes and finished=true on release, and previewChanged fires when the photo or the size
 * changes.
 */
package yo.skyeraser.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import yo.os.resources.R
import yo.skyeraser.mp.util.Logger
import yo.skyeraser.utils.BitmapUtils
import kotlin.math.roundToInt

class PreviewPhotoView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private lateinit var photoPaint: Paint
    private lateinit var fillAreaPaint: Paint
    private lateinit var thumbDrawable: Drawable
    /**
     * The photo's bounds in view coordinates, set by updateMatrices; its top is the highest point
     * the thumb can reach.
     */
    var photoRect: RectF = RectF(
        0F,
        0F,
        0F,
        0F
    )
        private set
    /**
     * Set on the first drag that moves the level; nothing in this class sets it back to false.
     */
    var isHorizonLevelChanged = false
    var previewChanged: (() -> Unit)? = null
    var photoToView = Matrix()
        private set
    private var viewToPhoto = Matrix()
    var inCropMode = false

    var horizontalPadding = 0

    /**
     * The smallest view Y the thumb may reach, stored with half the thumb height already added.
     */
    private var maxHorizonThreshold: Int = 0

    /*
     * Horizon level in photo coordinates, -1 while not set
     */
    var horizonLevel: Float = -1f
        set(value) {
            // The listener hears only real changes, but the view redraws on every assignment.
            val changed = value != field
            field = value
            if (changed) {
                horizonLevelListener?.onHorizonLevelChanged(value, false)
            }
            invalidate()
        }

    interface HorizonLevelListener {
        fun onHorizonLevelChanged(horizonLevel: Float, finished: Boolean)
    }
    var horizonLevelListener: HorizonLevelListener? = null

    private var currentPhoto: Bitmap? = null

    /**
     * Bitmap that should be displayed.
     */
    val photo: Bitmap?
        get() = currentPhoto

    /**
     * The larger of the threshold and the photo top, so the thumb stops at whichever is lower on
     * screen: threshold 52 and photo top 100 give 100.
     */
    private val maxHorizonPosition: Float
        get() = if (maxHorizonThreshold > photoRect.top) {
            maxHorizonThreshold.toFloat()
        } else photoRect.top

    val thumbSize : Int
        get() = thumbDrawable.intrinsicHeight

    val thumbVerticalPosition: Float
        get() {
            return photoYToView(horizonLevel)
        }

    var insets: Insets? = null

    init {
        initialize()
    }

    private fun initialize() {
        fillAreaPaint = Paint().apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.text7)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }

        photoPaint = Paint().apply {
            isAntiAlias = true
        }

        // If the drawable resolves to null, initialization stops here and maxHorizonThreshold
        // stays 0.
        thumbDrawable = ContextCompat.getDrawable(context, R.drawable.image_edit_slider) ?: return
        val maxHorizontalLevel = context.resources.getDimensionPixelSize(R.dimen.dimen_10)
        // For example, a 10px dimension and a 48px thumb give a threshold of 34.
        maxHorizonThreshold = maxHorizontalLevel + thumbDrawable.intrinsicHeight / 2
    }

    private var dragged = false

    /**
     * Compares the screen X against the left inset and against the width minus the right inset;
     * below Android Q this always returns false.
     */
    private fun isTouchInInsets(event: MotionEvent): Boolean {
        val currentInsets = insets ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return event.rawX.roundToInt() <= currentInsets.left || event.rawX.roundToInt() >= width -
                currentInsets.right
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a horizon level there is no thumb to drag
        if (horizonLevel == -1.0f) return false
        if (isTouchInInsets(event)) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                dragged = true
                var resultY: Float = event.y
                val maxHorizontal = maxHorizonPosition
                // Clamps Y into the allowed band: with height 800 and maxHorizontal 100, y=50
                // becomes 100, y=900 becomes 800, and y=400 is kept.
                resultY = when {
                    (event.y <= maxHorizontal) && maxHorizontal != -1.0f -> {
                        maxHorizontal
                    }
                    event.y < 0 -> {
                        0F
                    }
                    event.y >= height -> height.toFloat()
                    else -> event.y
                }
                // Keeps the thumb from rising above the photo even when the threshold is smaller
                // than the photo top.
                if (resultY < photoRect.top) {
                    resultY = photoRect.top
                }

                // X is the view centre; only the mapped Y is used.
                val points = floatArrayOf(
                    width / 2f,
                    resultY
                )

                viewToPhoto.mapPoints(points)

                val tempY = points[1]

                if (tempY != horizonLevel && !isHorizonLevelChanged) {
                    isHorizonLevelChanged = true
                }

                // The setter notifies the listener with finished=false whenever the mapped value
                // differs.
                horizonLevel = tempY
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP -> {
                Logger.log("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", horizonLevel)
                if (dragged) {
                    // The self-assignment does not trigger the listener because the value is
                    // unchanged; it only redraws.
                    horizonLevel = horizonLevel
                    // Reports the final level with finished=true once a drag has happened.
                    horizonLevelListener?.onHorizonLevelChanged(horizonLevel, true)
                }
                return true
            }
        }

        return false
    }

    /**
     * Returns 0 when no photo is set; otherwise it maps the point at the photo's horizontal centre
     * and level photoY through photoToView.
     */
    fun photoYToView(photoY: Float): Float {
        val p = photo ?: return 0F
        val points = floatArrayOf((p.width / 2).toFloat(),
            photoY
        )

        photoToView.mapPoints(points)
        return points[1]
    }

    private fun updateMatrices() {
        Logger.log("PreviewPhotoView", "reconfigure")
        val p = photo
        if (p == null) {
            Logger.log("PreviewPhotoView", "reconfigure: photo NOT set yet")
            return
        }

        // A fresh matrix is filled by the fit call; a 4000x3000 photo takes the landscape branch,
        // while a square one takes the portrait branch.
        photoToView = Matrix()
        if (p.width > p.height) {
            BitmapUtils.fitLandscape(
                p.width,
                p.height,
                Rect(0, 0, width, height),
                photoToView
            )
        } else {
            BitmapUtils.fitPortrait(
                p.width,
                p.height,
                Rect(0, 0, width, height),
                photoToView
            )
        }

        photoRect = RectF(0F, 0F, p.width.toFloat(),
            p.height.toFloat()
        )
        photoToView.mapRect(photoRect)
        // viewToPhoto is assigned before invert fills it, so it ends up holding the inverse.
        val v2p = Matrix()
        viewToPhoto = v2p
        photoToView.invert(v2p)
    }

    fun clearPhoto() {
        currentPhoto = null
    }

    fun setPhoto(bitmap: Bitmap) {
        Logger.log("PreviewPhotoView", "setPhoto: w=%d, h=%d", bitmap.width, bitmap.height)
        // Compares by reference, so passing the same bitmap again does not count as a change.
        val changed = currentPhoto !== bitmap

        currentPhoto = bitmap
        updateMatrices()

        invalidate()

        // Before layout the width is 0; onSizeChanged later invokes previewChanged itself.
        if (changed && width != 0) {
            previewChanged?.invoke()
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0)
        val p = photo ?: return
        canvas.apply {
            save()
            // The bitmap is drawn in photo coordinates; restore returns the canvas to view
            // coordinates for the shade and thumb.
            concat(photoToView)

            drawBitmap(
                p,
                0f,
                0f,
                photoPaint
            )
            restore()
        }

        if (horizonLevel == -1.0f) return

        val thumbYPosition = thumbVerticalPosition.toInt()

        // Shade the area below the horizon
        canvas.drawRect(
            0F,
            thumbYPosition.toFloat(),
            width.toFloat(),
            height.toFloat(),
            fillAreaPaint
        )

        // Show thumb that can be dragged
        val thumbHeight = thumbDrawable.intrinsicHeight
        val thumbWidth = thumbDrawable.intrinsicWidth

        // Centres the thumb on the horizon: width 1080, a 96x48 thumb and Y 400 give the bounds
        // 492, 376, 588, 424.
        val left = (width - thumbWidth) / 2
        val top = thumbYPosition - thumbHeight / 2
        val right = (width + thumbWidth) / 2
        val bottom = thumbYPosition + thumbHeight / 2

        thumbDrawable.setBounds(left, top, right, bottom)
        thumbDrawable.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        Logger.log("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", w, h)
        updateMatrices()
        // Re-sends the current level, even -1, after resizing, because its view position has
        // moved.
        horizonLevelListener?.onHorizonLevelChanged(horizonLevel, false)
        previewChanged?.invoke()
        invalidate()
    }

    fun setColorFilter(lightingColorFilter: LightingColorFilter) {
        // Applies only to the bitmap, because the shade and the thumb use other paints.
        photoPaint.colorFilter = lightingColorFilter
        invalidate()
    }

    fun setMaxHorizonThreshold(threshold: Int) {
        // Uses the same half-thumb offset as initialize; thumbDrawable must already be loaded.
        maxHorizonThreshold = threshold + thumbDrawable.intrinsicHeight / 2
        invalidate()
    }
}
