/*
 * Lists and loads landscapes stored as plain files or folders in a category directory. For the
 * author category, listFiles2 may first run a file migration and queue an id rewrite for the
 * migrated files. It then lists the directory, skipping dot-names, and builds placeholder items
 * sorted newest first, which it keeps in items. load starts one task per id that finds the id in
 * items and reads landscape.ywlj from a folder or from inside a .yla archive. The task parses the
 * manifest, registers the info on the controller thread, and returns a loaded item. Companion
 * helpers build items and local file paths, and delete landscapes.
 */
package yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage

import rs.core.App
import rs.core.CoreConfig
import rs.core.file.DirectoryPath
import rs.core.file.FileText
import rs.core.file.UrlNameUtils
import rs.core.json.JsonUtil
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.core.task.BaseTask
import rs.core.task.TaskEvent
import rs.core.util.ThreadUtil
import rs.lib.mp.file.ZipUtils
import yo.landcape.ui.mp.LandscapeFileName
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.migration.LandscapeIdReplacer
import yo.lib.mp.PermissionType
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeUtils

class FileLandscapeRepository(private val category: String) : FileStorage() {
    /**
     * When true, loaded items show their label if it is non-empty.
     */
    private var skyMasked: Boolean = false
    private var cacheEnabled: Boolean = false

    private val logTag = "FileLandscapeRepository::$category"

    init {
        log(logTag, "INIT")
    }

    /**
     * Evaluated on every call rather than stored. "author" uses the authored landscapes dir and
     * "recent" a disk storage dir; any other category throws.
     */
    private fun resolveCategoryDir(): DirectoryPath {
        return when (category) {
            "author" -> LandscapeUtils.getAuthoredLandscapesDir()
            "recent" -> {
                DirectoryPath(Disk.getStorageDirPath(4))
            }
            else -> throw IllegalArgumentException("Unexpected category " + category)
        }
    }
    /**
     * Holds the last listing, looked up by loadItemInfo. It is cleared and refilled in place,
     * never replaced.
     */
    private val items: MutableList<FileItem> = mutableListOf()
    /**
     * Keyed by item id from load until the task finishes, so duplicate loads during that time are
     * dropped and their callbacks never run.
     */
    private val pendingLoads = mutableMapOf<String, FileItemInfoTask>()

    override fun exists(landscapeId: String): Boolean {
        val dirPath = resolveCategoryDir().path()
        return landscapeId.startsWith("file://" + dirPath)
    }

    override fun delete(landscapeItem: LandscapeItem): Boolean {
        return deleteLandscape(landscapeItem)
    }

    override fun isReady(): Boolean {
        // && binds tighter than ||, so this means: device info unavailable, or storage permission
        // granted, or (author category and storage access framework available).
        return !DeviceInfo.isAvailable()
                || StorageHolder.permissions.isGranted(PermissionType.STORAGE)
                || category == "author"
                && StorageHolder.isSafAvailable()
    }

