/*
 * Loads landscape thumbnails into views through Picasso. An item with info and a local landscape
 * loads its thumbnail file directly and falls back to building one from the landscape archive in a
 * background task; any other item loads by URL, unless the device is offline and the landscape is
 * remote. Each requested URL is kept in activeTags as a Picasso tag, so loads can be paused,
 * resumed or cancelled together and later evicted from the memory cache. Finished downloads ask
 * for a redraw through disposeTrigger, and archive-built thumbnails fire eventQueue. setSize must
 * run before any load.
 */
package yo.landcape.ui.mp.util.thumbnails

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import rs.core.CoreConfig
import rs.core.event.Event
import rs.core.event.EventListeners
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.net.NetworkState
import rs.core.task.TaskEvent
import rs.core.time.RsTimer
import rs.core.util.ThreadCheck
import rs.lib.AppLog
import rs.lib.collections.CollectionUtil
import rs.lib.RsSystemContext
import rs.lib.mp.pixi.PixiSize
import yo.landcape.ui.mp.DrawableIds
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.os.resources.DimenIds

abstract class LandscapeThumbnailLoader(context: Context) {

    /**
     * Fired through eventQueue once an archive-built thumbnail file exists; index and viewItem are
     * the ones given to loadThumbnail, so the listener can rebind that row.
     */
    class ThumbnailReadyEvent(var index: Int, var viewItem: LandscapeItem)
        : Event()

    /**
     * Keeps the live activeTags list rather than a copy, so on its tick it evicts every tag added
     * up to that moment.
     */
    protected class DisposeTimerListener(private val picasso: Picasso, private val items: List<String>) : ObjectEventListener<RsTimer> {

        override fun onEvent(value: RsTimer) {
            clearCache(picasso, items)
        }
    }

    /**
     * One per URL load, kept in callbacksByUrl; success and failure both ask for a redraw, since
     * the view shows either the image or the placeholder.
     */
    private inner class DownloadCallback internal constructor(private val url: String) : Callback {

        override fun onSuccess() {
            requestRefresh(url)
        }

        override fun onError(e: Exception) {
            AppLog.logFormattedIfEnabled(TAG, "download: onError $url")
            requestRefresh(url)
        }

    }

    /**
     * lateinit: reading it before setSize throws, so every load path needs setSize first.
     */
    lateinit var thumbnailSize: PixiSize
    /**
     * When null, loads with transformEnabled use defaultTransformation.
     */
    var transformation: Transformation? = null
    val eventQueue = FunctionSignal<ThumbnailReadyEvent>()
    /** eventQueue, under the name the organizer listens on. */
    @JvmField
    val onThumbnailReady: FunctionSignal<ThumbnailReadyEvent> = eventQueue
    /**
     * Archive tasks in flight, keyed by the item's thumbnailUrl; while a key is present, a second
     * request for it is dropped.
     */
    private val pendingRequests = ConcurrentHashMap<String, LandscapeThumbnailTask>()
    /**
     * URLs and archive result paths, used both as Picasso tags and as cache keys for eviction.
     */
    private val activeTags = ArrayList<String>()
    val disposeTrigger = UnitSignal()
    /** disposeTrigger, under the name the organizer listens on: loaded thumbnails ask for a redraw. */
    @JvmField
    val onInvalidated: UnitSignal = disposeTrigger
    private val handler: Handler = RsSystemContext.requireInstance().mainHandler
    /**
     * URLs that have already asked for a redraw; a URL is counted once.
     */
    private val pendingUrls = HashSet<String>()
    private val callbacksByUrl = HashMap<String, DownloadCallback>()
    /**
     * One Runnable instance, so every post and removal refers to the same object.
     */
    private val disposeRunnable = Runnable { notifyDisposeEvent() }
    private val defaultTransformation: Transformation
    var placeholderResId = DrawableIds.thumbnailPlaceholder
    /**
     * Set by dispose; after that, download callbacks and archive results do nothing.
     */
    private var disposed: Boolean = false
    var transformEnabled = true
    /** When off, loads neither read nor fill Picasso's memory cache. */
    var useCache = true
    /**
     * While inactive (the list's view is going away) the loads in flight are paused and no redraw
     * is asked for; active again, they resume.
     */
    var isActive = true
        set(value) {
            field = value
            // Every tag requested so far is paused or resumed as a group in Picasso.
            for (tag in activeTags) {
                if (value) picasso.resumeTag(tag) else picasso.pauseTag(tag)
            }
        }

