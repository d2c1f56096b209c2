/*
 * Small View helpers: loading a drawable or the layout inflater from the view's context, checking
 * and setting visibility, running a task once after the next layout pass, and copying a
 * ViewGroup's children into a list. Two members get explicit JVM names because they would
 * otherwise compile to the same static signature as a neighbouring function.
 */
@file:JvmName("ViewExtensionsKt")

package rs.lib.android.extensions.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun View.loadDrawable(@DrawableRes drawableRes: Int) =
    ContextCompat.getDrawable(this.context, drawableRes)

fun View.getLayoutInflater(): LayoutInflater {
    // The cast is unchecked, so a null or different service object throws here rather than
    // returning null.
    val layoutInflaterSystemService = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
    return layoutInflaterSystemService as LayoutInflater
}

val View.layoutInflater: LayoutInflater
    /**
     * Without this name the getter would compile to the same static getLayoutInflater(View) as the
     * function above.
     */
    @JvmName("layoutInflaterOf") get() = getLayoutInflater()

fun View.isVisible(): Boolean {
    return this.visibility == View.VISIBLE
}

fun View.doOnGlobalLayout(task: () -> Unit) {
    this.viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before running the task, so the task runs on the first
            // global layout after registration only, not on every later pass.
            this@doOnGlobalLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            task.invoke()
        }
    })
}

fun View.setVisibleOrGone(value: Boolean) {
    this.visibility = if (value) View.VISIBLE else View.GONE
}

/** The same, called with the view as its first argument. */
@JvmName("setVisibleOrGoneOn")
fun setVisibleOrGone(view: View, value: Boolean) = view.setVisibleOrGone(value)

/**
 * Unlike setVisibleOrGone, a hidden view keeps its space in the layout.
 */
fun View.setVisibleOrInvisible(value: Boolean) {
    this.visibility = if (value) View.VISIBLE else View.INVISIBLE
}

/**
 * The list is built fresh on each call, so later adds or removes in the group do not change it.
 */
object ViewGroupUtils {
    /** The group's children, in order, in a list of their own. */
    @JvmStatic
    fun childList(group: ViewGroup): MutableList<View> = MutableList(group.childCount) { group.getChildAt(it) }
}
