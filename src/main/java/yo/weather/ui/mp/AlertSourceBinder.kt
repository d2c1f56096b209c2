/*
 * Fills the source bar of the alert screen from an optional provider. The bar is always shown,
 * while the logo, name and link are each shown only when the provider supplies that piece. A null
 * provider hides all three but leaves the bar visible.
 */
package yo.weather.ui.mp

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import rs.core.locale.LocalizedStrings
import rs.core.util.LinkFormatter
import rs.lib.android.extensions.view.loadDrawable
import yo.core.weather.alert.WeatherAlertSet
import yo.lib.mp.model.ui.AndroidImages

object AlertSourceBinder {
    fun bind(activity: Activity, source: WeatherAlertSet.AlertProvider?) {
        val sourceId = source?.id
        val sourceBar = activity.findViewById<View>(R.id.source_bar)
        sourceBar.visibility = View.VISIBLE

        val sourceLabelView = activity.findViewById<TextView>(R.id.source_label)
        sourceLabelView.text = LocalizedStrings.translate("Source")
        // The label text is translated and set, but the view stays hidden.
        sourceLabelView.visibility = View.GONE

        // Logo image for the providers that have one
        val logoName = when (sourceId) {
            "gidromet" -> "gidromet_logo"
            "meteo-france" -> "meteo_france_logo"
            "dwd" -> "dwd_logo"
            "inmet" -> "inmet_logo"
            else -> null
        }

        val logoView = activity.findViewById<ImageView>(R.id.source_logo)
        logoView.visibility = if (logoName != null) View.VISIBLE else View.GONE
        if (logoName != null) {
            // Only the four provider ids listed in the when above reach this point; any other id,
            // or a null provider, leaves the logo hidden.
            val logoDrawable = logoView.loadDrawable(AndroidImages[logoName])
            logoView.setImageDrawable(logoDrawable)
        }

        val nameView = activity.findViewById<TextView>(R.id.source_name)
        nameView.visibility = if (source?.name != null) View.VISIBLE else View.GONE
        nameView.text = source?.name
        // Visibility still follows the provider's name, so this fixed text shows only when the
        // provider with this id also has a non-null name.
        if (sourceId == "gidromet") {
            nameView.text = "По сведению Гидрометцентра России"
        }

        val urlView = activity.findViewById<TextView>(R.id.source_link)
        urlView.visibility = if (source?.url == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        source?.url?.let { text ->
            urlView.text = LinkFormatter.format(text)
        }
    }
}
