/*
 * Stores landscape files in a Storage Access Framework tree, where a landscape id is the document
 * URL string of that landscape's folder. Both write helpers look up the folder and write the
 * payload into a new document. When the target already exists, that document gets a "new_" prefix
 * and is swapped in through replaceOldFile only after a complete write, so a failed write leaves
 * the existing file untouched. The saveFile and deleteLandscape overrides wrap this work in
 * CoroutineTask objects run on App.dispatcher, and an RsError from a write ends the task through
 * errorFinish.
 */
package yo.lib.mp.model.landscape.saf

import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import rs.core.App
import rs.core.Platform
import rs.core.RsError
import rs.core.p
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.util.DocumentFileUtil

class LandscapeSafRepository : LandscapeDiskRepository(TAG) {
  /**
   * Renames the old file to a locally unique name, gives the new file the old name and deletes the old file.
   */
  private fun replaceOldFile(oldFile: DocumentFile, newFile: DocumentFile, name: String): RsError? {
    var e: RsError? = null
    // Renaming the old file first frees the target name for the new one; the unique id keeps the
    // temporary "old_" name from colliding with another file in the folder.
    if (!oldFile.renameTo("old_" + App.uniqueId() + "_" + name)) {
      e = RsError("error", IOException("Renaming old file"))
      return e
    } else if (!newFile.renameTo(name)) {
      // Rolls back the first rename so the previous content keeps its name; the rollback's own
      // result is not checked.
      oldFile.renameTo(name)
      e = RsError("error", IOException("Renaming new file"))
      return e
    } else if (!oldFile.delete()) {
      p(TAG, "failed removing ${oldFile.uri}")
    }
    return null
  }

  /**
   * Returns null on success, or an RsError naming the step that failed: resolving the folder,
   * creating the file, opening the stream or writing.
   */
  internal fun writeBytes(id: String, bs: ByteArray, fileName: String, mimeType: String): RsError? {
    p(TAG, "writing $fileName to file")
    var e: RsError? = null

    val dir = DocumentFileUtil.findDocumentByUrlString(id)
    if (dir == null) {
      e = RsError("error", "Getting tree uri")
      return e
    }

    var prevFile = DocumentFileUtil.findChildOrFile(dir, fileName)
    val prevExists  = prevFile != null && prevFile.exists()
    p(TAG, "prev file exists $prevExists")

    // For example, if "sky.png" exists, the bytes go to "new_sky.png", which is renamed to
    // "sky.png" once replaceOldFile has moved the old one aside.
    val newFile = if (prevExists) {
      dir.createFile(mimeType, "new_" + fileName)
    } else {
      dir.createFile(mimeType, fileName)
    }

    if (newFile == null) {
      e = RsError("error", "Creating file")
      return e
    }

    var os: OutputStream? = null
    try {
      os = Platform.context.contentResolver.openOutputStream(newFile.uri)
      if (os == null) {
        // Removes the empty document so a failed attempt leaves no stray "new_" or partial file
        // behind.
        newFile.delete()
        e = RsError("error", "Opening output stream")
        return e
      }

      os.write(bs, 0, bs.size)
      os.flush()
      p(TAG, "writing $fileName ok")
    } catch (t: IOException) {
      p(TAG, "error $t")
      newFile.delete()
      e = RsError("error", "Writing to file")
      return e
    } finally {
      // The stream is closed before the swap below, so the renamed file holds the complete data.
      os?.close()
    }
    // The swap runs only after a complete write. Its result is logged and returned.
    if (prevFile != null && prevFile.exists()) {
      e = replaceOldFile(prevFile, newFile, fileName)
      p(TAG, "replacing old file ok=${e == null}")
    }
    return e
  }

  /**
   * Follows the same create, write and swap sequence as writeBytes, with a fixed MIME type and the
   * text written through a PrintWriter.
   */
  internal fun writeText(id: String, fileName: String, text: String): RsError? {
    p(TAG, "writing manifest to file")
    var e: RsError? = null

    val dir = DocumentFileUtil.findDocumentByUrlString(id)
    if (dir == null) {
      e = RsError("error", "Getting tree uri")
      return e
    }

    var prevFile = DocumentFileUtil.findChildOrFile(dir, fileName)
    val prevExists  = prevFile != null && prevFile.exists()
    p(TAG, "prev file exists $prevExists")

    val newFile = if (prevExists) {
      dir.createFile("application/yowindow", "new_" + fileName)
    } else {
      dir.createFile("application/yowindow", fileName)
    }

    if (newFile == null) {
      e = RsError("error", "Creating file")
      return e
    }

    var os: OutputStream? = null
    try {
      os  = Platform.context.contentResolver.openOutputStream(newFile.uri)
      if (os == null) {
        newFile.delete()
        e = RsError("error", "Opening output stream")
        return e
      }

      // PrintWriter does not throw IOException, so checkError after close is the only way a failed
      // write surfaces here.
      val writer = PrintWriter(os)
      writer.write(text)
      writer.close()
      if (writer.checkError()) {
        newFile.delete()
        e = RsError("error", "Writing to file")
        return e
      }

      p(TAG, "writing text ok to ${newFile.uri}")
    } catch (t: IOException) {
        p(TAG, "error $t")
        newFile.delete()
        e = RsError("error", "Writing to file")
        return e
    } finally {
      os?.close()
    }
    if (prevFile != null && prevFile.exists()) {
      e = replaceOldFile(prevFile, newFile, fileName)
      p(TAG, "replacing old file ok=${e == null}")
    }
    return e
  }

  override fun acquireNewId(): AcquireNewLandscapeIdTask {
    return AcquireNewSafLandscapeIdTask()
  }

  override fun deleteLandscape(landscapeId: String): Task2 {
    p(TAG, "deleteLandscape: $landscapeId")
    return object : CoroutineTask(App.dispatcher) {
      init {
        name = landscapeId
      }

      override fun doRun() {
        // Only the folder's direct children are deleted before the folder itself, and each failure
        // is only logged.
        val dir = DocumentFileUtil.findDocumentByUrlString(landscapeId) ?: throw IllegalStateException("Required value was null.")
        val files = dir.listFiles()
        for (file in files) {
          val name = file.name
          val deleted = file.delete()
          p(TAG, "deleting $deleted -> $name")
        }
        val deleted = dir.delete()
        p(TAG, "deleting dir $deleted")
      }
    }
  }

  override fun saveFile(id: String, fileName: String, text: String): Task2 {
    return object : CoroutineTask(App.dispatcher) {
      override fun doRun() {
        p("saving $fileName for $id")
        // Any RsError ends the task through errorFinish, skipping the success log.
        var e = writeText(id, fileName, text)
        if (e != null) {
          errorFinish(e)
          return
        }
        p("saved $fileName, text...\n$text")
      }
    }
  }

  override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
    return object : CoroutineTask(App.dispatcher) {
      override fun doRun() {
        p("saving $fileName for $id")
        var e = writeBytes(id, data, fileName, mimeType)
        if (e != null) {
          errorFinish(e)
          return
        }
        p("saved $fileName")
      }
    }
  }
}

private const val TAG = "AuthorLandscape.LandscapeSafRepository"