    /** The size thumbnails are cropped to (thumbnailSize). */
    fun setSize(size: PixiSize) {
        thumbnailSize = size
    }

    val picasso: Picasso
        get() = Picasso.get()

    init {
        // Corner radius comes from a dimension resource; the margin is 0 and all four corners are
        // rounded.
        defaultTransformation = RoundedCornersTransformation(
            context.resources.getDimensionPixelSize(DimenIds.thumbnailCornerRadius),
            0,
            RoundedCornersTransformation.CornerType.ALL
        )

        // disposeTimer lives in the companion and is shared by all loaders, so a new loader
        // cancels an eviction scheduled earlier and detaches its listeners before it can fire.
        if (disposeTimer != null) {
            // drop the dispose timer started by an earlier loader
            AppLog.logTagged(TAG, "init: removing dispose timer")
            disposeTimer?.cancel()
            disposeTimer?.tickEvent?.removeAll()
            disposeTimer = null
        }
    }

    /**
     * Cancels requests tag by tag but leaves activeTags intact, so clearCache can still evict the
     * same keys afterwards.
     */
    private fun cancelPendingTags() {
        val n = activeTags.size
        for (i in 0 until n) {
            val tag = activeTags[i]
            picasso.cancelTag(tag)
        }
    }

    /**
     * Ignored once disposed or while inactive; a URL already in pendingUrls adds nothing.
     */
    private fun requestRefresh(url: String) {
        if (disposed) {
            return
        }
        if (!isActive) return
        if (pendingUrls.contains(url)) {
            return
        }
        pendingUrls.add(url)
        // The redraw is posted to the main handler when the set holds exactly two URLs, so
        // disposeTrigger fires on the main thread.
        if (pendingUrls.size == 2) {
            handler.post(disposeRunnable)
        }
    }

    private fun loadUrlThumbnail(url: String, loader: ThumbnailLoader) {
        val callback = DownloadCallback(url)
        callbacksByUrl[url] = callback
        // Cancels the target's previous load first, so a reused view does not receive an older
        // item's image.
        loader.cancel()
        val creator = picasso
            .load(url.replace("assets://", "file:///android_asset/"))
            .tag(url)
            .centerCrop()
            .resize(thumbnailSize.width.roundToInt(), thumbnailSize.height.roundToInt())
        if (transformEnabled) {
            creator.transform(transformation ?: defaultTransformation)
        }
        creator.placeholder(placeholderResId)
        // NO_CACHE skips reading the memory cache and NO_STORE skips writing to it.
        if (!useCache) creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
        loader.loadInto(creator, callback)
    }

    private fun notifyDisposeEvent() {
        disposeTrigger.fire()
    }

    /**
     * Unlike URL loads, this request has no tag and asks for no redraw on success; only a failure
     * acts, by building the thumbnail from the archive.
     */
    private fun loadLocalThumbnail(index: Int, viewItem: LandscapeItem, loader: ThumbnailLoader) {
        loader.setPlaceholderResId(placeholderResId)

        val fallbackCallback = object : Callback {
            override fun onSuccess() {
                // nothing to do
            }

            override fun onError(e: Exception) {
                createThumbnailFromArchive(index, viewItem)
            }
        }

        val creator = picasso.load(viewItem.thumbnailUrl)
            .centerCrop()
            .resize(thumbnailSize.width.roundToInt(), thumbnailSize.height.roundToInt())
        if (transformEnabled) {
            creator.transform(transformation ?: defaultTransformation)
        }
        creator.placeholder(placeholderResId)
        if (!useCache) creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)

