/*
 * Stores alarm-clock data as an options node with two child nodes, one for alarms and one for
 * alarm instances, each held in an insertion-ordered map keyed by the id's decimal string. The
 * outer object hands out ids: a caller reads nextAlarmId or nextAlarmInstanceId, builds the item
 * with that id and calls the add method, which checks the id, stores the item and advances the
 * counter. Every mutator asserts the thread and calls invalidate() to mark the change. This node
 * writes only the two counters itself; the child nodes serialize their maps, and the alarms node
 * also copies into a shared preference whether any alarm is enabled.
 */
package yo.host.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.CoreConfig
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.util.ThreadUtil
import rs.lib.RsSystemContext
import yo.core.options.OptionsNode

object AlarmClockOptions : OptionsNode("alarmClock") {
    /**
     * Next id to hand out, starting at 1; only the add methods raise these counters and deletes
     * never lower them.
     */
    var nextAlarmId = 1L
    var nextAlarmInstanceId = 1L
    val alarms = AlarmsOption()
    val alarmInstances = AlarmInstancesOption()

    init {
        addChild(alarms)
        addChild(alarmInstances)
    }

    /**
     * Precondition: alarm.id equals nextAlarmId, or check throws IllegalStateException. Example:
     * with nextAlarmId 3 the caller sets id 3; after the add the counter is 4, and the log reports
     * 4, the next free id, not the id just stored.
     */
    fun addAlarm(alarm: Alarm) {
        ThreadUtil.assertThread()
        check(alarm.id == nextAlarmId)
        alarms.addAlarm(alarm)
        nextAlarmId++
        AlarmClockOptionsUtils.log("addAlarm: " + nextAlarmId + ", alarm count=" + alarms.alarms.size)
        invalidate()
    }

    fun addAlarmInstance(instance: AlarmInstance) {
        ThreadUtil.assertThread()
        // Same counter rule as addAlarm, and the instance must point at an alarm id above 0, so
        // one left at the default alarmId of -1 fails.
        check(instance.id == nextAlarmInstanceId)
        check(instance.alarmId > 0)
        alarmInstances.addInstance(instance)
        nextAlarmInstanceId++
        AlarmClockOptionsUtils.log("addInstance: " + nextAlarmInstanceId + ", alarmId=" + instance.alarmId + ", instance count=" + alarmInstances.instances.size)
        // addInstance does not invalidate the child node itself, so this call is what records the
        // change.
        invalidate()
    }


    /**
     * Returns false and leaves the node unchanged when no alarm has this id; instances whose
     * alarmId points at the deleted alarm are not touched.
     */
    fun deleteAlarm(id: Long): Boolean {
        ThreadUtil.assertThread()
        val result = alarms.removeAlarm(id)
        if (result) {
            invalidate()
        }
        AlarmClockOptionsUtils.log("deleteAlarm: " + id + ", alarm count " + alarms.alarms.size)
        return result
    }

    fun deleteAlarmInstance(id: Long): Boolean {
        ThreadUtil.assertThread()
        val result = alarmInstances.removeInstance(id)
        if (result) {
            invalidate()
        }
        return result
    }

