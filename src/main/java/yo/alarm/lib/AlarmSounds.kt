package yo.alarm.lib

import android.net.Uri

object AlarmSounds {
    /**
     * Stands for the app's own alarm sound in an alarm's ringtone and in the ringtone picker.
     */
    @JvmField
    val YOWINDOW_SOUND_URI: Uri = Uri.parse("yowindow:alarm_sound")
}
