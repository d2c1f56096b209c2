package yo.landcape.ui.mp.card

import androidx.lifecycle.ViewModel
import rs.core.event.Observable
import rs.core.util.ParamsBundle
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.util.LandscapeCoverImageLoader
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The cover of a landscape card (CoverFragment is its view): which landscape (its id in the
 * params' "item"), whether a cover is loading and whether one is shown. The fragment hands in how
 * each kind of cover is loaded: a native landscape shows its bundled cover image (uri from the
 * resolver) at once, then its full cover from the server; any other landscape has its cover read
 * by the cover loader (downloaded or taken from its file).
 */
class CoverViewModel : ViewModel() {
    val loading = Observable(false)
    private val coverReady = Observable(false)

    /** Whether a cover is shown (the card's name for coverReady). */
    val loaded: Observable<Boolean> get() = coverReady

    /** The cover's title: the landscape's own title once the card's landscape is set; null leaves the card's title. */
    val title = Observable<String?>(null)

    /** The placeholder over the cover shows while the cover loads. */
    val isPlaceholderVisible: Observable<Boolean> get() = loading

    /** The footer under the cover shows once a cover is shown. */
    val isFooterVisible: Observable<Boolean> get() = coverReady
    private var item: LandscapeItem? = null
    private var uriResolver: ((String) -> String)? = null
    private var coverLoadCallback: ((String) -> Unit)? = null
    private var logCallback: ((String) -> Unit)? = null
    private var highResCallback: ((String) -> Unit)? = null
    private var loadCoverCallback: ((LandscapeItem) -> Unit)? = null

    fun loading(): Observable<Boolean> = loading

    fun coverReady(): Observable<Boolean> = coverReady

    fun setLoading(value: Boolean) {
        loading.value = value
    }

    fun currentItem(): LandscapeItem = checkNotNull(item) { "no landscape item, setParams first" }

    fun setUriResolver(resolver: (String) -> String) {
        uriResolver = resolver
    }

    fun setCoverLoadCallback(callback: (String) -> Unit) {
        coverLoadCallback = callback
    }

    /** Opens a link of the cover (the fragment opens it in the browser); nothing here fires it yet. */
    fun setLogCallback(callback: (String) -> Unit) {
        logCallback = callback
    }

    fun setHighResCallback(callback: (String) -> Unit) {
        highResCallback = callback
    }

    fun setLoadCoverCallback(callback: (LandscapeItem) -> Unit) {
        loadCoverCallback = callback
    }

    /** The landscape (params "item" = its id) and the start of its cover load. */
    fun setParams(params: ParamsBundle) {
        val id = params.requireString("item")
        val item = LandscapeItem("cover", id)
        item.landscapeInfo = LandscapeInfoCollection.getOrNull(id)
        this.item = item
        load()
    }

    /** The card's landscape changed (its info may have come with the manifest): its cover loads again. */
    fun setLandscape(item: LandscapeItem) {
        this.item = item
        if (item.hasCustomTitle) title.value = item.customTitle
        load()
    }

    /**
     * The info of the landscape shown, once its manifest has loaded: the title is the landscape's
     * name from it. A manifest that loads before the header gives the cover its landscape has none
     * to update (setLandscape brings the info).
     */
    fun updateLandscapeInfo(info: LandscapeInfo) {
        item?.landscapeInfo = info
        item?.customTitle?.let { title.value = it }
    }

    /** Starts the cover load of the current landscape. */
    fun load() {
        val item = currentItem()
        val id = item.landscapeId
        if (LandscapeInfo.isNative(id)) {
            uriResolver?.let { resolve -> coverLoadCallback?.invoke(resolve(id)) }
            highResCallback?.invoke(LandscapeCoverImageLoader.getNativeCoverUri(item))
        } else {
            loadCoverCallback?.invoke(item)
        }
    }

    /** The shown cover ends the load. */
    fun reset() {
        loading.value = false
    }

    fun clear() {
        loading.dispose()
        coverReady.dispose()
        uriResolver = null
        coverLoadCallback = null
        logCallback = null
        highResCallback = null
        loadCoverCallback = null
    }

    override fun onCleared() {
        clear()
    }
}
