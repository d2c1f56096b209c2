/*
 * Static crash-reporting front end: messages, exceptions and custom keys go to a MetricsSink once
 * init or setCrashlytics has stored one, and the sink calls do nothing before that. Each setter
 * also copies the key, as a string, into customKeys through a task posted to App.getExecutor().
 * recordException posts a task that writes every stored key through severe, then logs the message
 * and stack trace through severe. The many one-line aliases only forward.
 */
package rs.core.service

import rs.core.App
import rs.core.severe

abstract class CrashReporter {
    companion object {
        private var crashlytics: MetricsSink? = null
        /**
         * Read and written only inside tasks posted to App.getExecutor(); a null value is kept and
         * printed as null.
         */
        private val customKeys = HashMap<String, String?>()

        fun init(crashlytics: MetricsSink) {
            this.crashlytics = crashlytics
        }

        @JvmStatic fun setCrashlytics(crashlytics: MetricsSink) = init(crashlytics)

        /**
         * Both return the companion itself, so instance.x and second.x reach the same members.
         */
        @JvmStatic val instance: Companion get() = this
        @JvmStatic val second: Companion get() = this

        // The names the callers use for the members below.
        @JvmStatic fun logException(e: Throwable) = recordException(e)
        @JvmStatic fun report(e: Throwable) = recordException(e)
        @JvmStatic fun reportException(e: Throwable) = recordException(e)
        @JvmStatic fun logError(text: String) = recordError(text)
        @JvmStatic fun reportError(text: String) = recordError(text)
        @JvmStatic fun recordMessage(s: String) = log(s)
        @JvmStatic fun logMessage(s: String) = log(s)
        @JvmStatic fun putString(key: String, value: String?) = setString(key, value)
        @JvmStatic fun setCustomKey(key: String, value: String?) = setString(key, value)
        @JvmStatic fun setVariable(key: String, value: String?) = setString(key, value)
        @JvmStatic fun putInt(key: String, value: Int) = setInt(key, value)
        @JvmStatic fun logInt(key: String, value: Int) = setInt(key, value)
        @JvmStatic fun putLong(key: String, value: Long) = setLong(key, value)
        @JvmStatic fun logValue(key: String, value: Boolean) = setBoolean(key, value)

        @JvmStatic
        fun log(s: String) {
            crashlytics?.log(s)
        }

        @JvmStatic
        fun logWarning(s: String) {
            log("Warning: $s")
        }

        @JvmStatic
        fun recordError(text: String) {
            // Wraps the text in an IllegalStateException so it is reported with a stack trace from
            // this point.
            recordException(IllegalStateException(text))
        }

        @JvmStatic
        fun recordException(e: Throwable) {
            crashlytics?.logException(e)

            // The dump runs when the executor reaches it, so it shows the keys written by setter
            // tasks the executor ran earlier, and it may appear after the stack trace below.
            val executor = App.getExecutor()
            executor.post {
                for (entry in customKeys.entries) severe("${entry.key}=${entry.value}")
            }

            severe("[MpCrashlytics.Exception] ${e.message}\n${e.stackTraceToString()}")
        }

        @JvmStatic
        fun sendUnsentReports() {
            val executor = App.getExecutor()

            executor.post {
                // Flushing runs on the executor and does nothing while no sink is set.
                crashlytics?.flush()
            }
        }

        @JvmStatic
        fun setBoolean(key: String, value: Boolean) {
            val executor = App.getExecutor()

            executor.post {
                customKeys[key] = value.toString()
            }

            crashlytics?.putBoolean(key, value)
        }

        @JvmStatic
        fun setFloat(key: String, value: Float) {
            val executor = App.getExecutor()

            executor.post {
                customKeys[key] = value.toString()
            }

            crashlytics?.putFloat(key, value)
        }

        @JvmStatic
        fun setInt(key: String, value: Int) {
            val executor = App.getExecutor()

            executor.post {
                customKeys[key] = value.toString()
            }

            crashlytics?.putInt(key, value)
        }

        @JvmStatic
        fun setLong(key: String, value: Long) {
            val executor = App.getExecutor()

            executor.post {
                customKeys[key] = value.toString()
            }

            crashlytics?.putLong(key, value)
        }

        @JvmStatic
        fun setString(key: String, value: String?) {
            val executor = App.getExecutor()

            executor.post {
                customKeys[key] = value
            }

            crashlytics?.putString(key, value)
        }
    }
}
