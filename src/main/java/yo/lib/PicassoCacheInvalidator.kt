/*
 * Evicts an image from Picasso's memory cache, keyed by the file's path.
 */
package yo.lib

import com.squareup.picasso.Picasso
import java.io.File
import rs.core.file.DirectoryPath

object PicassoCacheInvalidator {
    fun invalidateFile(file: DirectoryPath) {
        Picasso.get().invalidate(File(file.path))
    }
}
