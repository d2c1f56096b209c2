package rs.weather.radar.utils

import android.util.Log

/**
 * The radar's log. Nothing is written until [enabled] is set; debug lines also need [verbose].
 * A message with arguments is a String.format pattern.
 */
object RadarLog {

    @JvmField
    var enabled = false

    @JvmField
    var verbose = false

    private fun text(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else String.format(message, *args)

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        if (enabled && verbose) Log.d(tag, text(message, args))
    }

    @JvmStatic
    fun info(tag: String, message: String, vararg args: Any?) {
        if (enabled) Log.i(tag, text(message, args))
    }

    @JvmStatic
    fun error(tag: String, message: String, vararg args: Any?) {
        if (enabled) Log.e(tag, text(message, args))
    }

    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) = info(tag, message, *args)

    @JvmStatic
    fun logInfo(tag: String, message: String) = info(tag, message)

    @JvmStatic
    fun logFormatted(tag: String, message: String, vararg args: Any?) = info(tag, message, *args)

    @JvmStatic
    fun logError(tag: String, message: String) = error(tag, message)
}
