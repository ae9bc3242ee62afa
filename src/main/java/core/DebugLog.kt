/*
 * Thin wrappers over android.util.Log. Every alias ends at one of four levels (debug, info, warn
 * or error), with either the fixed tag or the caller's tag. Messages are turned into text with
 * toString, so a null message logs as "null".
 */
package core

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/** Debug output to the Android log (tag "rs"), under every form the callers use. */
object DebugLog {
    private const val TAG = "rs"

    @JvmStatic fun log(message: Any?) { Log.d(TAG, message.toString()) }
    @JvmStatic fun log(tag: String, message: Any?) { Log.d(tag, message.toString()) }
    /**
     * d and debug log at debug level like log; i forwards to info and warning to warn.
     */
    @JvmStatic fun d(message: Any?) = log(message)
    @JvmStatic fun debug(message: Any?) = log(message)
    @JvmStatic fun debug(tag: String, message: Any?) = log(tag, message)
    @JvmStatic fun i(message: Any?) = info(message)
    @JvmStatic fun info(message: Any?) { Log.i(TAG, message.toString()) }
    @JvmStatic fun info(tag: String, message: Any?) { Log.i(tag, message.toString()) }
    @JvmStatic fun warn(message: Any?) { Log.w(TAG, message.toString()) }
    @JvmStatic fun warn(tag: String, message: Any?) { Log.w(tag, message.toString()) }
    @JvmStatic fun warning(message: Any?) = warn(message)
    @JvmStatic fun warning(tag: String, message: Any?) = warn(tag, message)
    @JvmStatic fun error(message: Any?) { Log.e(TAG, message.toString()) }
    @JvmStatic fun error(tag: String, message: Any?) { Log.e(tag, message.toString()) }

    /**
     * Returns the whole printed stack trace, causes included, as one string; a null throwable
     * gives an empty string.
     */
    @JvmStatic
    fun getStackTrace(e: Throwable?): String {
        if (e == null) return ""
        val w = StringWriter()
        e.printStackTrace(PrintWriter(w))
        return w.toString()
    }

    @JvmStatic fun formatStack(e: Throwable?) = getStackTrace(e)
}
