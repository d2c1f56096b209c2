package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil

/**
 * The egg hunt across the landscapes: which eggs were found, read from and written to the JSON
 * that EggHuntOptions keeps. onChange fires when an egg is found.
 */
class EggHuntModel(json: String?) {
    @JvmField
    val onChange = FunctionSignal<Any?>()

    var isEnabled = false

    private val eggs = HashMap<Int, Egg>()
    private val foundIds = HashSet<Int>()

    init {
        val found = JsonUtil.getArray(JsonUtil.parseElement(json), "found")
        found?.forEach { e -> e.jsonPrimitive.intOrNull?.let { foundIds.add(it) } }
    }

    fun getEgg(id: Int): Egg = eggs.getOrPut(id) {
        val egg = Egg(id)
        egg.isFound = id in foundIds
        egg.onChange.add { onEggChange(egg) }
        egg
    }

    private fun onEggChange(egg: Egg) {
        if (egg.isFound) foundIds.add(egg.id) else foundIds.remove(egg.id)
        onChange.fire(egg)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        map["found"] = JsonArray(foundIds.sorted().map { JsonPrimitive(it) })
    }
}
