/*
 * Opens the landscape organizer scrolled to one landscape, with a reply-to-comment payload
 * attached. A caller either passes a link to openLandscapeByUrl, which splits it into a landscape
 * id and a comment id through LandscapeUrlParser, or calls openLandscapeCard directly. Both paths
 * store the id and the parent comment in the two fields, and showLandscape then reads those
 * fields, builds the item and the extras map, sends an analytics event and hands off to the
 * window. The fields must be set before showLandscape runs, which openLandscapeCard ensures by
 * assigning them first.
 */
package yo.activity

import android.net.Uri
import rs.core.service.Analytics
import rs.lib.AppLog
import yo.core.AppBuild
import yo.landcape.ui.mp.organizer.LandscapeComment
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.repository.NativeLandscapeRepository
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController(
    var landscapeOrganizerController: LandscapeOrganizerController
) {
    /**
     * These hold the last requested landscape and parent comment. init seeds them, but
     * openLandscapeCard overwrites both before each showLandscape call, so a null comment replaces
     * any earlier one.
     */
    private var landscapeUrl = ""
    private var parentId: String? = null
    init {
        landscapeUrl = "http://landscape." + AppBuild.getServerDomain() + "/l/634"
        parentId = "parent 1"
    }
    private fun showLandscape() {
        val item = createLandscapeItem(landscapeUrl)
        val map = HashMap<String, Any>()
        val reply = LandscapeComment(parentId, item)
        map.put("extra_scroll_to_landscape", landscapeUrl as Any)
        map.put("extra_scroll_to_middle", true as Any)
        map.put("reply_to_comment_params", reply.toJson() as Any)
        val analyticsMap = HashMap<String, String>()
        analyticsMap.put("name", "view_landscape_card_open_landscape")
        Analytics.sendEvent("action", analyticsMap)
        landscapeOrganizerController.host.win.openLandscapeOrganizer(landscapeUrl, map)
    }

    companion object {
        fun createLandscapeItem(landscapeId: String): LandscapeItem {
            val item = LandscapeItem("some other category", landscapeId)
            item.isSelected = true
            // The title is the last URL path segment, or the whole id when there is none; for
            // example, a URL ending /l/634 gives the title 634. For remote ids the thumbnail is
            // resolved from the title, for native ids from the full id, and otherwise it is left
            // null.
            var title = Uri.parse(landscapeId).lastPathSegment
            if (title == null) {
                title = landscapeId
            }
            item.title = title
            item.thumbnailUrl = if (LandscapeInfo.isRemote(landscapeId)) LandscapeServer.resolvePhotoThumbnailUrl(title) else if (LandscapeInfo.isNative(landscapeId)) NativeLandscapeRepository.thumbnailUrlFor(landscapeId) else null
            return item
        }
    }

    fun openLandscapeByUrl(url : String) {
        val parsedLink = LandscapeUrlParser.parseUrl(url)
        openLandscapeCard(parsedLink.url, parsedLink.commentId)
    }

    fun openLandscapeCard(landscapeId : String, parentComment : String? = null) {
        AppLog.logTagged("LandscapeCardController", "openLandscapeCard: $landscapeId, comment=$parentComment")
        this.landscapeUrl = landscapeId
        this.parentId = parentComment
        showLandscape()
    }
}
