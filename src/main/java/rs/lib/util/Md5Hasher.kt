/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters.
 */
package rs.lib.util

import java.security.MessageDigest

object Md5Hasher {
    fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Kotlin's toByteArray encodes as UTF-8.
        md.update(s.toByteArray())
        val digest = md.digest()
        val sb = StringBuilder()
        for (b in digest) {
            // `and 0xff` for unsigned.
            var str = Integer.toHexString(b.toInt() and 0xff)
            // Pads single-digit bytes, so 0x0a becomes "0a" rather than "a".
            while (str.length < 2) {
                str = "0$str"
            }
            sb.append(str)
        }
        return sb.toString()
    }
}
