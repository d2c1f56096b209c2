package rs.lib.util

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

/** Reads how far a photo must be turned clockwise to stand upright, from its EXIF orientation. */
object ExifHelper {
    @JvmStatic
    val instance: ExifHelper get() = this

    /** 0, 90, 180 or 270 degrees; 0 without a stream or an orientation tag. */
    @JvmStatic
    fun readOrientation(stream: InputStream?): Int = if (stream == null) 0 else ExifInterface(stream).rotationDegrees
}
