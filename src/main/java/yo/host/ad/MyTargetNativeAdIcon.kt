/*
 * Turns myTarget ImageData into an Android drawable, and a null image or a null bitmap gives null
 * instead of a drawable.
 */
package yo.host.ad

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import rs.lib.ad.NativeAd2

class MyTargetNativeAdIcon(private val context: Context, private val imageData: com.my.target.common.models.ImageData?): NativeAd2.NativeAdIcon {
    override fun getDrawable(): Drawable? {
        val image = imageData?.bitmap ?: return null
        return BitmapDrawable(context.resources, image)
    }

}
