package yo.skyeraser.activity

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import yo.app.R
import yo.skyeraser.core.DrawingView

/**
 * The user's erasing of the sky in the sky editor: a tap on the sky selects it (await: until the
 * selection's mask is made), then the red marker goes across the photo a quarter down. Points are
 * fractions of the photo at the size the editor works at.
 */
fun eraseSky(view: DrawingView, await: (() -> Boolean) -> Unit) {
    val w = view.photo.width.toFloat()
    val h = view.photo.height.toFloat()
    touch(view, MotionEvent.ACTION_DOWN, w / 2, h / 5)
    touch(view, MotionEvent.ACTION_UP, w / 2, h / 5)
    await { view.hasColorKillMask() }
    view.rootView.findViewById<View>(R.id.penButton).performClick()
    touch(view, MotionEvent.ACTION_DOWN, 0f, h / 4)
    for (i in 1..10) touch(view, MotionEvent.ACTION_MOVE, w * i / 10, h / 4)
    touch(view, MotionEvent.ACTION_UP, w, h / 4)
}

/** A finger on the view at a point of the photo. */
private fun touch(view: DrawingView, action: Int, photoX: Float, photoY: Float) {
    val toView = Matrix().also { view.invertedDrawMatrix.invert(it) }
    val p = floatArrayOf(photoX, photoY).also { toView.mapPoints(it) }
    val e = MotionEvent.obtain(0, 0, action, p[0], p[1], 0)
    view.dispatchTouchEvent(e)
    e.recycle()
}