    override fun listFiles2(): List<LandscapeItem> {
        val migration = LandscapeMigrationHelper()
        // Migration runs only for the author category. A failed migration is reported, but listing
        // still continues.
        if (migration.hasFilesToMigrate() && category == "author") {
            log(logTag, "loadInfoAndViewItems: performing migration")
            val ok = migration.migrate()
            log(logTag, "loadInfoAndViewItems: finished ok=$ok")
            if (!ok) {
                CrashReporter.report(IllegalStateException("Landscape migration failed"))
            }
            val migratedFiles = migration.getMigratedFiles()
            if (migratedFiles.isNotEmpty()) {
                // migratedFiles maps old ids to new ids. The rewrite is posted to the controller
                // thread and runs after this listing returns.
                App.threadController.post {
                    applyMigration(migratedFiles)
                }
            }
        }
        val items = mutableListOf<FileItem>()
        log(logTag, "searching for landscape files in ${resolveCategoryDir().path()}")
        val fileDir = resolveCategoryDir()
        // A null listing yields an empty list and leaves items unchanged.
        val foundInfoFiles = fileDir.listFiles(null) ?: return listOf()
        for (file in foundInfoFiles) {
            if (file.name().startsWith(".")) continue
            // On an emulator the file uri is the id, elsewhere an id built from the absolute path
            val id = if (DeviceInfo.isEmulator()) {
                file.uri().toString()
            } else LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.path())
            val item = LandscapeItem(category, id)
            item.date = file.lastModified()
            item.gridItem = true
            item.dimmed = true
            items.add(FileItem(item, file))
        }
        items.sortWith(::compareByDateDesc)
        val items2 = ArrayList<LandscapeItem>(items.size)
        for (item in items) {
            items2.add(item.item)
        }
        this.items.clear()
        this.items.addAll(items)
        return items2
    }

    override fun load(item: LandscapeItem, callback: (LandscapeItem?) -> Unit) {
        val itemId = item.id
        if (pendingLoads.containsKey(itemId)) return

        val task = FileItemInfoTask(item)
        pendingLoads[itemId] = task
        task.onFinishSignal.listen {
            onItemInfoLoaded(item, task, callback, it)
        }
        task.start()
    }

    fun setCacheEnabled(b: Boolean) {
        cacheEnabled = b
    }

    private fun compareByDateDesc(o1: FileItem, o2: FileItem): Int {
        val date1 = o1.item.date
        val date2 = o2.item.date
        return when {
            date1 < date2 -> 1
            date1 == date2 -> 0
            else -> -1
        }
    }

    /**
     * Runs inside the task. Returns null when the id is not in items, the manifest text cannot be
     * read, the file is not a .yla, or no manifest results.
     */
    private fun loadItemInfo(o: LandscapeItem): LandscapeItem? {
        ThreadUtil.checkThread()
        var item: FileItem? = null
        for (value in items) {
            if (value.item.id == o.id) {
                item = value
                break
            }
        }
        if (item == null) return null
        val file: DirectoryPath = item.file
        val jsonText: String?
        if (file.isDirectory()) {
            val infoPath = file.path() + "/landscape.ywlj"
            jsonText = FileText.readText(infoPath)
            if (jsonText == null) {
                severe("manifest file load error, path=" + infoPath)
                return null
            }
        } else {
            // The extension is lowercased before comparing, so "Hill.YLA" is accepted and any
            // other extension is rejected.
            val ext = UrlNameUtils.findExtension(file.path())?.lowercase()
            if (ext != "yla".lowercase()) {
                severe("Unexpected landscape file, path=" + file.path())
                return null
            }
            val entry = ZipUtils.openZipEntry(file, "landscape.ywlj")
            jsonText = entry.path
            if (jsonText == null) {
                return null
            }
        }
        // If the JSON cannot be parsed, the manifest stays empty and unsealed, and the hasManifest
        // check below decides whether loading continues.
        val json = JsonUtil.parseObject(jsonText)
        val manifest = LandscapeManifest()
        if (json != null) {
            manifest.readJson(json)
            manifest.seal()
        }
        val logManifest = CoreConfig.debugManifest
        if (logManifest) {
            log(logTag, "manifest loading ok=" + (json != null && !manifest.views.isEmpty()) + " for " + file.uri())
        }
        val info = LandscapeInfo(o.id)
        info.setManifest(manifest)
        if (!info.hasManifest) {
            severe("loadItems: ERROR manifest not loaded " + file.path())
            return null
        } else {
            registerInfo(info)
        }
        val o2 = LandscapeItem(o.category, o.id)
        o2.info = info
        o2.date = file.lastModified()
        // A local fileUrl is set only for the author category on a non-emulator device.
        if (category == "author" && !DeviceInfo.isEmulator()) {
            o2.fileUrl = "file://" + getLandscapeFile(info).path()
        }
        // A trailing ".yla" is dropped, so "Hill.yla" becomes "Hill"; other names are kept whole.
        val label = file.name().run {
            if (endsWith(".yla")) substring(0, length - 4) else this
        }
        o2.name = label
        o2.nameVisible = skyMasked && label.isNotEmpty()
        o2.loaded = true
        return o2
    }

    /**
     * Clears the pending entry whatever the outcome. A null result skips the callback.
     */
    private fun onItemInfoLoaded(o: LandscapeItem, c: FileItemInfoTask, callback: (LandscapeItem?) -> Unit, e: TaskEvent) {
        pendingLoads.remove(o.id)
        val item2 = c.compute()
        if (item2 == null) return
        callback(item2)
    }

    private fun registerInfo(info: LandscapeInfo) {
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
     * doRun fills result and compute returns it to onItemInfoLoaded. As an inner class, it reads
     * the outer items list.
     */
    private inner class FileItemInfoTask(private val item: LandscapeItem): BaseTask() {
        private var result: LandscapeItem? = null

        override fun doRun() {
            result = loadItemInfo(item)
        }

        override fun compute(): LandscapeItem? = result

    }

    /**
     * An id is rewritten only if it is a key of migratedFiles, and it receives that key's value.
     */
    private fun applyMigration(migratedFiles: Map<String, String>) {
        LandscapeIdReplacer().replaceLandscapeIds({ it in migratedFiles }, { migratedFiles.getValue(it) })
    }

    private class FileItem(val item: LandscapeItem, val file: DirectoryPath)

    companion object {
        /**
         * Combines disk storage dir 3 with the name LandscapeFileName gives for this info.
         */
        fun getLandscapeFile(landscapeInfo: LandscapeInfo): DirectoryPath {
            val parentDir = Disk.getStorageDirPath(3)
            val name = LandscapeFileName.fileNameFor(landscapeInfo)
            val result = DirectoryPath(parentDir, name)
            return result
        }

        fun createItemWithPath(category: String, landscapeInfo: LandscapeInfo): LandscapeItem {
            val item = createItem(category, landscapeInfo)
            item.fileUrl = "file://" + getLandscapeFile(landscapeInfo).path()
            return item
        }

        /**
         * The date is taken as now and the name comes from the manifest. In debug, each suffix is
         * added to the bare manifest name, so a landscape that is both auto-masked and no-sky ends
         * up as just "name (nosky)".
         */
        fun createItem(category: String, info: LandscapeInfo): LandscapeItem {
            val id = checkNotNull(info.id)
            val item = LandscapeItem(category, id)
            item.info = info
            item.date = App.nowMs()
            item.name = info.manifest.name
            if (CoreConfig.debug && info.manifest.defaultView.manifest.wasSkyAutoMasked) {
                item.name = info.manifest.name + " (auto)"
            }
            if (CoreConfig.debug && !info.manifest.defaultView.manifest.wantSky) {
                item.name = info.manifest.name + " (nosky)"
            }
            item.isSelected = false
            item.nameVisible = CoreConfig.debug
            return item
        }

        /**
         * Deletes the landscape file of the item.
         * @returns true if succeeded.
         */
        fun deleteLandscape(item: LandscapeItem): Boolean {
            // item.info must carry a localPath, or checkNotNull throws. The id is removed from the
            // shared repo only after deletion succeeds.
            val fullPath = checkNotNull(item.info?.localPath)
            val dir = DirectoryPath(fullPath)
            val yes = dir.delete()
            if (yes) {
                YoModel.landscapeManager.repo.removeLandscape(item.id)
            } else {
                log("landscape deleted yes=$yes, $fullPath")
            }
            return yes
        }

    }

    fun setSkyMasked(value: Boolean) {
        skyMasked = value
    }
}
