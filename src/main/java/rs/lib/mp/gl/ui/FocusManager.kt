/*
 * Holds focus-in and focus-out signals for a UI host; its open update and reset hooks throw unless
 * a subclass overrides them.
 */
package rs.lib.mp.gl.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

open class FocusManager(myHost: UiHost) {
    val focusInEvent = EventSignal<Event>()
    val focusOutEvent = EventSignal<Event>()

    open fun onFocusUpdate() {
        throw NullPointerException()
    }

    open fun onFocusReset() {
        throw NullPointerException()
    }
}
