/*
 * Writes text to path without leaving a half-written file there. The text goes to path.newFile
 * first, and any existing file is moved to path.oldFile as a backup. The new file is then renamed
 * into place and the backup deleted. Each failed step ends the task with an error.
 */
package rs.core.file

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe

class TextDiskSaveTask(path: String, text: String) : SaveTask(path, text) {

    override fun doRun() {
        var _errorEvent: RsError? = null
        var outputStream: OutputStream? = null
        try {
            // A stale .newFile left by an earlier run is removed before writing.
            var file = File(path + ".newFile")
            if (file.exists()) {
                file.delete()
            }
            outputStream = FileOutputStream(file)
            // toByteArray encodes the text as UTF-8.
            outputStream.write(text.toByteArray())
            outputStream.flush()
            outputStream.close()
            // save replace old file
            outputStream = null
            val oldFile = File(path)
            var tempOldFile: File? = null
            if (oldFile.exists()) {
                tempOldFile = File(path + ".oldFile")
                if (tempOldFile.exists()) {
                    if (!tempOldFile.delete()) {
                        errorFinish(RsError("error", "Problem removing old backup file " + tempOldFile.absolutePath))
                        return
                    }
                }
                // Fails when the backup cannot be made, leaving the original untouched and the new
                // text in .newFile.
                if (!oldFile.renameTo(tempOldFile)) {
                    errorFinish(RsError("error", "Problem creating backup file " + tempOldFile.absolutePath))
                    return
                }
            }
            val newFile = File(path)
            log("Save. Renaming to $path")
            if (!file.renameTo(newFile)) {
                // The rename failed, so this tries to put the backup back at path; if that also
                // fails, the paths are recorded and the backup stays at .oldFile.
                if (tempOldFile != null && !tempOldFile.renameTo(newFile)) {
                    CrashReporter.setString("path", path)
                    CrashReporter.setString("tempOldFile.absolutePath", tempOldFile.absolutePath)
                    CrashReporter.recordException(IllegalStateException("Problem restoring from old file"))
                }
                errorFinish(RsError("error", "Problem renaming new file " + file.absolutePath))
                return
            }
            tempOldFile?.delete()
        } catch (e: IOException) {
            _errorEvent = RsError("error", LocalizedStrings.translate("Error"), e.message)
            severe("Failed saving dom, path: $path, e...\n$e")
        } finally {
            try {
                // Closes the stream only when a write or flush threw before the normal close.
                outputStream?.close()
            } catch (ignored: IOException) {
            }
        }
        _errorEvent?.let { errorFinish(it) }
    }
}
