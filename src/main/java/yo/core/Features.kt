package yo.core

/**
 * Switches for optional features of the app. Comments (the landscape card's comment list and
 * reply panel) are on unless a build or a start turns them off.
 */
object Features {
    @JvmStatic
    var commentsEnabled = true

    @JvmStatic
    fun isCommentsEnabled(): Boolean = commentsEnabled
}
