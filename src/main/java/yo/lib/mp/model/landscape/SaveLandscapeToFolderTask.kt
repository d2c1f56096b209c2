package yo.lib.mp.model.landscape

import rs.core.task.CompositeTask

/**
 * Writes the landscape's manifest as it stands when the task starts (the editor's changes of
 * horizon, sky edge and view) into the landscape's folder in the repository.
 */
class SaveLandscapeToFolderTask(private val repository: LandscapeDiskRepository, val landscapeId: String) : CompositeTask() {
    init {
        name = "SaveLandscapeToFolderTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        super.doInit()
        val manifest = LandscapeInfoCollection.get(landscapeId).manifest
        add(repository.saveFile(landscapeId, LandscapeManifestDiskLoadTask.MANIFEST_FILE, manifest.serializeToString()))
    }
}
