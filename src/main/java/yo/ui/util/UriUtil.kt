package yo.ui.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object UriUtil {
    /**
     * Opens the uri in the app that handles it; with none installed, the uri is shown in a toast.
     */
    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, uri.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}
