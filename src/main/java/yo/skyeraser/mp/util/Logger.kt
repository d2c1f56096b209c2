/*
 * Sends printf-style messages to the app's log by level. log, d and debug write through
 * rs.core.log; i and info write through rs.core.info; warn and warning write through logWarning.
 * error and exception go to severe, which takes no tag, so error puts the tag in front of the
 * text. Every tagged call formats the message only when arguments are given.
 */
package yo.skyeraser.mp.util

import rs.core.logWarning
import rs.core.severe

/**
 * The sky eraser's log: printf-style messages under a tag, written through the app's log.
 */
object Logger {

    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) = rs.core.log(tag, format(message, args))

    @JvmStatic
    fun d(tag: String, message: String, vararg args: Any?) = rs.core.log(tag, format(message, args))

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) = rs.core.log(tag, format(message, args))

    @JvmStatic
    fun i(tag: String, message: String, vararg args: Any?) = rs.core.info(tag, format(message, args))

    @JvmStatic
    fun info(tag: String, message: String, vararg args: Any?) = rs.core.info(tag, format(message, args))

    @JvmStatic
    fun warn(tag: String, message: String, vararg args: Any?) = logWarning(tag, format(message, args))

    @JvmStatic
    fun warning(tag: String, message: String, vararg args: Any?) = logWarning(tag, format(message, args))

    /**
     * The tag is joined into the text, so error("Net", "code %d", 404) logs "Net: code 404".
     */
    @JvmStatic
    fun error(tag: String, message: String, vararg args: Any?) = severe("$tag: ${format(message, args)}")

    /**
     * The throwable goes to severe as it is, with no tag or message.
     */
    @JvmStatic
    fun exception(e: Throwable) = severe(e)

    /**
     * With no arguments the message is returned untouched, so a plain message such as "50%" is
     * never read as a format pattern.
     */
    private fun format(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else String.format(message, *args)
}
