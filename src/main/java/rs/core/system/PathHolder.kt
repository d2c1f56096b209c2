package rs.core.system

import android.content.Context

/** A resource found by its path in the assets. */
class PathHolder(val path: String) : SystemInfo() {
    override fun toString(): String = "PathHolder(path=$path)"
}

/** A resource found by its raw resource id in the context. */
class ContextIdHolder(val context: Context, val sourceId: Int) : SystemInfo() {
    override fun toString(): String = "ContextIdHolder(sourceId=$sourceId)"
}
