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
        // A path (an id with "/" that is not a URL) becomes a file URL. A bare non-URL id names a
        // landscape built into the app, and any URL a photo landscape.
        if (landscapeId.contains("/") && !UrlNameUtils.isUrl(landscapeId)) {
            landscapeId = "file://" + landscapeId
        } else if (!UrlNameUtils.isUrl(landscapeId)) {
            return LandscapeLoadTask(context, landscapeId)
        }
        return PhotoLandscapeLoadTask(context, landscapeId)
    }
}
