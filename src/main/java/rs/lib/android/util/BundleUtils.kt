package rs.lib.android.util

import android.os.Bundle
import androidx.core.os.bundleOf

/** Reads a Bundle as the map of named values that ParamsBundle holds. */
object BundleUtils {
    /** The bundle's values by key; empty for no bundle. */
    @JvmStatic
    fun toMap(bundle: Bundle?): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        bundle ?: return map
        @Suppress("DEPRECATION")
        for (key in bundle.keySet()) map[key] = bundle.get(key)
        return map
    }

    @JvmStatic
    fun getString(bundle: Bundle?, key: String): String? = bundle?.getString(key)

    /** Throws IllegalStateException when the key is missing. */
    @JvmStatic
    fun requireString(bundle: Bundle?, key: String): String = checkNotNull(getString(bundle, key)) { "Missing key $key" }
}

/** Writes a map of named values into a Bundle (strings, numbers, booleans, arrays, parcelables, serializables). */
object BundleUtils2 {
    @JvmStatic
    fun toBundle(map: Map<String, Any?>): Bundle = bundleOf(*map.toList().toTypedArray())

    /** A map of any keys, each named by its string; null for no map. */
    @JvmStatic
    @JvmName("toBundleOrNull")
    fun toBundle(map: Map<*, *>?): Bundle? = map?.let { m -> toBundle(m.entries.associate { it.key.toString() to it.value }) }
}
