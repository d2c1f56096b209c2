/*
 * Applies an icon to a RemoteViews image view. It tints the view and sets its alpha according to
 * the icon set, and it may swap the drawable id for a variant made for that set before assigning
 * the resource.
 */
package yo.lib.widget

import android.widget.RemoteViews
import yo.lib.widget.utils.RemoteViewHelper
import yo.os.resources.DrawableIds

object WidgetIcons {
    val defaultIconId = DrawableIds.defaultIcon

    fun applyIcon(remoteViews: RemoteViews, viewId: Int, iconSetId: String, iconResId: Int) {
        // A local copy, so the swaps below can reassign the id.
        var iconResId = iconResId
        // Some icons are swapped for variants that suit the selected icon set.
        if ("shape" == iconSetId) {
            // -0x1 is 0xFFFFFFFF, which is opaque white; the other branches pass 0xffffff, whose
            // alpha byte is zero.
            RemoteViewHelper.setColorFilter(remoteViews, viewId, -0x1)
            if (iconResId == DrawableIds.shapeReplacedIcon) {
                iconResId = DrawableIds.shapeReplacementIcon
            }
            // 204 of 255 is 80% opacity, so shape icons are drawn slightly translucent.
            RemoteViewHelper.setImageAlpha(remoteViews, viewId, 204)
        } else if (iconSetId == "colorBright") {
            RemoteViewHelper.setColorFilter(remoteViews, viewId, 0xffffff)
            if (iconResId == DrawableIds.brightReplacedIcon1) iconResId = DrawableIds.brightReplacementIcon1
            if (iconResId == DrawableIds.brightReplacedIcon2) iconResId = DrawableIds.brightReplacementIcon2
            if (iconResId == DrawableIds.brightReplacedIcon3) iconResId = DrawableIds.brightReplacementIcon3
            if (iconResId == DrawableIds.brightReplacedIcon4) iconResId = DrawableIds.brightReplacementIcon4
            if (iconResId == DrawableIds.brightReplacedIcon5) iconResId = DrawableIds.brightReplacementIcon5
            if (iconResId == DrawableIds.brightReplacedIcon6) iconResId = DrawableIds.brightReplacementIcon6
            // The range check runs after the first six single swaps and before the last two. An id
            // produced by an earlier swap that falls inside the range is therefore replaced again.
            if (iconResId >= DrawableIds.brightReplacedRangeFirst && iconResId <= DrawableIds.brightReplacedRangeLast) iconResId =
                DrawableIds.brightRangeReplacementIcon
            if (iconResId == DrawableIds.brightReplacedIcon7) iconResId = DrawableIds.brightReplacementIcon7
            if (iconResId == DrawableIds.brightReplacedIcon8) iconResId = DrawableIds.brightReplacementIcon8
            RemoteViewHelper.setImageAlpha(remoteViews, viewId, 255)
        } else {
            RemoteViewHelper.setColorFilter(remoteViews, viewId, 0xffffff)
            RemoteViewHelper.setImageAlpha(remoteViews, viewId, 255)
        }
        // The resource is set last, after the filter and alpha, using the possibly substituted id.
        remoteViews.setImageViewResource(viewId, iconResId)
    }
}
