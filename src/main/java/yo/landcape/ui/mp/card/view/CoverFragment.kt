/*
 * Shows a landscape cover in a header: a thumbnail that Picasso loads into coverTarget, then a
 * higher-resolution cover revealed over it. The CoverViewModel is shared through the parent
 * fragment and drives loading through callbacks that onCreate registers, so onCreate must run
 * before any of them fire. The public onViewCreated(view) must be called before any bitmap
 * arrives, because it binds both lateinit ImageViews. A high-res load first tries Picasso's cache
 * offline and otherwise falls back to LandscapeCoverImageLoader, whose signals come back through
 * setLoading and onCoverLoaded. Both images are scaled with a matrix to cover the header, and
 * onDestroy cancels requests, the job and listeners.
 */
package yo.landcape.ui.mp.card.view

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.p
import rs.core.event.EventListeners
import rs.core.system.DeviceInfo
import rs.core.util.ParamsBundle
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.BundleUtils
import rs.lib.coroutines.CoroutineExceptions
import yo.host.ui.BitmapLoader
import yo.landcape.ui.mp.DimenIds
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.card.CoverViewModel
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.util.LandscapeCoverImageLoader
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.ui.util.EditorWatcher

class CoverFragment : Fragment() {
    /**
     * Subtracted from headerHeight to give the visible height that both image views and both
     * matrices use.
     */
    private var topOffset = 0
    private var headerHeight = 0
    /**
     * When true and the current item is native, images are aligned to their bottom edge instead of
     * being centred vertically.
     */
    private var useNativeAlign = true
    private var coverBitmap: Bitmap? = null
    private lateinit var landscapeCover: ImageView
    private lateinit var landscapeThumbnailCover: ImageView

    private lateinit var viewModel: CoverViewModel

    /**
     * Kept as a field so that cancelRequest receives the same instance that into() got; Picasso
     * holds Targets only weakly, so this reference also keeps it alive.
     */
    private val coverTarget = object : Target {
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            viewModel.setLoading(false)
        }

        // Loading is cleared on success and on failure alike; only a successful load puts a bitmap
        // into the thumbnail view.
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            viewModel.setLoading(false)
            bitmap?.let { applyThumbnailWithTransformation(it) }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    private val coverLoader = LandscapeCoverImageLoader()
    private var loadJob: Job? = null

    /**
     * Listens on coverReady (added in onViewCreated, removed in onDestroy) and resets the view
     * model whenever the event delivers true, which onCoverLoaded sends after a successful reveal.
     */
    private val coverObserver = EventListeners.fromLambda { isCleared: Boolean ->
        if (isCleared) viewModel.reset()
    }

    private fun revealCoverWithBitmap(
        bitmap: Bitmap,
        fade: Boolean,
    ) {
        p(TAG, "revealCoverWithBitmap: $bitmap")
        coverBitmap = bitmap
        applyCoverWithTransformation(bitmap)
        // With fade the cover is handed to EditorWatcher; without it the cover is just made
        // visible.
        if (fade) {
            EditorWatcher(landscapeCover).start()
        } else {
            setVisibleOrGone(landscapeCover, true)
        }
    }

    private fun applyCoverWithTransformation(
        bitmap: Bitmap,
    ) {
        p(TAG, "applyCoverImageWithTransformation")
        landscapeCover.setImageBitmap(bitmap)
        val width = requireActivity().window.decorView.width.toFloat()
        // Picks the larger of the width-fit and height-fit scale so the image covers the whole
        // area. Example: a 1000x1000 bitmap, width 1080 and visible height 600 give scale 1.08
        // against 0.6, so the result is 1.08.
        var scale = width / bitmap.width.toFloat()
        val thumbnailVisibleHeight = (headerHeight - topOffset).toFloat()
        val heightScale = thumbnailVisibleHeight / bitmap.height.toFloat()
        if (heightScale > scale) {
            scale = heightScale
        }
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaleW = bitmap.width * scale
        val scaleH = bitmap.height * scale
        val offsetX = scaleW - width
        val offsetY = scaleH - thumbnailVisibleHeight
        // Continuing the example, the scaled size is 1080x1080, so offsetX is 0 and offsetY is
        // 480; a native item shifts up by 480, which shows the bottom strip, while other items
        // shift by 240, which centres it.
        if (useNativeAlign && LandscapeInfo.isNative(viewModel.currentItem().info)) {
            matrix.postTranslate(-1f * offsetX / 2, -1f * offsetY)
        } else {
            matrix.postTranslate(-1f * offsetX / 2, -1f * offsetY / 2)
        }
        // ImageView applies imageMatrix only when the scale type is MATRIX.
        landscapeCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeCover.imageMatrix = matrix
    }

    private fun applyThumbnailWithTransformation(
        bitmap: Bitmap,
    ) {
        p(TAG, "applyThumbnailBitmapWithTransformation")
        landscapeThumbnailCover.setImageBitmap(bitmap)
        // Same fit-and-align math as the cover, but the width comes from the display metrics
        // rather than the decor view.
        val width = resources.displayMetrics.widthPixels.toFloat()
        var scale = width / bitmap.width.toFloat()
        val thumbnailVisibleHeight = (headerHeight - topOffset).toFloat()
        val heightScale = thumbnailVisibleHeight / bitmap.height.toFloat()
        if (heightScale > scale) {
            scale = heightScale
        }
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        val scaleW = bitmap.width * scale
        val scaleH = bitmap.height * scale
        val offsetX = scaleW - width
        val offsetY = scaleH - thumbnailVisibleHeight
        if (useNativeAlign && LandscapeInfo.isNative(viewModel.currentItem().info)) {
            matrix.postTranslate(-1f * offsetX / 2, -1f * offsetY)
        } else {
            matrix.postTranslate(-1f * offsetX / 2, -1f * offsetY / 2)
        }
        landscapeThumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeThumbnailCover.imageMatrix = matrix
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p("CoverFragment", "onCreate")
        headerHeight = resources.getDimensionPixelSize(DimenIds.header_height)
        // Scoped to the parent fragment, so other children of that parent get the same view model
        // instance.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CoverViewModel::class.java)
        viewModel.setUriResolver { toAssetUri(it) }
        viewModel.setCoverLoadCallback { loadCoverUri(it) }
        viewModel.setLogCallback { openUrl(it) }
        viewModel.setHighResCallback { loadHighResCover(it) }
        viewModel.setLoadCoverCallback { onLoadCoverForItem(it) }
        // The loader reports its busy state and its finished bitmap (null on failure) through
        // these two signals.
        coverLoader.loadingState.subscribe { setLoading(it as Boolean) }
        coverLoader.coverSignal.subscribe { onCoverLoaded(it) }
    }

