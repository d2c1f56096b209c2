package yo.lib.mp.gl.landscape.parts

import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.SpriteTreeDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

/**
 * A part whose display objects are a page of a sprite tree book: one page per season, downloaded
 * with the landscape (preload) at the given texture quality. The page of the current season is put
 * into the part's container on attach, so the parts under the book find their display objects by
 * name in it; a day change that brings another season turns the page.
 */
open class SpriteTreeSeasonBook(name: String?) : LandscapePart(name) {
    private var quality = 2
    private val trees = HashMap<String, SpriteTree>()
    private var page: DisplayObjectContainer? = null
    private var pageId: String? = null
    private var layoutInvalid = false
    var spotId: String? = null

    val isLoaded: Boolean
        get() = page != null

    /**
     * Makes the book the scene of a landscape built into the app, its pages at texture quality.
     */
    fun setNativeLandscape(landscape: Landscape, quality: Int) {
        this.landscape = landscape
        this.quality = quality
    }

    override fun createPreloadTask(): Task2 = createPageTask(seasonPageId()) {}

    override fun doAttach() {
        updateSeasonState()
    }

    override fun doDetach() {
        removePage()
    }

    override fun onDispose() {
        for (tree in trees.values) tree.dispose()
        trees.clear()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.dayChanged) updateSeasonState()
    }

    override fun doLayout() {
        validateLayout()
    }

    override fun hasScene(): Boolean = isLoaded

    /**
     * Shows the page of the current season, loading it first when it is not loaded yet; the parts
     * under the book leave the old page and attach to the new one.
     */
    protected open fun updateSeasonState() {
        val id = seasonPageId()
        if (id == pageId) return
        val tree = trees[id]
        if (tree == null) {
            val task = createPageTask(id) { if (isAttached) updateSeasonState() }
            landscape.addTask(task)
            task.start()
            return
        }
        for (child in children) child.detach()
        removePage()
        val page = tree.getRoot() ?: return
        this.page = page
        pageId = id
        super.getContainer().addChild(page)
        doLoad()
        invalidateLayout()
        if (isAttached) for (child in children) child.attach()
    }

    /**
     * Shows or hides the page's "stub" child, the stand-in drawn where parts are left out.
     */
    fun setStubVisible(value: Boolean) {
        page?.getChildByNameOrNull("stub")?.isVisible = value
    }

    fun invalidateLayout() {
        layoutInvalid = true
        if (isAttached) validateLayout()
    }

    fun validateLayout() {
        if (!layoutInvalid || !isLoaded) return
        layoutInvalid = false
        if (spotId != null) doSpotLayout()
    }

    override fun findSpriteTree(): SpriteTree? = pageId?.let { trees[it] }

    /**
     * The page, while one is shown: the parts under the book find their display objects in it.
     */
    override fun getContainer(): DisplayObjectContainer = page ?: super.getContainer()

    /**
     * Runs once the page's display objects are in the container.
     */
    protected open fun doLoad() {}

    /**
     * Runs before the page leaves the container.
     */
    protected open fun doUnload() {}

    /**
     * Places the part at its spot of the view when it has one.
     */
    protected open fun doSpotLayout() {}

    private fun seasonPageId(): String = context.momentEvent.getSeasonId() ?: "summer"

    private fun createPageTask(id: String, then: () -> Unit): SpriteTreeDownloadTask {
        val landscape = landscape
        val dirPath = pagesDirPath()
        val task = SpriteTreeDownloadTask(landscape, id, quality, AppdataServer.getServerUrl(dirPath), dirPath)
        task.onFinishCallbackFun = {
            if (task.isSuccess) {
                trees[id] = task.getSpriteTree()
                then()
            }
        }
        return task
    }

    /**
     * The folder of the book's pages: the landscape's own folder unless a part names another.
     */
    protected open fun pagesDirPath(): String = path?.let { landscape.dirUrl + "/" + it } ?: landscape.dirUrl

    /** The book's pages' subfolder in the landscape's folder; null keeps them in the folder itself. */
    var path: String? = null

    private fun removePage() {
        val page = page ?: return
        doUnload()
        this.page = null
        pageId = null
        page.parent?.removeChild(page)
    }
}
