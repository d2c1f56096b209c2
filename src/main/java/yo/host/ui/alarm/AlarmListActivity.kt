/*
 * Builds its layout in code, an Add button above a multiple-choice ListView. reload is the one
 * path that refreshes the screen: it queries every alarm, sorts them by time of day, rebuilds the
 * adapter and re-checks each row from its alarm's enabled flag. save and delete both end in
 * reload. alarms and the list rows share indices, and ringtoneAlarm carries the chosen alarm from
 * pickRingtone across the picker activity to onActivityResult.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import java.util.Calendar
import rs.core.locale.LocalizedStrings
import yo.alarm.lib.provider.Alarm
import yo.alarm.lib.provider.AlarmsContract.Alarms
import yo.host.HostApp
import yo.ui.YoActivity

/**
 * The alarm clock's list: every alarm with its time, checked while enabled. A tap switches an
 * alarm on or off; a long tap offers its time, its ringtone (RingtonePickerActivity) and removal.
 * Alarms are read and written through the alarm content provider, which schedules the ringing.
 */
class AlarmListActivity : YoActivity(HostApp.readinessProvider) {
    private lateinit var list: ListView
    private var alarms: List<Alarm> = emptyList()
    private var ringtoneAlarm: Alarm? = null

    override fun onCreateContent(savedInstanceState: Bundle?) {
        title = LocalizedStrings.translate("Alarm Clock")
        val add = Button(this)
        add.text = LocalizedStrings.translate("Add")
        add.setOnClickListener { pickTime(null) }
        list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // position indexes alarms directly, which holds because reload sets alarms and the adapter
        // from the same sorted list.
        list.setOnItemClickListener { _, _, position, _ -> toggle(alarms[position]) }
        list.setOnItemLongClickListener { _, _, position, _ ->
            showActions(alarms[position])
            // Returning true consumes the long click, so the item click does not also toggle the
            // alarm.
            true
        }
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(add)
        root.addView(list)
        setContentView(root)
        reload()
        // An alarm named by the intent (ACTION_VIEW_ALARM) opens its time at once.
        val id = intent.data?.lastPathSegment?.toLongOrNull() ?: -1L
        // Runs after reload so alarms is filled; an id not in the list opens nothing.
        alarms.firstOrNull { it.id == id }?.let { pickTime(it) }
    }

    private fun reload() {
        val result = ArrayList<Alarm>()
        contentResolver.query(Alarms.CONTENT_URI, null, null, null, null)?.use { c ->
            while (c.moveToNext()) result.add(Alarm.fromCursor(c))
        }
        // Sorts by minutes since midnight: 7:30 is 450 and 8:05 is 485, so 7:30 comes first;
        // sortBy is stable, so equal times keep query order.
        result.sortBy { it.hour * 60 + it.minutes }
        alarms = result
        val format = DateFormat.getTimeFormat(this)
        val labels = result.map {
            // Only hour and minute are set on today's calendar; the date does not matter because
            // only the time is formatted.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, it.hour)
            calendar.set(Calendar.MINUTE, it.minutes)
            val time = format.format(calendar.time)
            if (it.label.isEmpty()) time else "$time  ${it.label}"
        }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, labels)
        // Checked state is applied after the adapter is set, so each row shows its alarm's stored
        // enabled flag.
        result.forEachIndexed { i, alarm -> list.setItemChecked(i, alarm.enabled) }
    }

    private fun save(alarm: Alarm) {
        // An id of -1 is inserted as a new row; any other id updates that row.
        if (alarm.id == -1L) {
            contentResolver.insert(Alarms.CONTENT_URI, alarm.toContentValues())
        } else {
            contentResolver.update(ContentUris.withAppendedId(Alarms.CONTENT_URI, alarm.id), alarm.toContentValues(), null, null)
        }
        reload()
    }

    private fun toggle(alarm: Alarm) {
        // Flips the flag on the listed Alarm, then save writes it and reload rebuilds the rows, so
        // the check mark follows the stored value.
        alarm.enabled = !alarm.enabled
        save(alarm)
    }

    /**
     * A new alarm (null) starts at 8:00 and is enabled once its time is set.
     */
    private fun pickTime(alarm: Alarm?) {
        // Only hour is set, so minutes start at Alarm's own initial value.
        val target = alarm ?: Alarm().apply { hour = 8 }
        TimePickerDialog(this, { _, hour, minute ->
            target.hour = hour
            target.minutes = minute
            // Setting a time enables the alarm, whether it is new or existing.
            target.enabled = true
            save(target)
        }, target.hour, target.minutes, DateFormat.is24HourFormat(this)).show()
    }

    private fun showActions(alarm: Alarm) {
        // The order must match the when below: index 0 is time, 1 ringtone, and any other index
        // deletes.
        val items = arrayOf("Time", "Ringtone", "Delete").map { LocalizedStrings.translate(it) }.toTypedArray()
        AlertDialog.Builder(this).setItems(items) { _, which ->
            when (which) {
                0 -> pickTime(alarm)
                1 -> pickRingtone(alarm)
                else -> {
                    contentResolver.delete(ContentUris.withAppendedId(Alarms.CONTENT_URI, alarm.id), null, null)
                    reload()
                }
            }
        }.show()
    }

    private fun pickRingtone(alarm: Alarm) {
        ringtoneAlarm = alarm
        val intent = Intent(this, RingtonePickerActivity::class.java)
        // Passes the current ringtone, or null when none is set, as the picker's starting choice.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone?.let { Uri.parse(it) })
        startActivityForResult(intent, REQUEST_RINGTONE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val alarm = ringtoneAlarm
        // Returns on another request, a cancel or no pending alarm; on a cancel ringtoneAlarm
        // stays set until the next pick replaces it.
        if (requestCode != REQUEST_RINGTONE || resultCode != Activity.RESULT_OK || alarm == null) return
        ringtoneAlarm = null
        // A result without a picked URI leaves the ringtone unchanged.
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return
        alarm.ringtone = uri.toString()
        save(alarm)
    }

    companion object {
        private const val REQUEST_RINGTONE = 1

        /**
         * Opens the list; data names one alarm (a row URI of the alarms table) to edit.
         */
        @JvmStatic
        @JvmOverloads
        fun open(activity: Activity, data: Uri? = null) {
            val intent = Intent(activity, AlarmListActivity::class.java)
            intent.data = data
            activity.startActivity(intent)
        }
    }
}
