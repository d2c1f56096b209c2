package yo.lib.mp.model

import rs.core.service.Preferences
import rs.core.system.SystemInfo
import rs.core.task.Task2

/**
 * A loaded remote config that answers from [values] only; with none given, the app's defaults hold.
 */
fun loadedRemoteConfig(values: Map<String, String> = emptyMap()): YoRemoteConfig =
    YoRemoteConfig(object : Preferences {
        override fun createTask(info: SystemInfo?): Task2 = throw UnsupportedOperationException()
        override fun getTaskById(id: Long): Task2 = throw UnsupportedOperationException()
        override fun getLong3(key: String?): Long = 0L
        override fun getString3(key: String?): String? = values[key]
        override fun getBoolean(key: String?): Boolean = values.containsKey(key)
        override fun setEnabled(enabled: Boolean) {}
        override fun activate() {}
    }).also { it.isLoaded = true }
