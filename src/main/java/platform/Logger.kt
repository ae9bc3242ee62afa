/*
 * Sends each log line to the Android log and keeps the last 200 lines in memory, which logText
 * mirrors and dumpLog prints after the key/values from setParam. Every overload funnels into
 * write, which formats the line, trims the buffer and then hands the line to the listeners of
 * getDispatcher. The buffer and the params map each have their own lock, so writers on several
 * threads and dumpLog can run side by side.
 */
package platform

import android.util.Log
import m6.ErrorReporter
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * The program's log: messages go to the Android log and to [getDispatcher] listeners (e.g. a log file
 * writer), while [enabled] (and [consoleEnabled] for the Android log).
 */
object Logger {
    private const val TAG = "yo"

    /**
     * When false, write drops every message: nothing reaches the Android log, the buffer or the
     * listeners.
     */
    @JvmField var enabled = true
    @JvmField var consoleEnabled = true
    @JvmField var fileEnabled = false
    @JvmField var keepEglContext = true
    @JvmField var isPauseDisabled = false
    /** The last lines logged, one per line. */
    @JvmField var logText = ""

    /** Every logged line, "LEVEL tag: message", as a DataEvent<String>. */
    private val dispatcher = EventSignal<Event>()
    /**
     * Insertion-ordered, so dumpLog prints params in the order their keys were first set; setting
     * a key again keeps its place.
     */
    private val params = LinkedHashMap<String, String?>()
    private val recent = ArrayDeque<String>()

    @JvmStatic fun getDispatcher() = dispatcher

    @JvmStatic
    fun write(level: Int, tag: String, message: String?) {
        if (!enabled) return
        val text = message ?: "null"
        if (consoleEnabled) Log.println(level, tag, text)
        // The level picks a letter by index from Log's constants VERBOSE (2) to ASSERT (7):
        // Log.WARN is 5, index 3, giving "W yo: text".
        val line = "${"VDIWEA"[level - 2]} $tag: $text"
        synchronized(recent) {
            recent.addLast(line)
            if (recent.size > 200) recent.removeFirst()
            // logText is rebuilt inside the lock, so it matches the buffer as trimmed to 200
            // lines.
            logText = recent.joinToString("\n")
        }
        // Listeners run after the lock is released, on the thread that logged.
        dispatcher.dispatch(DataEvent("log", line))
    }

    /**
     * With no arguments the text is used as is, so a '%' in a plain message is not parsed as a
     * format.
     */
    private fun format(fmt: String, args: Array<out Any?>) = if (args.isEmpty()) fmt else String.format(fmt, *args)

    @JvmStatic fun log(message: Any?) = write(Log.DEBUG, TAG, message?.toString())
    @JvmStatic fun log(tag: String, message: Any?) = write(Log.DEBUG, tag, message?.toString())
    @JvmStatic fun logTagged(tag: String, message: Any?) = log(tag, message)
    @JvmStatic fun logf(tag: String, fmt: String, vararg args: Any?) = write(Log.DEBUG, tag, format(fmt, args))
    @JvmStatic fun logFormat(tag: String, fmt: String, vararg args: Any?) = logf(tag, fmt, *args)
    @JvmStatic fun logTaggedFormat(tag: String, fmt: String, vararg args: Any?) = logf(tag, fmt, *args)
    @JvmStatic fun debug(message: Any?) = log(message)
    @JvmStatic fun debug(tag: String, message: Any?) = log(tag, message)
    @JvmStatic fun debug(tag: String, fmt: String, vararg args: Any?) = logf(tag, fmt, *args)
    @JvmStatic fun debugFormat(tag: String, fmt: String, vararg args: Any?) = logf(tag, fmt, *args)
    @JvmStatic fun info(message: Any?) = write(Log.INFO, TAG, message?.toString())
    @JvmStatic fun info(tag: String, message: Any?) = write(Log.INFO, tag, message?.toString())
    @JvmStatic fun info(tag: String, fmt: String, vararg args: Any?) = write(Log.INFO, tag, format(fmt, args))
    @JvmStatic fun warn(message: Any?) = write(Log.WARN, TAG, message?.toString())
    @JvmStatic fun warn(tag: String, message: Any?) = write(Log.WARN, tag, message?.toString())
    @JvmStatic fun warn(tag: String, fmt: String, vararg args: Any?) = write(Log.WARN, tag, format(fmt, args))
    @JvmStatic fun warning(message: Any?) = warn(message)
    @JvmStatic fun warning(tag: String, message: Any?) = warn(tag, message)
    @JvmStatic fun error(message: Any?) = write(Log.ERROR, TAG, message?.toString())
    @JvmStatic fun error(tag: String, message: Any?) = write(Log.ERROR, tag, message?.toString())
    @JvmStatic fun error(message: String, e: Throwable?) = write(Log.ERROR, TAG, "$message\n${Log.getStackTraceString(e)}")

    /** Logs and sends to the error reporter. */
    @JvmStatic fun report(e: Throwable) {
        error(e.toString())
        ErrorReporter.report(e)
    }

    @JvmStatic fun report(message: String, details: String?) {
        // The same "message, details" text is logged and wrapped in an IllegalStateException for
        // the error reporter.
        error("$message, $details")
        ErrorReporter.report(IllegalStateException("$message, $details"))
    }

    @JvmStatic fun reportError(message: String, details: String?) = report(message, details)

    /** A key/value kept with the log, printed by [dumpLog]. */
    @JvmStatic fun setParam(key: String, value: String?) {
        synchronized(params) { params[key] = value }
    }

    /**
     * Key/values come first as key=value lines, with a null value printed as "null", then the
     * buffered lines oldest first, each ended by a newline.
     */
    @JvmStatic fun dumpLog(): String {
        val sb = StringBuilder()
        synchronized(params) { params.forEach { (k, v) -> sb.append(k).append('=').append(v).append('\n') } }
        synchronized(recent) { recent.forEach { sb.append(it).append('\n') } }
        return sb.toString()
    }
}
