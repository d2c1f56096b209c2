package rs.core

import java.io.File

/**
 * The screenshots that sharing exports to the app's cache folder ("cache://…_screenshot.jpg").
 * clear() deletes them, so the next share exports the stage anew.
 */
object ScreenshotCache {
    fun clear() {
        val dir: File = Platform.getContext().cacheDir ?: return
        dir.listFiles { file: File -> file.name.endsWith("_screenshot.jpg") }?.forEach { it.delete() }
    }
}
