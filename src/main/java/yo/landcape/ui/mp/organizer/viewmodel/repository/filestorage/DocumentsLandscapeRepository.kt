/*
 * Lists and loads landscapes kept in a storage-access-framework folder picked by category.
 * listFiles2 lists that folder, turns each child into a placeholder item sorted newest first, and
 * keeps the pairs in cachedItems. load then starts one background task per item id. The task finds
 * the id in cachedItems and reads the manifest, either from a folder's landscape.ywlj or through
 * LandscapeInfoReader for a single file. It returns a loaded item and registers the info with
 * LandscapeInfoCollection on the controller thread. listFiles2 must run before load: an id missing
 * from the cache loads nothing and its callback never fires.
 */
package yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import rs.core.App
import rs.core.CoreConfig
import rs.core.Platform
import rs.core.log
import rs.core.task.BaseTask
import rs.core.task.TaskEvent
import rs.core.util.ThreadUtil
import rs.lib.RsSystemContext
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.util.LandscapeInfoReader
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.util.DocumentFileUtil
import yo.lib.util.stream.InputStreamHelper

class DocumentsLandscapeRepository(private val category: String) : FileStorage() {
    private lateinit var categoryDir: String
    private val logTag = "DocumentsLandscapeRepository::$category"
    private var cacheEnabled: Boolean = false
    /**
     * Holds the rows from the last successful listFiles2 call, newest first. loadItemInfo searches
     * only this list.
     */
    private var cachedItems: List<DocumentFileItem> = mutableListOf()
    /**
     * Keyed by item id. An id stays here from load until its task finishes, so repeated load calls
     * for that id in the meantime are ignored and their callbacks never run.
     */
    private val pendingLoads = mutableMapOf<String, DocumentsItemInfoTask>()
    private var debugLabels: Boolean = false

    init {
        log(logTag, "INIT")
        resolveCategoryDir()
    }

    /**
     * "author" maps to MY and "recent" to IMPORTED. Any other category throws, and because init
     * reaches this through resolveCategoryDir, an unknown category fails construction.
     */
    private fun storageDirType(): LandscapeStorage.StorageDirType {
        return when (category) {
            "author" -> LandscapeStorage.StorageDirType.MY
            "recent" -> LandscapeStorage.StorageDirType.IMPORTED
            else -> throw Error("NOT supported $category")
        }
    }

    private fun resolveCategoryDir() {
        categoryDir = storageDirType().value
    }

    companion object {
        /**
         * Deletes the landscape document of the item.
         * @returns true if succeeded.
         */
        fun deleteLandscape(landscapeItem: LandscapeItem): Boolean {
            // info must already be set, or checkNotNull throws; its id holds the document uri
            // string that is parsed here.
            val info = checkNotNull(landscapeItem.info)
            val uri = Uri.parse(info.id)
            val doc = DocumentFile.fromSingleUri(Platform.AppContext.get(), uri)
            if (doc == null) {
                return false
            }
            val yes = doc.delete()
            // The shared landscape repo forgets the id only after the document is really deleted.
            // On failure the repo is left untouched and false is returned.
            if (yes) {
                YoModel.landscapeManager.repo.removeLandscape(landscapeItem.id)
            } else {
                log("landscape deleted yes=$yes, $uri")
            }
            return yes
        }
    }

    override fun exists(landscapeId: String): Boolean {
        val storage = YoStorage.landscapeStorage
        // Until landscape storage is initialized, no id counts as belonging to this category.
        if (!storage.isInitialized()) return false
        return storage.checkDirType(landscapeId, storageDirType())
    }

    override fun delete(landscapeItem: LandscapeItem): Boolean {
        return deleteLandscape(landscapeItem)
    }

    override fun isReady(): Boolean {
        val storage = YoStorage.landscapeStorage
        return storage.isInitialized()
    }

    override fun listFiles2(): List<LandscapeItem> {
        ThreadUtil.checkThread()
        val t = App.nowMs()
        val storage = YoStorage.landscapeStorage
        if (!storage.isInitialized()) {
            return listOf()
        }
        // categoryDir is turned back into a dir type and the folder is created if absent. A null
        // folder yields an empty list and leaves cachedItems as it was.
        val dir = storage.findOrCreateDir(LandscapeStorage.fromString(categoryDir)) ?: return listOf()
        log(logTag, "searching for landscape files in ${dir.uri}")
        val foundFiles = dir.listFiles()
        log(logTag, "loadInfoAndViewItems: getting files finished in ${App.nowMs() - t} ms")
        val items = mutableListOf<DocumentFileItem>()
        for (child in foundFiles) {
            // Each child, file or folder alike, becomes a dimmed grid placeholder whose id is its
            // document uri. Name and info arrive later through load.
            val item = LandscapeItem(category, child.uri.toString())
            item.date = child.lastModified()
            item.gridItem = true
            item.dimmed = true
            items.add(DocumentFileItem(item, child))
        }
        log(logTag, "loadInfoAndViewItems: created items in ${App.nowMs() - t} ms")
        items.sortWith(::compareByDateDesc)
        val items2 = ArrayList<LandscapeItem>(items.size)
        for (item in items) {
            items2.add(item.item)
        }
        // Replacing the cache here determines which ids later load calls can resolve.
        cachedItems = items
        log(logTag, "loadInfoAndViewItems: finished in ${App.nowMs() - t} ms")
        return items2
    }

