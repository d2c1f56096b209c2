package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import rs.core.event.FunctionSignal

/**
 * Lies over the map. A touch the handler claims on its way down (a failed tile) is kept from the
 * map, and its release is reported through touchEvent.
 */
class MapTouchInterceptView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    var touchHandler: ((MotionEvent) -> Boolean)? = null
    val touchEvent = FunctionSignal<MotionEvent>()
    private var intercepting = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            intercepting = touchHandler?.invoke(ev) == true
        }
        return intercepting
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!intercepting) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP -> {
                intercepting = false
                touchEvent.fire(ev)
            }
            MotionEvent.ACTION_CANCEL -> intercepting = false
        }
        return true
    }
}
