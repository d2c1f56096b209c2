package rs.core.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Numbered names, as StringUtil.createIndexedNames: prefix + start, prefix + (start + 1), ... */
object NameUtil {
    @JvmStatic fun buildNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
    @JvmStatic fun createNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
    @JvmStatic fun createNumberedNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
    @JvmStatic fun indexedNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
    @JvmStatic fun numberedNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
}

object StringArrayUtil {
    @JvmStatic fun generateNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
    @JvmStatic fun makeNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
    @JvmStatic fun load(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
}

object NameList {
    @JvmStatic fun generate(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
}

object ArrayUtil {
    @JvmStatic fun createNumberedNames(prefix: String, count: Int, start: Int) = StringUtil.createIndexedNames(prefix, count, start)
}

object ArrayUtils {
    @JvmStatic fun <T> contains(array: Array<T>, value: T): Boolean = array.contains(value)
}

object StringUtils {
    /** The first letter in upper case, e.g. "red" gives "Red". */
    @JvmStatic fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
    @JvmStatic fun intToString(n: Int): String = StringUtil.formatNumber(n)
}

object Values {
    @JvmStatic fun booleanToString(b: Boolean): String = StringUtil.formatBoolean(b)
}

object FormatUtil {
    /** The identity hash of the object in hex, as Object.toString() shows it. */
    @JvmStatic fun formatHashCode(o: Any?): String = Integer.toHexString(System.identityHashCode(o))
}

object HashUtil {
    /** FNV-1a over the UTF-16 chars of the text. */
    @JvmStatic
    fun hash(s: String): UInt {
        var h = 2166136261u
        for (c in s) {
            h = h xor c.code.toUInt()
            h *= 16777619u
        }
        return h
    }
}

object LinkFormatter {
    /** The url as a clickable link. */
    @JvmStatic
    fun format(url: String): CharSequence = SpannableString(url).apply {
        setSpan(URLSpan(url), 0, url.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

object UrlUtil {
    /** The part after '?', without a fragment; "" when there is none. */
    @JvmStatic fun query(url: String): String = url.substringAfter('?', "").substringBefore('#')

    /** The value of the parameter in a query ("a=1&b=2"), not decoded; null when absent. */
    @JvmStatic
    fun param(query: String, name: String): String? =
        query.split('&').firstOrNull { it.substringBefore('=') == name }?.substringAfter('=', "")
}

object QueryUtil {
    /** The value of the parameter in the url's query; null when absent. */
    @JvmStatic fun queryParam(url: String, name: String): String? = UrlUtil.param(UrlUtil.query(url), name)
}

object RandomUtil {
    /** A random id, different on every call. */
    @JvmStatic fun generateId(): String = UUID.randomUUID().toString()
}

object UniqueIds {
    private val last = AtomicLong(System.currentTimeMillis())

    /** Increasing within the process. */
    @JvmStatic fun next(): Long = last.incrementAndGet()
}

object VersionUtil {
    /**
     * Compares dotted versions ("1.2.10") part by part as numbers: negative when a is older, 0 when
     * equal. A missing or non-numeric part counts as 0.
     */
    @JvmStatic
    fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.')
        val pb = b.split('.')
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = (pa.getOrNull(i)?.toLongOrNull() ?: 0L).compareTo(pb.getOrNull(i)?.toLongOrNull() ?: 0L)
            if (c != 0) return c
        }
        return 0
    }
}

object StorageUtil {
    /** "external" or "internal", as analytics reports where the app is installed. */
    @JvmStatic fun formatAction(external: Boolean): String = if (external) "external" else "internal"
}

object GeoUtil {
    private const val EARTH_RADIUS_M = 6371000.0

    /** Meters between two places given in degrees, along the earth's surface. */
    @JvmStatic
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }
}