    private fun loadCoverUri(uri: String) {
        val resolved = uri.replace("assets://", "file:///android_asset/")
        // Cancels any earlier thumbnail request so that it cannot land after this one.
        Picasso.get().cancelRequest(coverTarget)
        viewModel.loading().value = true
        Picasso.get()
            .load(resolved)
            .into(coverTarget)
    }

    private fun setLoading(isLoading: Boolean) {
        viewModel.setLoading(isLoading)
    }

    private fun loadHighResCover(uri: String) {
        // Only one high-res job runs at a time; a new request cancels the previous one.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch(CoroutineExceptions.handler + Dispatchers.Main) {
            val offlineBitmap = loadOfflineBitmap(uri)
            // On a cache hit, the pending thumbnail request is cancelled so it cannot replace the
            // cover's neighbour later, and the cover always fades in.
            if (offlineBitmap != null) {
                viewModel.loading().value = false
                Picasso.get().cancelRequest(coverTarget)
                revealCoverWithBitmap(offlineBitmap, true)
                return@launch
            } else {
                // If the loader is already busy, the result it is producing arrives through
                // coverSignal anyway.
                if (coverLoader.loadingState.value == true) {
                    p(TAG, "loadHighResCover: already loading")
                    return@launch
                }
                coverLoader.loadPhoto(viewModel.currentItem())
            }
        }
    }

    // Loads the cover from Picasso's cache only, off the main thread
    private suspend fun loadOfflineBitmap(uri: String): Bitmap? {
        val resolved = uri.replace("assets://", "file:///android_asset/")
        return withContext(Dispatchers.Default) {
            val bitmap = Picasso.get()
                .load(resolved)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                .let { BitmapLoader.load(it) }
            bitmap
        }
    }

    override fun onDestroy() {
        p(TAG, "onDestroy")
        // Tears down in dependency order: Picasso request, listener, view model, loader, then the
        // job.
        Picasso.get().cancelRequest(coverTarget)
        viewModel.coverReady().removeListener(coverObserver)
        viewModel.clear()
        coverLoader.dispose()
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    fun onViewCreated(view: View) {
        viewModel.coverReady().addListener(coverObserver)

        // Both image views share this one params object, sized to the visible header height.
        val scrollLayoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            headerHeight - topOffset
        )
        landscapeThumbnailCover = view.findViewById(ViewIds.landscape_thumbnail_cover)
        landscapeThumbnailCover.layoutParams = scrollLayoutParams
        landscapeCover = view.findViewById(ViewIds.landscape_cover)
        landscapeCover.layoutParams = landscapeThumbnailCover.layoutParams
        // The cover stays hidden until revealCoverWithBitmap shows it.
        setVisibleOrGone(landscapeCover, false)
        // Clearing the thumbnail makes onCoverLoaded fade the cover in if no thumbnail has arrived
        // by then.
        landscapeThumbnailCover.setImageDrawable(null)
        val arguments = requireArguments()
        val paramsBundle = ParamsBundle(BundleUtils.toMap(arguments))
        // The arguments reach the view model only after the views and the coverReady listener are
        // in place.
        viewModel.setParams(paramsBundle)
    }

    private fun onLoadCoverForItem(item: LandscapeItem) {
        p(TAG, "onLoadCoverForItem: $item")
        // Skips the request while a load is running, so two loader requests never overlap.
        if (coverLoader.loadingState.value == true) {
            p(TAG, "onLoadCoverForItem: already loading")
            return
        }
        coverLoader.loadPhoto(item)
    }

    private fun onCoverLoaded(
        base: Bitmap?,
    ) {
        p(TAG, "on cover loaded ok=${base != null}")
        viewModel.loading().value = false
        // On a null result the flow reports coverReady false and stops, leaving the thumbnail in
        // place.
        val bitmap = base ?: run {
            viewModel.coverReady().value = false
            return
        }
        Picasso.get().cancelRequest(coverTarget)
        // Fades only when the thumbnail view holds no bitmap yet; otherwise the cover simply
        // replaces it.
        revealCoverWithBitmap(bitmap, landscapeThumbnailCover.drawable !is BitmapDrawable)
        viewModel.coverReady().value = true
    }

    companion object {
        private const val TAG = "CoverFragment"

        /**
         * Only the item id is stored, under "item"; onViewCreated passes the whole argument bundle
         * to the view model as a ParamsBundle.
         */
        fun newInstance(item: LandscapeItem): CoverFragment {
            val f = CoverFragment()
            val args = Bundle()
            args.putString("item", item.id)
            f.arguments = args
            return f
        }

        private fun toAssetUri(id: String): String =
            "assets://landscape/cover/${id}.jpg"

        private fun openUrl(url: String) {
            DeviceInfo.openUrl(url)
        }
    }
}
