package yo.ui.util

import android.content.Context
import android.net.Uri

object BrowserUtil {

    /** Opens the url in the browser (UriUtil.openUri); with none installed, a toast shows it. */
    @JvmStatic
    fun openUrl(context: Context, uri: Uri) = UriUtil.openUri(context, uri)
}