        // if local load fails - create thumbnail
        loader.loadInto(creator, fallbackCallback)
    }

    /**
     * Creates thumbnail from landscape archive.
     */
    protected fun createThumbnailFromArchive(index: Int, viewItem: LandscapeItem) {
        AppLog.logTagged(TAG, "createThumbnailFromLandscapeArchive: " + viewItem.landscapeId)
        ThreadCheck.assertMainThread()
        // Stops when the item lacks info or a thumbnail URL; that URL is both the dedup key and
        // the output path.
        val info = viewItem.landscapeInfo ?: return
        val mapString = viewItem.thumbnailUrl ?: return
        if (pendingRequests.containsKey(mapString)) {
            return
        }

        // The source is the local archive as a file URI when localPath is known; otherwise the
        // landscape id is parsed as a URI.
        val mapUri: Uri = info.localPath?.let { Uri.parse("file://$it") } ?: Uri.parse(info.id)
        val task = LandscapeThumbnailTask(
            mapUri,
            thumbnailSize.width.roundToInt(),
            thumbnailSize.height.roundToInt(),
            info,
            mapString.replace("file://", "")
        )
        // The listener is attached before task.start(), so a finish cannot arrive before it is
        // listening.
        task.onFinishSignal.addDynamicListener(EventListeners.fromLambda { _: TaskEvent ->
            pendingRequests.remove(mapString)
            val resultThumbFile = task.resultUrl
            if (resultThumbFile != null) {
                AppLog.logTagged(TAG, "onThumbFileReady: $resultThumbFile")
                if (disposed) {
                    return@fromLambda
                }
                // The produced file becomes a tag as well, so an eviction also drops it from the
                // cache.
                activeTags.add(resultThumbFile)
                eventQueue.fire(ThumbnailReadyEvent(index, viewItem))
            }
        })
        pendingRequests[mapString] = task
        task.start()
    }

    /**
     * Marks disposed first, so late callbacks return early, then drops listeners and cancels
     * loads. activeTags stays filled, so a pending dispose timer can still evict those keys.
     * clearCache does nothing unless a timer is pending.
     */
    fun dispose(cleanCacheNow: Boolean) {
        ThreadCheck.assertMainThread()
        disposed = true
        eventQueue.removeAll()
        disposeTrigger.removeAll()
        cancelPendingTags()
        if (cleanCacheNow) clearCache(picasso, activeTags)
    }

    /** Disposes and keeps the cache (a view's own loader; the cache outlives it). */
    fun dispose() = dispose(false)

    /**
     * Main thread only. The URL is registered as a tag once; when offline with a remote landscape,
     * nothing is loaded and the target is left untouched.
     */
    protected fun loadThumbnail(index: Int, item: LandscapeItem, listener: ThumbnailLoader) {
        ThreadCheck.assertMainThread()
        val url = item.thumbnailUrl ?: return
        if (!activeTags.contains(url)) {
            activeTags.add(url)
        }
        val info = item.landscapeInfo
        val parentLandscapeId = item.landscapeId

        if (info != null && LandscapeInfo.isLocal(parentLandscapeId)) {
            loadLocalThumbnail(index, item, listener)
            return
        }
        // Loads when online, or when the landscape is not remote even if offline.
        if (!NetworkState.isOffline() || !LandscapeInfo.isRemote(parentLandscapeId)) {
            loadUrlThumbnail(url, listener)
        }
    }

    /**
     * A single-tick timer of 10 seconds in debug builds and 10 minutes otherwise; when it ticks,
     * it evicts every tag in activeTags.
     */
    fun startDisposeTimer() {
        AppLog.logTagged(TAG, "startDisposeTimer: ...")
        ThreadCheck.assertMainThread()
        val tickPeriodMs = if (CoreConfig.DEBUG)
            TimeUnit.SECONDS.toMillis(10)
        else
            TimeUnit.MINUTES.toMillis(10)
        // Stored in the companion, so a loader built later cancels it in its init.
        val timer = RsTimer(tickPeriodMs, 1)
        val listener =
            DisposeTimerListener(
                picasso,
                activeTags
            )
        timer.tickEvent.addListener(listener)
        timer.start()
        disposeTimer = timer
    }

    companion object {
        private const val TAG = "LandscapeThumbnailLoader"
        /**
         * Null whenever no eviction is pending.
         */
        private var disposeTimer: RsTimer? = null

        /**
         * Acts only while a timer is pending, clearing it first so a second call does nothing.
         * Each item is invalidated after the same asset-scheme rewrite the loads use, so the keys
         * match.
         */
        private fun clearCache(picasso: Picasso, items: List<String>) {
            AppLog.logTagged(TAG, "clearCache: items " + items.size)
            if (disposeTimer != null) {
                disposeTimer?.stop()
                disposeTimer = null
                if (items.isNotEmpty()) {
                    CollectionUtil.forEachItem(items, object : CollectionUtil.IndexedRunnable() {
                        override fun run() {
                            picasso.invalidate(Uri.parse((item as String).replace("assets://", "file:///android_asset/")))
                        }
                    })
                }
                AppLog.logTagged(TAG, "clearCache: finished")
            }
        }
    }

}
