/*
 * Keeps system back-swipe gestures from starting along the top half of this layout's left and
 * right edges, so touches there reach its child views. The exclusion rectangles are recomputed
 * after every layout from the current size.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import rs.core.android.dpToPx

class TouchInterceptor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val gestureExclusionRects: MutableList<Rect> = mutableListOf()

    private fun updateGestureExclusion() {
        // System gesture exclusion only exists from Android 10, so earlier versions skip it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }

        gestureExclusionRects.clear()
        // Each strip is 20 dp wide, starting at the top and reaching half of the current height.
        val edgeFlex = dpToPx(20)
        val renExclusionRect = Rect(0, 0, edgeFlex, height / 2)
        val renExclusionRect2 = Rect(width - edgeFlex, 0, width, height / 2)

        gestureExclusionRects.add(renExclusionRect)
        gestureExclusionRects.add(renExclusionRect2)

        this.systemGestureExclusionRects = (gestureExclusionRects);

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateGestureExclusion()
    }

}
