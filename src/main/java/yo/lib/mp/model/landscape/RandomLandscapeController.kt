/*
 * Keeps the current pick and an expiry flag. seeCurrent only sets the flag, and afterYoModelLoaded
 * acts on it by moving to the next native id in list order. Both values persist under "random" in
 * the landscape options through writeJson and readJson. onSwitch fires only after start().
 */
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

    /**
     * The pick stays the first native id until readJson restores a stored one.
     */
    var currentId: String = NativeLandscapeIds.IDS.first()
        @JvmName("currentIdProperty") get
        private set

    /**
     * The current landscape was shown: the next request for "#random" moves on.
     */
    var isCurrentExpired = false
        private set
    private var started = false

    fun getCurrentId(): String = currentId

    val nextId: String?
        get() {
            val ids = NativeLandscapeIds.IDS
            val index = ids.indexOf(currentId)
            // An id missing from the list gives indexOf -1, and (−1+1) % size picks the first id.
            // With 11 ids, index 10 wraps to (10+1) % 11 = 0.
            return ids[(index + 1) % ids.size]
        }

    fun seeCurrent() {
        isCurrentExpired = true
    }

    fun start() {
        started = true
    }

    fun afterYoModelLoaded() {
        // The switch happens only here, never inside seeCurrent.
        if (isCurrentExpired) switchToNext()
    }

    private fun switchToNext() {
        currentId = nextId ?: return
        isCurrentExpired = false
        // The manager is applied first. Before start() the switch happens without firing onSwitch.
        manager.apply()
        if (started) onSwitch.fire()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        val o = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(o, "currentId", currentId)
        if (isCurrentExpired) JsonUtil.putString(o, "seen", "true")
        map["random"] = JsonObject(o)
    }

    fun readJson() {
        val o = JsonUtil.getObject(manager.repo.optionsJson, "random") ?: return
        // A stored id that is not native is ignored and the current id is kept, while "seen" is
        // still read.
        JsonUtil.getString(o, "currentId")?.let { if (NativeLandscapeIds.isNative(it)) currentId = it }
        isCurrentExpired = JsonUtil.getString(o, "seen") == "true"
    }
}
