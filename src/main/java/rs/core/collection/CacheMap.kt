/*
 * Wraps a concurrent map from any key to a value; storing null removes the key, so get returns
 * null both for absent keys and after a null set.
 */
package rs.core.collection

import java.util.concurrent.ConcurrentHashMap

class CacheMap {
    private val map = ConcurrentHashMap<Any, Any?>()

    fun clear() {
        map.clear()
    }

    operator fun get(key: Any): Any? {
        return map[key]
    }

    fun keys(): Set<Any> {
        return map.keys
    }

    fun remove(key: Any) {
        map.remove(key)
    }

    operator fun set(key: Any, value: Any?) {
        if (value == null) {
            map.remove(key)
        } else {
            map[key] = value
        }
    }

    fun size(): Int {
        return map.size
    }
}
