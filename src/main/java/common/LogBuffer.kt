/*
 * Keeps logger messages in memory. The listener joins the logger's dispatcher only when this
 * object is first used, so earlier lines are never collected.
 */
package common

import platform.Logger
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/** Collects the log lines while [isEnabled], for bug reports. */
object LogBuffer {
    @JvmField var isEnabled = false
    private val lines = StringBuilder()
    /**
     * Non-data events append "null". Appends, reads and clearing all share the lock on lines.
     */
    private val listener = EventListener<Event> { e -> if (isEnabled) synchronized(lines) { lines.append((e as? DataEvent<*>)?.data).append('\n') } }

    init {
        Logger.getDispatcher().add(listener)
    }

    @JvmStatic val content: String
        get() = synchronized(lines) { lines.toString() }

    @JvmStatic fun instance() = this

    fun clear() = synchronized(lines) { lines.setLength(0) }
}
