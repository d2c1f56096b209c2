package yo.lib.mp.gl.landscape.core

import rs.core.file.UrlNameUtils
import rs.core.service.CrashReporter
import yo.lib.mp.gl.landscape.context.LandscapeContext

object LandscapeFactory {
    @JvmStatic
    fun createLandscape(context: LandscapeContext, landscapeId: String): LandscapeTask {
        var landscapeId = landscapeId
        // Ids containing "#" are rejected; the id is recorded for the crash report first.
        if (landscapeId.contains("#")) {
            CrashReporter.setString("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        // An id with "/" becomes a file URL, and a bare non-URL id loads as a photo landscape.
        if (landscapeId.contains("/")) {
            landscapeId = "file://" + landscapeId
        } else if (!UrlNameUtils.isUrl(landscapeId)) {
            return PhotoLandscapeLoadTask(context, landscapeId)
        }
        return LandscapeLoadTask(context, landscapeId)
    }
}
