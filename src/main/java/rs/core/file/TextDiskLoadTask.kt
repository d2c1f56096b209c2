/*
 * Loads a text file and passes its content to onTextLoaded, choosing the source from a prefix of
 * path. A missing file either ends the task quietly, when isReady() is true, or fails it. Read and
 * close failures also fail it.
 */
package rs.core.file

import java.io.File
import java.io.IOException
import rs.core.Platform
import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe

open class TextDiskLoadTask(private val path: String): TextFileTask() {

    private var file: File? = null
    private var assetsPath: String? = null

    override fun doRun() {
        if (path.startsWith("cache://")) {
            val path = path.removePrefix("cache://")
            val context = Platform.AppContext.getContext()
            file = File("${context.cacheDir}/$path")
        } else if (path.startsWith("assets://")) {
            assetsPath = path.removePrefix("assets://")
        } else {
            file = File(path)
        }

        val file_ = file
        // A missing file with isReady() true returns without an error and without new text.
        if (file_ != null && isReady() && !file_.exists()) {
            return
        }

        var e: IOException? = null
        try {
            val assetsPath = assetsPath
            if (assetsPath != null) {
                log("TextDiskLoadTask", "run: " + assetsPath)
                val inputStream = Platform.AppContext.getContext().assets.open(assetsPath)
                try {
                    // Decoded as UTF-8, the default of Kotlin's String(ByteArray).
                    val bytes = inputStream.readBytes()
                    onTextLoaded(String(bytes))
                } finally {
                    try {
                        inputStream.close()
                    } catch (ex: IOException) {
                        // A close failure fails the task at the end even though the text was
                        // already delivered.
                        e = ex
                        CrashReporter.recordException(ex)
                    }
                }
            } else {
                file?.let { file ->
                    log("TextDiskLoadTask", "run: " + file.absolutePath)
                    if (!file.exists()) {
                        if (isReady()) {
                            return
                        }
                        errorFinish(RsError("error", LocalizedStrings.translate("Error"), null))
                        return
                    }
                    // A null result from FileSaver.readText is treated as a read error.
                    val fileText = FileSaver.readText(file)
                    if (fileText == null) {
                        errorFinish(RsError("error", LocalizedStrings.translate("Error")))
                        return
                    }
                    onTextLoaded(fileText)
                }
            }
        } catch (ex: IOException) {
            e = ex
            severe("""Failed loading json, path: $assetsPath, e...
${e.toString()}""".trimIndent()
            )
        }
        // Runs for any caught IOException, whether from reading or from closing.
        e?.let { errorFinish(RsError("error", LocalizedStrings.translate("Error"), it.message)) }
    }

    protected open fun onTextLoaded(text: String) {
        setText(text)
    }

    override fun toString(): String {
        return "TextDiskLoadTask, assetsPath=$assetsPath"
    }

}
