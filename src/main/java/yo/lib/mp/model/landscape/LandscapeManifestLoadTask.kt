/*
 * Loads a manifest through a single child task chosen in doInit: a JSON request for remote ids,
 * otherwise a disk read. The result is merged into the shared LandscapeInfoCollection from that
 * child's finish callback. apply looks up or creates the info, sets the manifest, marks the
 * manifest delta and only then calls info.apply().
 */
package yo.lib.mp.model.landscape

import rs.core.RsError
import rs.core.json.JsonRequestTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

/**
 * Loads the manifest of a landscape into its info in LandscapeInfoCollection (made there when
 * missing): from the landscape server for a remote landscape, else from this device.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {
    override fun doInit() {
        super.doInit()
        if (LandscapeInfo.isRemote(landscapeId)) {
            // Both a full landscape URL and a bare short id reduce to the same short id, so they
            // fetch the same file.
            val url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.parseShortId(landscapeId), LandscapeManifestDiskLoadTask.MANIFEST_FILE)
            val task = JsonRequestTask(url)
            task.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val json = task.jsonObject
                    // A failed request, or a body that is not a JSON object, leaves the collection
                    // untouched and raises no error here.
                    if (task.isSuccess && json != null) apply(LandscapeManifest().also { it.readJson(json) })
                }
            }
            add(task, false, "successive")
            // Without this return the disk branch would add a second child task.
            return
        }
        val task = LandscapeManifestDiskLoadTask(landscapeId)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val manifest = task.result
                if (manifest == null) {
                    // Only a successful read that found no manifest becomes an error; a read that
                    // itself failed raises no second error here.
                    if (task.isSuccess) errorFinish(RsError("error", "no manifest, id=$landscapeId"))
                    return
                }
                apply(manifest)
            }
        }
        add(task, false, "successive")
    }

    private fun apply(manifest: LandscapeManifest) {
        // The info is created and put into the collection only when no info with this id exists
        // yet.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        info.setManifest(manifest)
        info.requestDelta().manifest = true
        info.apply()
    }
}
