/*
 * Opens the Uri given at construction through InputStreamHelper.openInputStream3. A null result
 * becomes an IOException, so openStream never returns null.
 */
package yo.lib.util.stream

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream

class UriStreamSource(
    private val context: Context,
    uri: Uri
) : StreamSource() {

    private val uri: Uri? = uri

    override fun openStream(): InputStream? {
        val uri = this.uri ?: throw IOException("No image has been loaded yet.")
        val stream = InputStreamHelper.openInputStream3(context, uri)
        return stream ?: throw IOException("Problem opening input stream for $uri")
    }
}
