/*
 * Loads a landscape thumbnail as a Bitmap rather than into a view, and publishes it through
 * bitmapEvent, which is also exposed as onBitmapReady. loadThumb passes the inherited
 * loadThumbnail an adapter whose loadInto attaches a Picasso Target. When Picasso fails, the
 * loader publishes null and asks the base class to build a thumbnail from the landscape archive.
 * Once a ThumbnailReadyEvent arrives, it loads again through a BitmapLoadTarget. The current
 * Target is kept in a field while the load runs.
 */
package yo.landcape.ui.mp.util.thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.core.event.EventListeners
import rs.lib.AppLog
import rs.lib.event.ValueEvent
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfo

class BitmapThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    /**
     * Holds the Target strongly, because Picasso keeps only a weak reference to a Target; without
     * this field the Target could be collected before its callback arrives.
     */
    private var target: Target? = null
    @JvmField
    val bitmapEvent = ValueEvent(null as Bitmap?)
    /** bitmapEvent, under the name the organizer listens on. */
    @JvmField
    val onBitmapReady: ValueEvent = bitmapEvent

    private fun requestThumbnail(item: LandscapeItem) {
        loadThumbnail(0, item, object : ThumbnailLoader {
            override fun setPlaceholderResId(resId: Int) {}
            override fun loadInto(request: RequestCreator, callback: Callback) {
                val target = BitmapLoadTarget(this@BitmapThumbnailLoader)
                request.into(target)
                setTarget(target)
            }

            override fun cancel() {}
        })
    }

    /**
     * Loads the thumbnail into an internal [Target] instead of an ImageView;
     * the loaded bitmap is published through [bitmapEvent].
     *
     * @param item item to load
     */
    fun loadThumb(item: LandscapeItem) {
        AppLog.logTagged("BitmapThumbnailLoader", "loading thumb for ${item.title}")
        // Placeholder 0 and the no-op setPlaceholderResId and cancel are used because there is no
        // view to update or cancel against.
        loadThumbnail(0, item, object : ThumbnailLoader {
            override fun setPlaceholderResId(resId: Int) {}
            override fun loadInto(request: RequestCreator, callback: Callback) {
                attachTarget(request, item)
            }

            override fun cancel() {}
        })
    }

    /** The same as loadThumb. */
    fun load(item: LandscapeItem) = loadThumb(item)

    private fun attachTarget(creator: RequestCreator, item: LandscapeItem) {
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
                bitmapEvent.value = bitmap
            }
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                createThumbFromArchive(item)
            }
        }
        this.target = target
        creator.into(target)
    }

    private fun createThumbFromArchive(item: LandscapeItem) {
        bitmapEvent.value = null
        val info = item.landscapeInfo ?: return

        val id = checkNotNull(info.id)
        // Only local landscapes and content-URL landscapes have an archive to read; for any other
        // id, null stays published and nothing more happens.
        if (!LandscapeInfo.isLocal(id) && !LandscapeInfo.isContentUrl(id)) return
        // The retry goes through requestThumbnail, whose BitmapLoadTarget ignores failures, so a
        // second failure does not start another archive build.
        eventQueue.addDynamicListener(EventListeners.fromLambda { _: ThumbnailReadyEvent ->
            AppLog.logTagged("BitmapThumbnailLoader", "onThumbnailReady")
            requestThumbnail(item)
        })
        AppLog.logTagged("BitmapThumbnailLoader", "onBitmapLoadFailed: creating thumb from landscape archive ...")
        createThumbnailFromArchive(0, item)
    }

    fun setTarget(target: Target?) {
        this.target = target
    }

    fun disposeEvent() {
        bitmapEvent.removeAll()
    }

    init {
        transformEnabled = false
    }
}
