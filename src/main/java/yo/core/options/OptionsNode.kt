/*
 * Base for a tree of option nodes mapped onto nested JSON objects keyed by node name. Reading and
 * writing recurse: a node handles its own fields in doReadJson and doWriteJson, and each child
 * handles the object stored under its name. A setter change calls invalidate, which flushes the
 * options manager unless that node is reading.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.json.JsonUtil
import yo.core.AppBuild
import kotlin.reflect.KProperty

abstract class OptionsNode(val name: String) {

    private val children: MutableList<OptionsNode>
    private var isReading: Boolean = false


    init {
        children = ArrayList()
    }

    protected open fun doReadJson(json: JsonObject?) {}

    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    fun invalidate() {
        if (this.isReading) return
        AppBuild.optionsManager().flush()
    }

    /**
     * isReading covers only this node's own fields; each child sets its own flag while it reads.
     * The json argument may be null, so doReadJson overrides must accept null.
     */
    fun readJson(json: JsonObject?) {
        isReading = true
        doReadJson(json)
        isReading = false

        for (child in children) {
            val map = JsonUtil.getObject(json, child.name)
            child.readJson(map)
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        App.getController().assertThread()
        doWriteJson(parent)

        // Children that share a name write into one map. An empty map is left out, so a node with
        // nothing to write leaves no key in the parent.
        val children = LinkedHashMap<String, MutableMap<String, JsonElement>>()
        for (child in this.children) {
            var childMap = children[child.name]
            if (childMap == null) {
                childMap = LinkedHashMap()
                children[child.name] = childMap
            }
            child.writeJson(childMap)
        }
        for ((key, value) in children) {
            if (value.isEmpty()) continue
            JsonUtil.putObject(parent, key, JsonObject(value))
        }
    }

    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (oldValue != newValue) invalidate()
    }

    protected fun <T> invalidateOnChange(oldValue: T, newValue: T) {
        if (oldValue != newValue) invalidate()
    }
}