    override fun load(item: LandscapeItem, callback: (LandscapeItem?) -> Unit) {
        log(logTag, "loadViewItemInfoAsync: ${item.id}")
        val itemId = item.id
        if (pendingLoads.containsKey(itemId)) return
        val task = DocumentsItemInfoTask(item)
        pendingLoads[itemId] = task
        task.onFinishSignal.listen {
            onItemInfoLoaded(item, task, callback, it)
        }
        task.start()
    }

    fun setCacheEnabled(b: Boolean) {
        cacheEnabled = b
    }

    fun setDebugLabels(value: Boolean) {
        debugLabels = value
    }

    /**
     * Reverses the natural order so later dates come first. With o1 dated 100 and o2 dated 200,
     * the result is 1, which places the item dated 200 ahead.
     */
    private fun compareByDateDesc(o1: DocumentFileItem, o2: DocumentFileItem): Int {
        val date1 = o1.item.date
        val date2 = o2.item.date
        return when {
            date1 < date2 -> 1
            date1 == date2 -> 0
            else -> -1
        }
    }

    /**
     * Runs inside the task. Returns null if the id is not cached, the manifest is missing, its
     * stream cannot be opened, or the reader yields nothing.
     */
    private fun loadItemInfo(o: LandscapeItem): LandscapeItem? {
        ThreadUtil.checkThread()
        val item = cachedItems.find { it.item.id == o.id }
        if (item == null) return null
        val docFile: DocumentFile = item.file
        val info: LandscapeInfo
        val context = RsSystemContext.instance.context
        val stream = InputStreamHelper(context)
        if (docFile.isDirectory) {
            val manifestFile = DocumentFileUtil.findChildOrFile(docFile, "landscape.ywlj") ?: return null
            var infoId = docFile.uri.toString()
            val manifestStream = stream.openInputStream2(manifestFile.uri) ?: return null
            val manifest = manifestStream.use { LandscapeManifestIo.loadJson(it) }
            info = LandscapeInfo(infoId)
            info.setManifest(manifest)
            registerInfo(info)
        } else {
            info = LandscapeInfoReader().readInfo(stream, docFile.uri) ?: return null
        }
        registerInfo(info)

        var infoId = docFile.uri.toString()
        val o2 = LandscapeItem(category, infoId)
        o2.info = info
        o2.date = docFile.lastModified()
        // fileUrl points at the local file path that FileLandscapeRepository derives from the
        // info, not at the document uri.
        o2.fileUrl = "file://" + FileLandscapeRepository.getLandscapeFile(info).path()
        val name = docFile.name
        // A trailing ".yla" is dropped, so "Lake.yla" becomes "Lake"; a null document name stays
        // null.
        o2.name = name?.let {
            it.removeSuffix(".yla")
        }
        // Debug builds append tags for auto-masked and no-sky landscapes, and both may appear
        // together.
        if (CoreConfig.debug && info.manifest.defaultView.manifest.wasSkyAutoMasked) {
            o2.name += " (auto)"
        }
        if (CoreConfig.debug && !info.manifest.defaultView.manifest.wantSky) {
            o2.name += " (nosky)"
        }
        o2.loaded = true
        return o2
    }

    private fun onItemInfoLoaded(o: LandscapeItem, c: DocumentsItemInfoTask, callback: (LandscapeItem?) -> Unit, e: TaskEvent) {
        // Removing the id first lets a later load of the same id start a fresh task. When the task
        // produced null, the callback is not invoked.
        pendingLoads.remove(o.id)
        val item2 = c.compute()
        if (item2 == null) return
        callback(item2)
    }

    private fun registerInfo(info: LandscapeInfo) {
        // The collection is updated through App.threadController.post, not on the task's own run.
        App.threadController.post {
            saveInfoToCollection(info)
        }
    }

    /**
     * If info already exists for this id, that object keeps its identity and only takes the new
     * manifest; otherwise the new info is stored.
     */
    private fun saveInfoToCollection(info: LandscapeInfo) {
        val infoId = checkNotNull(info.id)
        val info2 = LandscapeInfoCollection.getOrNull(infoId)
        if (info2 == null) {
            LandscapeInfoCollection.put(info)
        } else {
            info2.setManifest(info.manifest)
        }
    }

    /**
     * doRun does the loading and compute hands the stored result to onItemInfoLoaded. As an inner
     * class, it reads the outer cachedItems.
     */
    private inner class DocumentsItemInfoTask(private val item: LandscapeItem): BaseTask() {
        private var result: LandscapeItem? = null

        override fun doRun() {
            result = loadItemInfo(item)
        }

        override fun compute(): LandscapeItem? = result
    }


    /**
     * Pairs a placeholder with its document so loadItemInfo can reopen the same file or folder.
     */
    private class DocumentFileItem(val item: LandscapeItem, val file: DocumentFile)
}
