/*
 * Holds one location id and reads or writes it under the "locationId" key of a JSON object. Every
 * set and save runs commit, which only checks the calling thread, and a load suppresses that
 * check.
 */
package yo.core.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.json.JsonUtil

class LocationIdStore {
    private var suppressSave = false

    var locationId: String? = null
        set(value) {
            field = value
            commit()
        }

    private fun commit() {
        if (suppressSave) return
        App.getThreadController().checkThread()
    }

    fun loadLocationId(o: JsonObject?): Boolean {
        if (o == null) return false
        suppressSave = true
        commit()
        locationId = JsonUtil.getString(o, "locationId")
        suppressSave = false
        return true
    }

    fun saveLocationId(parent: MutableMap<String, JsonElement>) {
        commit()
        JsonUtil.put(parent, "locationId", locationId)
    }
}
