/*
 * Publishes a launcher shortcut that opens RadarActivity for the currently selected location, and
 * only when radar is available there. showRadarShortcut resolves the selected location id and
 * checks availability. pinRadarShortcut then builds the label, icon and intent from that location
 * and pushes the shortcut.
 */
package yo.host

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import rs.core.Platform
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.ui.AndroidImages
import yo.radar.RadarActivity
import yo.radar.RadarFragment

class RadarShortcut {

    private fun pinRadarShortcut(loci: LocationInfo) {
        val context = Platform.getContext()
        val label = YoRadar.findRadarLabel(loci)
        val iconId = YoRadar.findRadarIconId(loci)
        val icon = AndroidImages.get(iconId)
        val intent = Intent(context, RadarActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.putExtras(RadarFragment.createIntentExtras())
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing RadarActivity and closes the activities
        // stacked above it.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP

        // Because the id is fixed as "radar", each push replaces the earlier radar shortcut
        // instead of adding another.
        val shortcutInfo = ShortcutInfoCompat.Builder(context, "radar")
            .setShortLabel(label)
            .setIcon(IconCompat.createWithResource(context, icon))
            .setIntent(intent)
            .build()

        // If publishing throws IllegalStateException, the shortcut is simply missing. The caller
        // gets no signal.
        try {
            @Suppress("UnstableApiUsage")
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfo)
        } catch (e: IllegalStateException) {
            // Publishing failures are ignored
        }
    }

    fun showRadarShortcut() {
        // The selected id is resolved first, so the availability check uses the location that id
        // currently stands for.
        val loci = LocationInfos.get(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
        if (YoRadar.isRadarAvailable(loci)) {
            pinRadarShortcut(loci)
        }
    }
}
