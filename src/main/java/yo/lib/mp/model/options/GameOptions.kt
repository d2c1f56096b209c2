/*
 * Groups the games' records in a "game" options node whose one child, added in init, is Football
 * with its high score, seen flag and prize flag. Each setter hands old and new value to
 * invalidateOnChange before storing, and missing keys read as 0 or false.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.options.OptionsNode

/**
 * The games' records.
 */
object GameOptions : OptionsNode("game") {
    object Football : OptionsNode("football") {
        var highScore = 0
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var isSeen = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * The prize for scoring past 100 is granted once (FootballGame).
         */
        var isPrizeGranted = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            highScore = JsonUtil.getInt(json, "highScore", 0)
            isSeen = JsonUtil.getBoolean(json, "seen", false)
            isPrizeGranted = JsonUtil.getBoolean(json, "prizeGranted", false)
        }

        /**
         * Writes with the same defaults doReadJson uses, so an unset record comes back as 0 or
         * false.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.setIntWithDefault(parent, "highScore", highScore, 0)
            JsonUtil.setBooleanWithDefault(parent, "seen", isSeen, false)
            JsonUtil.setBooleanWithDefault(parent, "prizeGranted", isPrizeGranted, false)
        }
    }

    init {
        addChild(Football)
    }
}
