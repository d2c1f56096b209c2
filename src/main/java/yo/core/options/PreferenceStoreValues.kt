package yo.core.options

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import rs.core.Platform
import rs.core.system.PreferenceStore

// Typed values beside the strings of rs.core's PreferenceStore, in the same default shared
// preferences; the forms PrefsStore and GeneralOptions call. They belong to PreferenceStore itself.

private val values: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(Platform.getContext())

fun PreferenceStore.getStringOr(key: String, default: String? = null): String? = getString(key, default)

fun PreferenceStore.getBoolean(key: String): Boolean = values.getBoolean(key, false)

fun PreferenceStore.getBooleanOr(key: String, default: Boolean): Boolean = values.getBoolean(key, default)

fun PreferenceStore.putBoolean(key: String, value: Boolean) = values.edit().putBoolean(key, value).apply()

fun PreferenceStore.getIntOr(key: String, default: Int): Int = values.getInt(key, default)

fun PreferenceStore.putInt(key: String, value: Int) = values.edit().putInt(key, value).apply()

fun PreferenceStore.getLong(key: String): Long = values.getLong(key, 0L)

fun PreferenceStore.getLongOr(key: String, default: Long): Long = values.getLong(key, default)

fun PreferenceStore.putLong(key: String, value: Long) = values.edit().putLong(key, value).apply()

fun PreferenceStore.remove(key: String) = values.edit().remove(key).apply()
