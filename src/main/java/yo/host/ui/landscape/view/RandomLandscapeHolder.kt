/*
 * Holds the single random-landscape row. bind takes the first item of a category and shows its
 * selection state, a translated title and subtitle, and an optional badge. It sizes the thumbnail
 * as a square whose side equals the measured height of the background container. A cropped bundled
 * image is shown as the placeholder, then the item's thumbnail is loaded with Picasso off the main
 * thread and swapped in. The placeholder is built once per holder, and each bind cancels the
 * previous load job before starting a new one.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.coroutines.CoroutineExceptions
import yo.host.ui.BitmapLoader
import yo.lib.mp.model.mp.R
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.organizer.view.CategoryViewHolder
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.os.resources.DimenIds
import yo.os.resources.LayoutIds
import kotlin.math.roundToInt

open class RandomLandscapeHolder(itemView: View, private val callback: ItemClickListener) : CategoryViewHolder(itemView) {
    private val resources: Resources get() = context.resources
    private val context: Context = itemView.context
    private val container = itemView.findViewById<View>(ViewIds.properties)
    private val titleText: TextView = itemView.findViewById(LayoutIds.title)
    private val subtitleText: TextView = itemView.findViewById(LayoutIds.subtitle)
    private val newBadge: View = itemView.findViewById(ViewIds.adIcon)
    private val thumbnail: ImageView = itemView.findViewById(LayoutIds.image)
    /**
     * Holds the placeholder that createThumbnail builds on first use; later binds reuse it.
     */
    private var cachedDrawable: Drawable? = null
    /**
     * Holds the load started by the latest bind, so the next bind can cancel it.
     */
    private var loadJob: Job? = null

    override fun getViewType(): Int = 5

    // Square center crop of the bundled image, cached after the first call
    private fun createThumbnail(size: Int): Drawable {
        if (cachedDrawable == null) {
            val image =
                (ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads) as BitmapDrawable).bitmap
            // Example: a 400x300 image with size 150 gives a ratio of 0.5 and a 200x150 bitmap.
            // Since that is wider than 150, it is cropped from x 25 to a 150x150 square.
            val fitRatio = size / image.height.toFloat()
            val scaled =
                Bitmap.createScaledBitmap(image, (image.width * fitRatio).roundToInt(), size, true)
            val bitmap = if (scaled.width > size) {
                Bitmap.createBitmap(scaled, (scaled.width - size) / 2, 0, size, size)
            } else {
                Bitmap.createBitmap(scaled, 0, (scaled.height - size) / 2, size, size)
            }
            scaled.recycle()
            cachedDrawable = BitmapDrawable(resources, bitmap)
        }
        return cachedDrawable ?: throw IllegalStateException("Required value was null.")
    }

    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {
        // Requires a non-empty items list; otherwise this
        // throws.
        val item = categoryViewItem.items[0]

        val backgroundViewContainer = itemView.findViewById<View>(ViewIds.backgroundViewContainer)
        setVisibleOrGone(container, item.isSelected)
        val imageView = itemView.findViewById<View>(ViewIds.imageView)
        imageView.isSelected = item.isSelected

        itemView.findViewById<View>(ViewIds.selectionFrame).isSelected = item.isSelected
        itemView.setOnClickListener {
            callback.onItemClick(layoutPosition, item)
        }

        titleText.text = LocalizedStrings.translate("Random landscape")
        subtitleText.text = LocalizedStrings.translate("New landscape every day")

        newBadge.visibility = if (categoryViewItem.showBadge) View.VISIBLE else View.GONE

        var size = itemView.resources.getDimensionPixelSize(yo.landcape.ui.mp.DimenIds.thumbnailSize)
        // Measuring with 0 specs, which are UNSPECIFIED, gives the container's wanted height. That
        // height becomes the side of the square thumbnail and image view.
        backgroundViewContainer.measure(0, 0)
        size = backgroundViewContainer.measuredHeight
        val params = thumbnail.layoutParams
        params.width = size
        params.height = size
        thumbnail.layoutParams = params

        // The image view gets new FrameLayout params of the same square size.
        imageView.layoutParams = FrameLayout.LayoutParams(size, size)
        val placeholder = createThumbnail(size)
        val radius = resources.getDimensionPixelSize(DimenIds.thumbnailCornerRadius)
        // Cancelling first keeps an earlier item's load from setting its bitmap after this holder
        // has been rebound.
        loadJob?.cancel()
        loadJob = CoroutineScope(CoroutineExceptions.handler + Dispatchers.Main).launch {
            thumbnail.setImageDrawable(placeholder)
            val bitmap = withContext(Dispatchers.Default) {
                // The request rounds only the left corners, with zero margin, and center-crops to
                // the square size.
                val requestCreator = Picasso.get().load(item.thumbnailUrl)
                    .transform(RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.LEFT))
                    .centerCrop()
                    .resize(size, size)
                BitmapLoader.load(requestCreator)
            }
            // A null result leaves the placeholder in place.
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap)
            }
        }
    }
}
