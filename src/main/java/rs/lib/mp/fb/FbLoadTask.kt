/*
 * Base task for loading a native root object, with float properties kept in a bundle; subclasses
 * set nativeRoot.
 */
package rs.lib.mp.fb

import rs.core.task.Task2
import rs.core.util.ParamsBundle

abstract class FbLoadTask : Task2() {
    val properties = ParamsBundle()
    var nativeRoot: FbNativeHolder? = null
        protected set

    fun setProperty (key: String, value: Float) {
         properties.putFloat(key, value)
    }
}
