package yo.skyeraser.core

import android.net.Uri
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask
import yo.skyeraser.mp.PhotoState
import yo.skyeraser.mp.util.Logger

/**
 * Finds or creates the LandscapeInfo for this URI, registers it in LandscapeInfoCollection, and
 * fills state once a manifest is present.
 */
class OpenLandscapeTask(private val uri: Uri) : CompositeTask() {
    private var landscape: LandscapeInfo? = null
    val state = PhotoState()

    override fun doInit() {
        Logger.debug("OpenLandscapeTask", "opening $uri ...")
        val landscapeId = uri.toString()
        var landscape = LandscapeInfoCollection.getOrNull(landscapeId)
        if (landscape == null) {
            landscape = LandscapeInfo(landscapeId)
        }
        this.landscape = landscape
        // This is checked before put, so a newly created info is registered once and an existing
        // one is kept.
        val isCached = LandscapeInfoCollection.getOrNull(landscapeId) != null
        if (!isCached) {
            LandscapeInfoCollection.put(landscape)
        }
        state.landscape = landscape

        // Without a manifest, a disk load runs as a child task. updateState runs when it finishes
        // even if it returned nothing, and then ok ends up false.
        if (!landscape.hasManifest) {
            val task = LandscapeManifestDiskLoadTask(landscapeId)
            task.onFinishSignal.once { event: TaskEvent ->
                val result = task.result
                if (result != null) {
                    landscape.setManifest(result)
                }
                updateState()
            }
            add(task)
            return
        }
        updateState()
    }

    private fun updateState() {
        state.ok = true
        val landscape = landscape
        // ok stays true only when both the landscape and its manifest exist.
        if (landscape == null || !landscape.hasManifest) {
            state.ok = false
            return
        }
        state.needsManifest = false
        state.isContentUri = uri.scheme == "content"
    }
}