    override fun doReadJson(json: JsonObject?) {
        // A missing object keeps both counters as they are, while an object without one of the
        // keys resets that counter to 1.
        if (json == null) return
        nextAlarmId = JsonUtil.getLong(json, "nextAlarmId", 1L)
        nextAlarmInstanceId = JsonUtil.getLong(json, "nextAlarmInstanceId", 1L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setLong(parent, "nextAlarmId", nextAlarmId)
        JsonUtil.setLong(parent, "nextAlarmInstanceId", nextAlarmInstanceId)
    }


    fun updateAlarm(alarm: Alarm) {
        ThreadUtil.assertThread()
        val id = alarm.id
        AlarmClockOptionsUtils.log("updateAlarm: $id")
        // The inner update requires id > 0 and an existing entry and puts the given object in
        // place of the stored one.
        alarms.updateAlarm(alarm)
        invalidate()
    }

    fun updateAlarmInstance(instance: AlarmInstance) {
        ThreadUtil.assertThread()
        val id = instance.id
        AlarmClockOptionsUtils.log("updateInstance: " + id + ", alarmId=" + instance.alarmId)
        // updateInstance only checks that the key exists and does not invalidate the child, so
        // invalidate() here records the change.
        alarmInstances.updateInstance(instance)
        invalidate()
    }

    class AlarmsOption() : OptionsNode("alarms") {
        private val alarmMap = LinkedHashMap<String, Alarm>()

        /**
         * Typed read-only, but it returns the live backing map.
         */
        val alarms: Map<String, Alarm>
            get() = alarmMap

        private fun hasEnabledAlarm(): Boolean {
            // True when at least one stored alarm is enabled; an empty map gives false.
            return alarmMap.keys.firstOrNull { alarmMap[it]?.enabled == true } != null
        }

        fun addAlarm(alarm: Alarm) {
            ThreadUtil.assertThread()
            val key = alarm.id.toString()
            // A duplicate id fails the check rather than overwriting the stored alarm.
            check(!alarms.containsKey(key))
            alarmMap.put(key, alarm)
            invalidate()
        }

        fun removeAlarm(id: Long): Boolean {
            ThreadUtil.assertThread()
            val key = id.toString()
            if (!alarms.containsKey(key)) {
                return false
            }
            alarmMap.remove(key)
            invalidate()
            return true
        }

        override fun doReadJson(json: JsonObject?) {
            if (json == null) return
            // Entries without a usable _id are dropped by fromJson; the new map is filled first
            // and swapped in afterwards. Keys come from the JSON object, not from each alarm's id.
            val map = LinkedHashMap<String, Alarm>()
            for ((key, value) in json) {
                val alarm = Alarm.fromJson(value) ?: continue
                map.put(key, alarm)
            }
            alarmMap.clear()
            alarmMap.putAll(map)
            // Cross-checks the flag written by doWriteJson against the loaded alarms; with no
            // stored flag the default is the options' own value, so no mismatch is reported. Debug
            // builds throw, others record the exception and carry on.
            val prefs = RsSystemContext.requireInstance().defaultPreferences
            val optionState = hasEnabledAlarm()
            val preferenceState = prefs.getBoolean("has_enabled_alarms", optionState)
            if (optionState != preferenceState) {
                val message = "Invalid preference state: options=$optionState, prefs=$preferenceState"
                if (CoreConfig.isDebug) {
                    throw IllegalStateException(message)
                }
                CrashReporter.recordException(IllegalStateException(message))
            }
        }

        /**
         * Writes each alarm as a nested object under its key and, in the same pass, saves whether
         * any alarm is enabled, which doReadJson later checks; SharedPreferences apply() stores
         * the flag asynchronously.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            var hasEnabled = false
            for (key in alarms.keys) {
                val alarm = alarmMap[key] ?: continue
                val map = LinkedHashMap<String, JsonElement>()
                alarm.writeToMap(map)
                parent.put(key, JsonObject(map))
                if (alarm.enabled) {
                    hasEnabled = true
                }
            }
            RsSystemContext.requireInstance().defaultPreferences.edit().putBoolean("has_enabled_alarms", hasEnabled).apply()
        }

        fun updateAlarm(alarm: Alarm) {
            ThreadUtil.assertThread()
            val key = alarm.id.toString()
            check(alarm.id > 0)
            check(alarms.containsKey(key))
            alarmMap[key] = alarm
            invalidate()
        }

    }

    class AlarmInstancesOption : OptionsNode("alarm_instances") {
        private val instanceMap = LinkedHashMap<String, AlarmInstance>()

        val instances: Map<String, AlarmInstance>
            get() = instanceMap


        /**
         * Unlike AlarmsOption, adding or updating an instance here does not call invalidate();
         * AlarmClockOptions does that after it delegates.
         */
        fun addInstance(instance: AlarmInstance) {
            ThreadUtil.assertThread()
            val key = instance.id.toString()
            check(!instances.containsKey(key))
            instanceMap[key] = instance
        }

        fun removeInstance(id: Long): Boolean {
            ThreadUtil.assertThread()
            val key = id.toString()
            // An unknown id returns false before anything is logged or invalidated.
            val instance = instanceMap[key] ?: return false
            instanceMap.remove(key)
            AlarmClockOptionsUtils.log("deleteInstance: " + id + ", alarmId=" + instance.alarmId + ", instance count " + instances.size)
            invalidate()
            return true
        }


        fun updateInstance(instance: AlarmInstance) {
            ThreadUtil.assertThread()
            val key = instance.id.toString()
            check(instances.containsKey(key))
            instanceMap[key] = instance
        }


        override fun doReadJson(json: JsonObject?) {
            if (json == null) return
            val map = LinkedHashMap<String, AlarmInstance>()
            for ((key, value) in json) {
                // Instances without a usable _id are skipped; keys come from the JSON object.
                val alarmInstance = AlarmInstance.fromJson(value) ?: continue
                map.put(key, alarmInstance)
            }
            instanceMap.clear()
            instanceMap.putAll(map)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            for (key in instances.keys) {
                val instance = instanceMap[key] ?: continue
                val map = LinkedHashMap<String, JsonElement>()
                instance.writeToMap(map)
                parent[key] = JsonObject(map)
            }
        }

    }

    /**
     * Alarm record whose id stays -1 until assigned; fromJson returns null for stored data with
     * that id. The three booleans are written as ints through AlarmClockOptionsUtils, and ringtone
     * is written only when non-null.
     */
    class Alarm {
        var id: Long = -1L
        var hour = 0
        var minutes = 0
        var daysOfWeek = 0
        var enabled = false
        var vibrate = false
        var deleteAfterUse = false
        var label: String = ""
        var ringtone: String? = null

        fun writeToMap(map: MutableMap<String, JsonElement>) {
            JsonUtil.setLong(map, "_id", id)
            JsonUtil.setInt(map, "hour", hour)
            JsonUtil.setInt(map, "minutes", minutes)
            JsonUtil.setInt(map, "daysofweek", daysOfWeek)
            JsonUtil.setInt(map, "enabled", AlarmClockOptionsUtils.toInt(enabled))
            JsonUtil.setInt(map, "vibrate", AlarmClockOptionsUtils.toInt(vibrate))
            JsonUtil.setInt(map, "delete_after_use", AlarmClockOptionsUtils.toInt(deleteAfterUse))
            JsonUtil.setString(map, "label", label)
            ringtone?.let {
                JsonUtil.setString(map, "ringtone", it)
            }
        }

        companion object {
            /**
             * Missing fields fall back to 0, false or an empty label; only a missing or -1 _id
             * makes the whole entry null.
             */
            fun fromJson(json: JsonElement): Alarm? {
                val id = JsonUtil.getLong(json, "_id", -1L)
                if (id == -1L) return null
                val alarm = Alarm()
                alarm.id = id
                alarm.hour = JsonUtil.getInt(json, "hour", 0)
                alarm.minutes = JsonUtil.getInt(json, "minutes", 0)
                alarm.daysOfWeek = JsonUtil.getInt(json, "daysofweek", 0)
                alarm.enabled = AlarmClockOptionsUtils.toBoolean(JsonUtil.getInt(json, "enabled", 0))
                alarm.vibrate = AlarmClockOptionsUtils.toBoolean(JsonUtil.getInt(json, "vibrate", 0))
                alarm.label = JsonUtil.getString(json, "label", "")
                alarm.ringtone = JsonUtil.getStringOrNull(json, "ringtone")
                alarm.deleteAfterUse = AlarmClockOptionsUtils.toBoolean(JsonUtil.getInt(json, "delete_after_use", 0))
                return alarm
            }

        }
    }

    /**
     * One instance with its own year, month, day, hour and minute fields; alarmId links it to an
     * Alarm's id.
     */
    class AlarmInstance {
        var id: Long = -1L
        var year = 0
        var month = 0
        var day = 0
        var hour = 0
        var minutes = 0
        var label = ""
        var vibrate = false
        var ringtone: String? = null
        var alarmState = 0
        var alarmId: Long = -1

        fun writeToMap(map: MutableMap<String, JsonElement>) {
            JsonUtil.setLong(map, "_id", id)
            JsonUtil.setInt(map, "year", year)
            JsonUtil.setInt(map, "month", month)
            JsonUtil.setInt(map, "day", day)
            JsonUtil.setInt(map, "hour", hour)
            JsonUtil.setInt(map, "minutes", minutes)
            JsonUtil.setString(map, "label", label)
            JsonUtil.setInt(map, "vibrate", AlarmClockOptionsUtils.toInt(vibrate))
            ringtone?.let {
                JsonUtil.setString(map, "ringtone", it)
            }

            JsonUtil.setInt(map, "alarm_state", alarmState)
            JsonUtil.setLong(map, "alarm_id", alarmId)
        }

        companion object {
            fun fromJson(json: JsonElement): AlarmInstance? {
                val id = JsonUtil.getLong(json, "_id", -1L)
                if (id == -1L) return null
                val alarmInstance = AlarmInstance()
                alarmInstance.id = id
                alarmInstance.year = JsonUtil.getInt(json, "year", 0)
                alarmInstance.month = JsonUtil.getInt(json, "month", 0)
                alarmInstance.day = JsonUtil.getInt(json, "day", 0)
                alarmInstance.hour = JsonUtil.getInt(json, "hour", 0)
                alarmInstance.minutes = JsonUtil.getInt(json, "minutes", 0)
                alarmInstance.label = JsonUtil.getString(json, "label", "")
                alarmInstance.vibrate = AlarmClockOptionsUtils.toBoolean(JsonUtil.getInt(json, "vibrate", 0))
                alarmInstance.ringtone = JsonUtil.getStringOrNull(json, "ringtone")
                // A missing alarm_state reads as -1000, not the field's default of 0, so a new
                // instance and one loaded without the key hold different states.
                alarmInstance.alarmState = JsonUtil.getInt(json, "alarm_state", -1000)
                alarmInstance.alarmId = JsonUtil.getLong(json, "alarm_id", -1L)
                return alarmInstance
            }
        }
    }
}
