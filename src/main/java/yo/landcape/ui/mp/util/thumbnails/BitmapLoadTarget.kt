/*
 * Picasso Target that hands a loaded bitmap to its BitmapThumbnailLoader by setting bitmapEvent.
 * Failures and the placeholder stage are ignored, so nothing is published when a load fails.
 */
package yo.landcape.ui.mp.util.thumbnails

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BitmapLoadTarget(private val loader: BitmapThumbnailLoader) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
        loader.bitmapEvent.value = bitmap
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
