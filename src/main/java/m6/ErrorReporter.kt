/*
 * All state lives in the companion: setters merge into one key map, and report drains that map
 * into a single log line before recording the exception. Every set and add variant ends in
 * setValue, and every report variant ends in report(Throwable).
 */
package m6

import android.util.Log
import reporting.CrashLogger

/**
 * Reports errors that the program survives: each report goes to the Android log and, once the host has
 * called [init], to the crash logger, with the keys set since the previous report.
 * Kotlin callers reach it as `ErrorReporter`, `ErrorReporter.Companion`, `.instance` or `.reporter`.
 */
class ErrorReporter private constructor() {
    companion object {
        private const val TAG = "ErrorReporter"
        private var crashLogger: CrashLogger? = null
        /**
         * Kept in insertion order, so a report lists keys in the order they were first set;
         * setting a key again replaces its value in place.
         */
        private val keys = LinkedHashMap<String, Any?>()

        /**
         * Both return the companion itself, so each alias reaches the same state.
         */
        @JvmStatic
        val instance: Companion
            get() = this
        @JvmStatic
        val reporter: Companion
            get() = this

        @JvmStatic
        fun init(logger: CrashLogger?) {
            crashLogger = logger
        }

        @JvmStatic
        fun setValue(key: String, value: Any?) {
            synchronized(keys) { keys[key] = value }
            val c = crashLogger ?: return
            // Boolean, Int, Long and Float use the typed setter. Anything else, for example a
            // Double 0.5, is sent as the string "0.5", and null is sent as a null string.
            when (value) {
                is Boolean -> c.setBoolean(key, value)
                is Int -> c.setInt(key, value)
                is Long -> c.setLong(key, value)
                is Float -> c.setFloat(key, value)
                else -> c.setString(key, value?.toString())
            }
        }

        @JvmStatic fun setString(key: String, value: String?) = setValue(key, value)
        @JvmStatic fun setBoolean(key: String, value: Boolean) = setValue(key, value)
        @JvmStatic fun setInt(key: String, value: Int) = setValue(key, value)
        @JvmStatic fun setLong(key: String, value: Long) = setValue(key, value)
        @JvmStatic fun setTag(key: String, value: String?) = setValue(key, value)
        @JvmStatic fun setFlag(key: String, value: Boolean) = setValue(key, value)
        @JvmStatic fun setExtra(key: String, value: Any?) = setValue(key, value)
        @JvmStatic fun setCustomKey(key: String, value: Any?) = setValue(key, value)
        @JvmStatic fun setInfo(key: String, value: Any?) = setValue(key, value)
        @JvmStatic fun addParam(key: String, value: Any?) = setValue(key, value)
        @JvmStatic fun addInt(key: String, value: Int) = setValue(key, value)
        @JvmStatic fun addString(key: String, value: String?) = setValue(key, value)

        @JvmStatic
        fun report(e: Throwable) {
            // Reading and clearing happen under one lock, so each key goes out with one report.
            // For example, after setting a=1 and b=true, the log line ends with [a=1, b=true], and
            // the next report has no keys.
            val params = synchronized(keys) { keys.entries.joinToString { "${it.key}=${it.value}" }.also { keys.clear() } }
            Log.e(TAG, if (params.isEmpty()) e.toString() else "$e [$params]", e)
            crashLogger?.recordException(e)
        }

        @JvmStatic fun report(message: String) = report(IllegalStateException(message))
        @JvmStatic fun logException(e: Throwable) = report(e)
        @JvmStatic fun reportException(e: Throwable) = report(e)
        @JvmStatic fun captureException(e: Throwable) = report(e)
        @JvmStatic fun setException(e: Throwable) = report(e)

        /**
         * This only stores the message under the key; it appears with the next report.
         */
        @JvmStatic
        fun reportMessage(key: String, message: String?) = setValue(key, message)

        @JvmStatic
        fun log(message: String) {
            Log.i(TAG, message)
            crashLogger?.log(message)
        }
    }
}
