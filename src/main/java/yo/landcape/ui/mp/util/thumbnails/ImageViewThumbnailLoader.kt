/*
 * Loads a landscape thumbnail straight into an ImageView. The adapter passed to the inherited
 * loadThumbnail shows the placeholder resource on the view, lets Picasso load into the view with
 * the given callback, and cancels by cancelling Picasso's request for that view.
 */
package yo.landcape.ui.mp.util.thumbnails

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

class ImageViewThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    fun loadInto(placeholderResId: Int, item: LandscapeItem, targetView: ImageView) {
        loadThumbnail(placeholderResId, item, object : ThumbnailLoader {
            override fun setPlaceholderResId(resId: Int) {
                targetView.setImageResource(resId)
            }

            override fun loadInto(request: RequestCreator, callback: Callback) {
                request.into(targetView, callback)
            }

            override fun cancel() {
                picasso.cancelRequest(targetView)
            }
        })
    }
}
