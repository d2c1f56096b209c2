/*
 * Tints a progress bar with a color resource by putting one SRC_IN filter on both its
 * indeterminate and progress drawables, so either mode shows the color.
 */
package rs.lib.android.extensions.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun ProgressBar.tintProgressBar(@ColorRes color: Int) {
    val c = ContextCompat.getColor(context, color)
    // SRC_IN keeps each drawable's shape and alpha but replaces its colors with the single
    // resolved color.
    val filter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN)
    this.indeterminateDrawable.colorFilter = filter
    this.progressDrawable.colorFilter = filter
}
