package signal

import rs.lib.mp.event.EventSignal

/** An event signal whose value may be left out: fire() dispatches null to the listeners. */
open class Signal<T> : EventSignal<T?>() {
    fun fire() = dispatch(null)

    fun fire(value: T?) = dispatch(value)
}
