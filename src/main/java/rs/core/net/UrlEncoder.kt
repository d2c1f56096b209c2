package rs.core.net

import java.net.URLEncoder

object UrlEncoder {
    /** Form encoding in UTF-8, e.g. "a b" gives "a+b". */
    @JvmStatic
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
}

object UrlUtil {
    @JvmStatic
    fun encode(s: String): String = UrlEncoder.encode(s)
}
