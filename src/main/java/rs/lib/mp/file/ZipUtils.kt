/*
 * Zip helpers over files, app assets and content URIs. They read one entry as bytes or as text, or
 * extract every entry into a directory. Lookups scan entries in order and take the first whose
 * full name equals the one requested. I/O failures come back as null, as a FileFailure holding an
 * RsError, or as a returned RsError, and each method closes the stream it opened.
 */
package rs.lib.mp.file

import android.net.Uri
import rs.core.AppContext
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileFailure
import rs.core.file.FileSaver
import rs.core.formatStackTrace
import rs.core.info
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.lib.android.util.StreamUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipUtils {
    /**
     * Returns the bytes of the first entry named fileName, or null when the archive cannot be
     * opened, has no such entry, or fails with an IOException. Names include folders, for example
     * dir/a.bin.
     */
    fun extractEntryBytes(zipFile: DirectoryPath, fileName: String): ByteArray? {
        val stream: InputStream = zipFile.openStream() ?: return null

        try {
            ZipInputStream(stream).use { zis ->
                var entry: ZipEntry? = zis.nextEntry
                while (entry != null) {
                    if (entry.name == fileName) {
                        // readBytes stops at the end of the current entry, because ZipInputStream
                        // signals end of stream there.
                        return zis.readBytes()
                    }
                    entry = zis.nextEntry
                }
            }
        } catch (ioe: IOException) {
            return null
        }
        return null
    }

    /**
     * Opens a zip from the file system and returns the named entry as text; an IOException or
     * SecurityException on open becomes a FileFailure with no text.
     */
    fun openZipEntry(zipFile: DirectoryPath, fileName: String): FileFailure {
        val stream: InputStream
        try {
            stream = FileInputStream(zipFile.file)
        } catch (e: IOException) {
            return FileFailure(null, RsError("error", LocalizedStrings.translate("Error"), e.message))
        } catch (e: SecurityException) {
            return FileFailure(null, RsError("error", LocalizedStrings.translate("Error"), e.message))
        }

        return findZipEntry(stream, fileName)
    }

    /**
     * Opens a zip through the content resolver. A SecurityException whose message starts with
     * Permission Denial gets the storageAccessDenied code, with the message as details.
     */
    fun openUriEntry(url: String, fileName: String): FileFailure {
        val uri = Uri.parse(url)

        var stream: InputStream?
        var error: RsError?
        try {
            stream = AppContext.getContext().getContentResolver().openInputStream(uri)
            error = null
        } catch (e: IllegalArgumentException) {
            // Only this case is sent to the crash reporter, with the url attached.
            CrashReporter.setString("url", url)
            CrashReporter.recordException(e)
            stream = null
            error = RsError("error", LocalizedStrings.translate("Error"), e.message)
        } catch (e: SecurityException) {
            stream = null
            val message = e.message
            if (message != null && message.startsWith("Permission Denial")) {
                error = RsError("storageAccessDenied", LocalizedStrings.translate("Storage access denied"))
                error.details = message
            } else {
                error = RsError("error", LocalizedStrings.translate("Error"), e.message)
            }
        } catch (e: IOException) {
            stream = null
            error = RsError("error", LocalizedStrings.translate("Error"), e.message)
        } catch (e: IllegalStateException) {
            stream = null
            error = RsError("error", LocalizedStrings.translate("Error"), e.message)
        }

        // A null stream without an exception leaves error null as well, so the result then holds
        // neither text nor error.
        if (stream == null) return FileFailure(null, error)

        return findZipEntry(stream, fileName)
    }

    /**
     * Names each output file through fileExtractedCallback; a null name stops extraction without
     * an error. Returns null on success, or else an RsError. Files written before a failure stay
     * in place.
     */
    fun extractAll(zipFile: DirectoryPath, dstDir: DirectoryPath, fileExtractedCallback: (String) -> String?): RsError? {
        val zipStream: ZipInputStream
        try {
            zipStream = ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.path))))
        } catch (fnf: FileNotFoundException) {
            return createError("FileNotFoundException, zipFile=" + zipFile)
        }

        try {
            return extractEntries(zipStream, dstDir, fileExtractedCallback)
        } catch (fnf: FileNotFoundException) {
            return createError("FileNotFoundException2, zipFile=" + zipFile)
        } catch (io: IOException) {
            return createError(
                ("ioException\n" +
                    "e...\n" +
                    "     "+ formatStackTrace(io)+"\n"+
                    "     ").trimIndent())
        } finally {
            try {
                zipStream.close()
            } catch (e: IOException) {
                // ignored
            }
        }
    }

    /**
     * Returns text with a null error on a match, null text and a null error when no entry matches,
     * and null text with an error on IOException. The finally block closes the stream on every
     * path, including the early return.
     */
    private fun findZipEntry(stream: InputStream, fileName: String): FileFailure {
        var text: String? = null
        var error: RsError?

        try {
            val zipInputStream = ZipInputStream(stream)
            var entry: ZipEntry? = zipInputStream.nextEntry
            while (entry != null) {
                if (entry.name == fileName) {
                    text = FileSaver.readText(zipInputStream)
                    return FileFailure(text, null)
                }
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
            error = null
        } catch (e: IOException) {
            error = RsError("error", LocalizedStrings.translate("Error"), e.message)
        } finally {
            StreamUtils.closeSilently(stream)
        }
        return FileFailure(text, error)
    }

    /**
     * Copies entries through an 8 KB buffer; each target must lie under dstDir and must not exist
     * yet.
     */
    private fun extractEntries(zipStream: ZipInputStream, dstDir: DirectoryPath, fileExtractedCallback: (String) -> String?): RsError? {
        val zipBuf = ByteArray(8192)
        var zipEntry: ZipEntry? = zipStream.nextEntry
        while (zipEntry != null) {
            val inFileName = zipEntry.name
            // Breaking here returns null, so a stop from the callback counts as success.
            val outFileName = fileExtractedCallback(inFileName) ?: break
            val outFile = DirectoryPath(dstDir.path, outFileName)
            if (!isInsideDir(dstDir.path, outFile.path)) {
                return createError("entry outside of target directory, outFileName=" + outFileName)
            }
            if (outFile.exists()) {
                return createError("file already exists, outFileName=" + outFileName)
            }

            info("unzipping, inFileName=" + inFileName + ", outFileName=" + outFileName)
            val outputStream = FileOutputStream(outFile.file)
            try {
                var len: Int
                while (zipStream.read(zipBuf).also { len = it } != -1) {
                    outputStream.write(zipBuf, 0, len)
                }
            } finally {
                outputStream.close()
            }
            zipEntry = zipStream.nextEntry
        }
        return null
    }

    /**
     * True when some ancestor of the canonical filePath equals the canonical dir, so .. and
     * symlinks are resolved first. For example, dir /d with filePath /d/a/../../e resolves to /e,
     * whose only parent is /, giving false.
     */
    private fun isInsideDir(dir: String, filePath: String): Boolean {
        val base = File(dir).canonicalFile
        var parent: File? = File(filePath).canonicalFile.parentFile
        while (parent != null) {
            if (parent == base) return true
            parent = parent.parentFile
        }
        return false
    }

    private fun createError(details: String): RsError {
        return RsError("error", LocalizedStrings.translate("Error"), details)
    }
}
