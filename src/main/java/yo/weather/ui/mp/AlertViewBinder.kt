/*
 * Binds one alert row from its item view model: the title, an icon tinted by severity, the live
 * marker and the validity text.
 */
package yo.weather.ui.mp

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import rs.core.service.CrashReporter
import rs.lib.mp.color.ColorUtils
import yo.lib.mp.model.ui.AndroidImages
import yo.weather.ui.mp.viewmodel.AlertItemViewModel

object AlertViewBinder {
    fun bind(alertView: View, alertViewModel: AlertItemViewModel) {
        val alert = alertViewModel.alert
        val titleView = alertView.findViewById<TextView>(R.id.title)
        titleView.text = alert.title

        val alertIconKey = alert.iconKeyOrDefault
        val resource = AndroidImages.getOrNull(alertIconKey)
        // Falls back to the generic alert icon when the key has no Android image
        val iconId = if (resource != null) {
            resource
        } else {
            // The missing key is attached to a recorded non-fatal exception before the fallback is
            // used, so the row still gets an icon.
            CrashReporter.setString("iconId", alertIconKey)
            CrashReporter.recordException(IllegalStateException("Android icon not found"))
            AndroidImages["alert_outline"]
        }

        val iconView = alertView.findViewById<ImageView>(R.id.icon_view)
        iconView.setImageResource(iconId)
        val color = ColorUtils.adjust(alertViewModel.severityColor)
        // The severity color tints the icon's background drawable, while the color filter below
        // recolors the icon image itself.
        DrawableCompat.setTint(iconView.background, color)
        iconView.setColorFilter(ColorUtils.adjust(0xffffff))

        val liveView = alertView.findViewById<ImageView>(R.id.live_icon)
        // The live icon is shown only when the view model reports the alert as live, but its tint
        // is set either way.
        liveView.visibility = if (alertViewModel.isLive()) View.VISIBLE else View.GONE
        liveView.setColorFilter(ColorUtils.adjust(alertViewModel.defaultColor))

        val validityView = alertView.findViewById<TextView>(R.id.period_label)
        validityView.visibility = View.VISIBLE
        validityView.text = alertViewModel.validityText
    }
}
