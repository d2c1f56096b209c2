package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.UnitSignal
import rs.core.json.JsonUtil
import yo.lib.mp.model.LandscapeManager

/**
 * The "#random" landscape: one of the built-in landscapes, which changes to the next one after
 * the current one has been seen.
 */
open class RandomLandscapeController(private val manager: LandscapeManager) {
    @JvmField
    val onSwitch = UnitSignal()

    var currentId: String = NativeLandscapeIds.IDS.first()
        @JvmName("currentIdProperty") get
        private set

    private var seen = false
    private var started = false

    fun getCurrentId(): String = currentId

    fun getNextId(): String? {
        val ids = NativeLandscapeIds.IDS
        val index = ids.indexOf(currentId)
        return ids[(index + 1) % ids.size]
    }

    /**
     * The current landscape was shown: the next request for "#random" moves on.
     */
    fun seeCurrent() {
        seen = true
    }

    fun start() {
        started = true
    }

    fun afterYoModelLoaded() {
        if (seen) switchToNext()
    }

    private fun switchToNext() {
        currentId = getNextId() ?: return
        seen = false
        manager.apply()
        if (started) onSwitch.fire()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        val o = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(o, "currentId", currentId)
        if (seen) JsonUtil.putString(o, "seen", "true")
        map["random"] = JsonObject(o)
    }

    fun readJson() {
        val o = JsonUtil.getObject(manager.repo.optionsJson, "random") ?: return
        JsonUtil.getString(o, "currentId")?.let { if (NativeLandscapeIds.isNative(it)) currentId = it }
        seen = JsonUtil.getString(o, "seen") == "true"
    }
}
