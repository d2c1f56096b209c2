package yo.lib.mp.model.landscape

import rs.core.task.Task2

/**
 * Where the user's own landscapes are stored: app files or a folder the user granted (SAF).
 */
abstract class LandscapeDiskRepository(val name: String) {
    abstract fun acquireNewId(): AcquireNewLandscapeIdTask

    abstract fun deleteLandscape(landscapeId: String): Task2

    abstract fun saveFile(id: String, fileName: String, text: String): Task2

    abstract fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2
}
